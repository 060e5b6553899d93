/*
 * Replays cancelRequest with the arguments saved in its error listener; the token-refresh handler
 * runs it.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

class RetryCancelRequest implements Runnable {
	final CancelRequestErrorListener listener;

	RetryCancelRequest(CancelRequestErrorListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		AllStateVolleyRequests.cancelRequest(listener.requestId, listener.reason, listener.callback);
	}
}
