/*
 * Runs submitted tasks on a background HandlerThread, dropping any still-queued task whenever a
 * new one is posted.
 */
package watson.assistant;

import android.os.Handler;
import android.os.HandlerThread;

import com.evvivan.framework.util.FileLogger;

public class WatsonRequestPoster {
	private Handler backgroundHandler;

	// Reuses the current handler while its thread is alive, otherwise starts a new background thread.
	private Handler getBackgroundThreadHandler() {
		Thread bgThread = backgroundHandler != null ? backgroundHandler.getLooper().getThread() : null;
		FileLogger.debug("WatsonRequestPoster",
			"getBackgroundThreadHandler bgThread " + bgThread);
		if (bgThread == null || !bgThread.isAlive()) {
			HandlerThread handlerThread = new HandlerThread("watsonInteractorThread");
			handlerThread.start();
			return new Handler(handlerThread.getLooper());
		}
		FileLogger.debug("WatsonRequestPoster", "setup bgThread isAlive true");
		return backgroundHandler;
	}

	public void cancelPending() {
		backgroundHandler.removeCallbacksAndMessages(null);
	}

	public void post(Runnable runnable) {
		backgroundHandler = getBackgroundThreadHandler();
		// Cancelling before posting leaves at most the newest task queued; a task already running
		// keeps running.
		cancelPending();
		backgroundHandler.post(runnable);
	}
}
