/*
 * Continues a create-service retry once a new session exists: it stores the reply's sessionId in
 * ARS_SESSION_ID and resubmits the original request with the original callback. A session failure
 * goes to that callback. A reply without sessionId makes get(...).getAsString() throw.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.VolleyError;
import com.evvivan.framework.util.AppPreferences;
import com.google.gson.JsonObject;

class CreateServiceSessionCallback implements AllStateVolleyRequests.ServiceCallback {
	final RetryCreateService retry;

	CreateServiceSessionCallback(RetryCreateService retry) {
		this.retry = retry;
	}

	@Override
	public void onSuccess(JsonObject jsonObject) {
		String sessionId = jsonObject.get("sessionId").getAsString();
		AppPreferences.getInstance().putString("ARS_SESSION_ID", sessionId);
		AllStateVolleyRequests.createServiceRequest(retry.listener.request, retry.listener.callback);
	}

	@Override
	public void onError(VolleyError error) {
		retry.listener.callback.onError(error);
	}
}
