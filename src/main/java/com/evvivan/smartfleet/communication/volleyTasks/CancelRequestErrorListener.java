/*
 * Handles a failed cancel call by logging the error and any response body. After a 401 token
 * refresh, RetryCancelRequest replays cancelRequest with the same request ID, reason and callback;
 * other errors go to the callback.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;

class CancelRequestErrorListener implements Response.ErrorListener {
	/**
	 * Package-visible so RetryCancelRequest can read the original arguments.
	 */
	final AllStateVolleyRequests.ServiceCallback callback;
	final String requestId;
	final String reason;

	CancelRequestErrorListener(AllStateVolleyRequests.ServiceCallback callback, String requestId, String reason) {
		this.callback = callback;
		this.requestId = requestId;
		this.reason = reason;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		FileLogger.error("AllStateCancelRequest", "Error while cancelling service request.", error);
		if (error.networkResponse != null && error.networkResponse.data != null) {
			FileLogger.error("AllStateCancelRequest", "Error while cancelling service request. Data : " + new String(error.networkResponse.data));
		}
		if (!AllStateVolleyRequests.retryAfterTokenRefresh(error, callback, new RetryCancelRequest(this))) {
			callback.onError(error);
		}
	}
}
