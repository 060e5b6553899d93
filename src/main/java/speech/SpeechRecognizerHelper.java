package speech;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * Owns one Android SpeechRecognizer for a screen: free-form speech in the device's language, with
 * partial results. The listener is set on the recognizer by whoever shows the progress
 * (RecognitionProgressView.setSpeechRecognizer).
 */
public class SpeechRecognizerHelper
{
	public static final int REQUEST_RECORD_AUDIO = 1101;

	private final Context context;
	private SpeechRecognizer speechRecognizer;

	public SpeechRecognizerHelper(Context context)
	{
		this.context = context;
		if (isAvailable(context))
		{
			speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
		}
	}

	public static boolean isAvailable(Context context)
	{
		return context != null && SpeechRecognizer.isRecognitionAvailable(context);
	}

	/**
	 * True when the app may record audio; otherwise asks the user (the fragment gets the answer)
	 * and returns false.
	 */
	public static boolean checkAudioPermission(Fragment fragment)
	{
		if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
		return false;
	}

	/**
	 * Null when the device has no recognition service.
	 */
	public SpeechRecognizer getSpeechRecognizer()
	{
		return speechRecognizer;
	}

	public void startListening()
	{
		if (speechRecognizer == null)
		{
			return;
		}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
		speechRecognizer.startListening(intent);
	}

	public void destroy()
	{
		if (speechRecognizer != null)
		{
			speechRecognizer.destroy();
			speechRecognizer = null;
		}
	}
}
