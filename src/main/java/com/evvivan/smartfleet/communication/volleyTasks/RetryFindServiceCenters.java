/*
 * Replays findServiceCenters with the data and callback held by its error listener after a token
 * refresh.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

class RetryFindServiceCenters implements Runnable {
	final FindServiceCentersErrorListener listener;

	RetryFindServiceCenters(FindServiceCentersErrorListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		AllStateVolleyRequests.findServiceCenters(listener.request, listener.callback);
	}
}
