/*
 * Replays requestSession with the VIN and callback saved in its error listener after a token
 * refresh.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

class RetrySession implements Runnable {
	final SessionErrorListener listener;

	RetrySession(SessionErrorListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		AllStateVolleyRequests.requestSession(listener.vin, listener.callback);
	}
}
