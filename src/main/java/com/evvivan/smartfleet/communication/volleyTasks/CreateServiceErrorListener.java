/*
 * Handles a failed create-service call. After a 401 token refresh, RetryCreateService first builds
 * a new session and then resubmits; any other failure goes straight to the callback.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;

class CreateServiceErrorListener implements Response.ErrorListener {
	final AllStateVolleyRequests.ServiceCallback callback;
	final RoadsideAssistanceData request;

	CreateServiceErrorListener(AllStateVolleyRequests.ServiceCallback callback, RoadsideAssistanceData request) {
		this.callback = callback;
		this.request = request;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		FileLogger.error("AllStateCreateServiceRequest", "Error while creating service request. Data : ");
		if (!AllStateVolleyRequests.retryAfterTokenRefresh(error, callback, new RetryCreateService(this))) {
			callback.onError(error);
		}

	}
}
