/*
 * Builds assistant message requests from three sources: a fresh question, the input of a chosen
 * option, or a handler's follow-up through sendQuery. Each request runs through
 * WatsonRequestPoster and carries the id that was current when it was made. currentId is checked
 * before and after the blocking network call, so replies to superseded requests are dropped. The
 * handler chosen by setRepository reads the results and posts to response, while errors are posted
 * directly as events.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.BaseApplication;
import app.chat.bot.WatsonConversation;

import chatbot.ChatCallback;
import chatbot.ChatResponseEvent;
import chatbot.ChatResponseHandler;
import chatbot.Conversation;

import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.ibm.cloud.sdk.core.service.exception.UnauthorizedException;
import com.ibm.watson.assistant.v2.model.MessageContext;
import com.ibm.watson.assistant.v2.model.MessageInput;
import com.ibm.watson.assistant.v2.model.MessageInputOptions;
import com.ibm.watson.assistant.v2.model.MessageOptions;
import com.ibm.watson.assistant.v2.model.MessageResponse;
import com.ibm.watson.assistant.v2.model.RuntimeEntity;
import com.ibm.watson.assistant.v2.model.RuntimeIntent;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeText;

import java.util.List;

import watson.assistant.LiveMapAssistantResponse;
import watson.assistant.ViewMode;
import watson.assistant.WatsonRequestPoster;

/**
 * The assistant sheet's model: sends what the user said (or the option they chose) to the
 * assistant on a background thread, only the newest request at a time, and posts the screen's
 * answers (ChatResponseEvent) on getResponse().
 */
public class SmartAssistViewModel extends ViewModel implements ChatCallback
{
	/**
	 * Raw LiveData written with postValue from the request thread, so the screen observes values
	 * on the main thread.
	 */
	private final MutableLiveData response = new MutableLiveData();
	private final Conversation conversation = new Conversation();
	private final WatsonRequestPoster poster = new WatsonRequestPoster();
	private ChatResponseHandler responseHandler;
	/**
	 * Written by the send methods and read on the poster's thread; volatile makes the newest id
	 * visible there.
	 */
	private volatile long currentId;

	public void setRepository(ViewMode viewMode)
	{
		// Only LIVE_MAP installs a handler. For any other mode, or before this call, post drops
		// every request.
		if (viewMode == ViewMode.LIVE_MAP)
		{
			responseHandler = new LiveMapAssistantResponse(this, conversation, response);
		}
	}

	public MutableLiveData getResponse()
	{
		return response;
	}

	/**
	 * A new question: the dialog starts over.
	 */
	public void sendText(String text)
	{
		conversation.clear();
		// Millisecond timestamps serve as request ids, so a newer call supersedes any request that
		// is queued or running.
		currentId = System.currentTimeMillis();
		sendQuery(currentId, text, null, null, null, null);
	}

	/**
	 * The input of an option the user chose; the dialog goes on.
	 */
	public void sendInput(MessageInput input)
	{
		currentId = System.currentTimeMillis();
		// Sends the stored dialog context along with the option's input, so the assistant
		// continues the same dialog.
		sendQuery(currentId, null, conversation.getContext(), null, null, input);
	}

	@Override
	public void sendQuery(final long id, final String text, final MessageContext context, final List<RuntimeIntent> intents,
						  final List<RuntimeEntity> entities, final MessageInput input)
	{
		poster.post(new Runnable()
		{
			@Override
			public void run()
			{
				post(id, text, context, intents, entities, input);
			}
		});
	}

	private void post(long id, String text, MessageContext context, List<RuntimeIntent> intents, List<RuntimeEntity> entities, MessageInput input)
	{
		// The request went stale before it ran, because a newer send replaced it.
		if (id != currentId || responseHandler == null)
		{
			return;
		}
		if (!NetworkUtils.isNetworkAvailable())
		{
			postError(R.string.chatbot_no_network_msg);
			return;
		}
		try
		{
			String sessionId = WatsonConversation.getInstance().getSessionId();
			if (input == null)
			{
				MessageInputOptions.Builder inputOptions = new MessageInputOptions.Builder().returnContext(true);
				// Null intents mean a fresh question, since sendText passes null, so the assistant
				// restarts its dialog. A handler's follow-up passes intents and continues the
				// dialog.
				if (intents == null)
				{
					inputOptions.restart(true);
				}
				MessageInput.Builder inputBuilder = new MessageInput.Builder().options(inputOptions.build());
				if (intents != null)
				{
					inputBuilder.intents(intents);
				}
				if (entities != null)
				{
					inputBuilder.entities(entities);
				}
				// Null or empty text adds no text, so only intents and entities are sent.
				if (text != null && !text.isEmpty())
				{
					inputBuilder.messageType("text").text(text);
				}
				input = inputBuilder.build();
			}
			else if (input.options() == null)
			{
				// An option's input: the answer must bring the context back, as every turn's does.
				input = input.newBuilder().options(new MessageInputOptions.Builder().returnContext(true).build()).build();
			}
			MessageOptions.Builder options = new MessageOptions.Builder(WatsonConversation.getAssistantId(), sessionId).input(input);
			if (context != null)
			{
				options.context(context);
			}
			// execute() blocks this thread until the assistant answers.
			MessageResponse result = WatsonConversation.getInstance().getAssistant().message(options.build()).execute().getResult();
			WatsonConversation.getInstance().setLastMessageTime(System.currentTimeMillis());
			// A newer request may have been sent during the call. In that case its answer reaches
			// the screen instead of this one.
			if (id != currentId)
			{
				return;
			}
			responseHandler.handleResponse(id, result);
		}
		catch (UnauthorizedException e)
		{
			FileLogger.error("SmartAssistViewModel", "post UnauthorizedException", e);
			// Drops the shared WatsonConversation instance, then shows the server error message.
			WatsonConversation.clearInstance();
			postError(R.string.chatbot_runtime_server_error);
		}
		catch (RuntimeException e)
		{
			FileLogger.error("SmartAssistViewModel", "post exception", e);
			postError(R.string.chatbot_runtime_server_error);
		}
	}

	private void postError(int message)
	{
		// postValue hands the value to the main thread, so this works from the poster's thread.
		// The text comes from one of the app's string resources.
		response.postValue(new ChatResponseEvent(BaseApplication.getAppContext().getString(message), RuntimeResponseGenericRuntimeResponseTypeText.class, true));
	}
}
