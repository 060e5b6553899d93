package app.chat.bot;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.ibm.cloud.sdk.core.security.BasicAuthenticator;
import com.ibm.watson.assistant.v2.Assistant;
import com.ibm.watson.assistant.v2.model.CreateSessionOptions;
import com.ibm.watson.assistant.v2.model.DeleteSessionOptions;

/**
 * Holds the Watson Assistant client and the current session. The service URL, the assistant id and
 * the API key are settings: the keys WATSON_URL, WATSON_ASSISTANT_ID and WATSON_API_KEY of the
 * asset communication.properties (a system property of the same name wins, as for the back-end
 * URLs). A session that has had no message for SESSION_TIMEOUT_MILLIS is replaced by a new one.
 */
public class WatsonConversation
{
	private static final String API_VERSION = "2021-11-27";
	private static final long SESSION_TIMEOUT_MILLIS = 5 * 60 * 1000;

	private static WatsonConversation instance;

	private Assistant assistant;
	private String sessionId;
	private long sessionStartTime;
	private long lastMessageTime;

	private WatsonConversation()
	{
	}

	public static synchronized WatsonConversation getInstance()
	{
		if (instance == null)
		{
			instance = new WatsonConversation();
		}
		return instance;
	}

	/**
	 * Ends the session and drops the client; the next getInstance builds both anew.
	 */
	public static void clearInstance()
	{
		WatsonConversation old;
		synchronized (WatsonConversation.class)
		{
			old = instance;
			instance = null;
		}
		if (old != null)
		{
			old.endSession();
		}
	}

	public static String getAssistantId()
	{
		return getSetting("WATSON_ASSISTANT_ID");
	}

	private static String getSetting(String key)
	{
		return GMapV2Utility.getSetting(key, "");
	}

	/**
	 * The client, built at first use; a missing setting throws here, inside the callers' error
	 * handling.
	 */
	public synchronized Assistant getAssistant()
	{
		if (assistant == null)
		{
			assistant = new Assistant(API_VERSION, new BasicAuthenticator("apikey", getSetting("WATSON_API_KEY")));
			assistant.setServiceUrl(getSetting("WATSON_URL"));
		}
		return assistant;
	}

	/**
	 * The id of the current session; a new session is created when there is none or it has timed
	 * out. The service's exceptions (UnauthorizedException, ...) reach the caller.
	 */
	public synchronized String getSessionId()
	{
		long now = System.currentTimeMillis();
		if (sessionId == null || now - Math.max(lastMessageTime, sessionStartTime) > SESSION_TIMEOUT_MILLIS)
		{
			sessionId = getAssistant().createSession(new CreateSessionOptions.Builder(getAssistantId()).build()).execute().getResult().getSessionId();
			sessionStartTime = now;
			lastMessageTime = now;
		}
		return sessionId;
	}

	public synchronized long getSessionStartTime()
	{
		return sessionStartTime;
	}

	public synchronized void setLastMessageTime(long lastMessageTime)
	{
		this.lastMessageTime = lastMessageTime;
	}

	/**
	 * Deletes the current session at the service, if there is one.
	 */
	public void endSession()
	{
		String id;
		synchronized (this)
		{
			id = sessionId;
			sessionId = null;
		}
		if (id == null)
		{
			return;
		}
		try
		{
			getAssistant().deleteSession(new DeleteSessionOptions.Builder(getAssistantId(), id).build()).execute();
		}
		catch (RuntimeException e)
		{
			FileLogger.error("WatsonConversation", "endSession", e);
		}
	}
}
