package speech;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;

/**
 * Speaks the assistant's replies through Android's text-to-speech engine. One shared instance:
 * initialize binds the engine, release unbinds it. Text given before the engine is ready is spoken
 * once it is; a newer text replaces it.
 */
public class ChatBotManager
{
	/**
	 * Told when an utterance has been spoken (or has failed), with its utterance id.
	 */
	public interface SpeechCallback
	{
		void onSpeechDone(String utteranceId);
	}

	private static ChatBotManager instance;

	private TextToSpeech textToSpeech;
	private boolean ready;
	private String pendingText;
	private int pendingQueueMode;
	private String pendingUtteranceId;
	private SpeechCallback callback;

	private ChatBotManager()
	{
	}

	public static synchronized ChatBotManager getInstance()
	{
		if (instance == null)
		{
			instance = new ChatBotManager();
		}
		return instance;
	}

	public synchronized void initialize()
	{
		if (textToSpeech != null)
		{
			return;
		}
		ready = false;
		textToSpeech = new TextToSpeech(BaseApplication.getAppContext(), new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				onEngineInit(status);
			}
		});
		textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener()
		{
			@Override
			public void onStart(String utteranceId)
			{
			}

			@Override
			public void onDone(String utteranceId)
			{
				notifyDone(utteranceId);
			}

			@Override
			public void onError(String utteranceId)
			{
				notifyDone(utteranceId);
			}
		});
	}

	private synchronized void onEngineInit(int status)
	{
		FileLogger.debug("ChatBotManager", "onInit status " + status);
		if (status != TextToSpeech.SUCCESS || textToSpeech == null)
		{
			return;
		}
		ready = true;
		if (pendingText != null)
		{
			textToSpeech.speak(pendingText, pendingQueueMode, null, pendingUtteranceId);
			pendingText = null;
		}
	}

	private void notifyDone(String utteranceId)
	{
		SpeechCallback current;
		synchronized (this)
		{
			current = callback;
			callback = null;
		}
		if (current != null)
		{
			current.onSpeechDone(utteranceId);
		}
	}

	/**
	 * Speaks text (queueMode: TextToSpeech.QUEUE_FLUSH or QUEUE_ADD); callback, if any, is told
	 * when it has been spoken.
	 */
	public synchronized void speak(String text, int queueMode, String utteranceId, SpeechCallback callback)
	{
		if (textToSpeech == null || text == null)
		{
			return;
		}
		this.callback = callback;
		if (!ready)
		{
			pendingText = text;
			pendingQueueMode = queueMode;
			pendingUtteranceId = utteranceId;
			return;
		}
		textToSpeech.speak(text, queueMode, null, utteranceId);
	}

	public synchronized void stop()
	{
		pendingText = null;
		if (textToSpeech != null && ready)
		{
			textToSpeech.stop();
		}
	}

	public synchronized void release()
	{
		if (textToSpeech != null)
		{
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
		}
		ready = false;
		pendingText = null;
		callback = null;
	}
}
