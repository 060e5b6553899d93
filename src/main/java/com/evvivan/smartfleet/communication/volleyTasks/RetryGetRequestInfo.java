/*
 * Replays getRequestInfo with the request ID and callback held by its error listener after a token
 * refresh.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

class RetryGetRequestInfo implements Runnable {
	final GetRequestInfoErrorListener listener;

	RetryGetRequestInfo(GetRequestInfoErrorListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		AllStateVolleyRequests.getRequestInfo(listener.requestId, listener.callback);
	}
}
