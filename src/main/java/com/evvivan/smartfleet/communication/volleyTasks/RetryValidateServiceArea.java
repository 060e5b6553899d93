/*
 * Replays validateServiceArea with the coordinates and callback stored in its error listener once
 * the token is refreshed.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

class RetryValidateServiceArea implements Runnable {

	final ValidateServiceAreaErrorListener listener;

	RetryValidateServiceArea(ValidateServiceAreaErrorListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		AllStateVolleyRequests.validateServiceArea(listener.latitude, listener.longitude, listener.callback);
	}
}
