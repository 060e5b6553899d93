/*
 * Handles a failed service-center lookup by logging it. After a 401 token refresh,
 * RetryFindServiceCenters reruns findServiceCenters with the same data and callback; other errors
 * go to the callback.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;

class FindServiceCentersErrorListener implements Response.ErrorListener {
	final AllStateVolleyRequests.ServiceCallback callback;
	/**
	 * Kept so the retry rebuilds the body from the same RoadsideAssistanceData.
	 */
	final RoadsideAssistanceData request;

	FindServiceCentersErrorListener(AllStateVolleyRequests.ServiceCallback callback, RoadsideAssistanceData request) {
		this.callback = callback;
		this.request = request;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		FileLogger.error("AllStateFindServiceCenters", "Error while finding nearby service stations.", error);
		if (!AllStateVolleyRequests.retryAfterTokenRefresh(error, callback, new RetryFindServiceCenters(this))) {
			callback.onError(error);
		}
	}
}
