/*
 * Handles a failed session request by logging it. After a 401 token refresh, RetrySession reruns
 * requestSession for the same VIN; any other error goes to the callback.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;

class SessionErrorListener implements Response.ErrorListener {
	final AllStateVolleyRequests.ServiceCallback callback;
	final String vin;

	SessionErrorListener(AllStateVolleyRequests.ServiceCallback callback, String vin) {
		this.callback = callback;
		this.vin = vin;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		FileLogger.error("AllStateSessionRequest", "Error while creating session", error);
		if (!AllStateVolleyRequests.retryAfterTokenRefresh(error, callback, new RetrySession(this))) {
			callback.onError(error);
		}
	}
}
