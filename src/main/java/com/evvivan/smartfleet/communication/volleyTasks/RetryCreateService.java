/*
 * Retries a create-service call by dropping the stored session and requesting a new one for the
 * VIN in ARS_SESSION_VIN. CreateServiceSessionCallback resubmits once the session arrives.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.evvivan.framework.util.AppPreferences;

class RetryCreateService implements Runnable {
	final CreateServiceErrorListener listener;

	RetryCreateService(CreateServiceErrorListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		AppPreferences.getInstance().remove("ARS_SESSION_ID");
		// With no VIN stored, requestSession reports its empty-VIN error, which reaches the
		// original callback.
		AllStateVolleyRequests.requestSession(AppPreferences.getInstance().getString("ARS_SESSION_VIN", null), new CreateServiceSessionCallback(this));
	}
}
