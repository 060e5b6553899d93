/*
 * Handles a failed request-info call. After a 401 token refresh, RetryGetRequestInfo reruns
 * getRequestInfo with the same ID and callback; any other error reaches the callback unchanged.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;

class GetRequestInfoErrorListener implements Response.ErrorListener {
	final AllStateVolleyRequests.ServiceCallback callback;
	final String requestId;

	GetRequestInfoErrorListener(AllStateVolleyRequests.ServiceCallback callback, String requestId) {
		this.callback = callback;
		this.requestId = requestId;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		FileLogger.error("AllStateGetRequestInfo", "Error while requesting service info.", error);
		if (!AllStateVolleyRequests.retryAfterTokenRefresh(error, callback, new RetryGetRequestInfo(this))) {
			callback.onError(error);
		}
	}
}
