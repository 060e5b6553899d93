/*
 * Turns a 400 reply from the service-area check into a normal result, so the caller reads that
 * body through onSuccess like any answer. Other errors are logged, and after a 401 they are
 * retried through RetryValidateServiceArea with the same coordinates.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

class ValidateServiceAreaErrorListener implements Response.ErrorListener {

	final AllStateVolleyRequests.ServiceCallback callback;
	final double latitude;
	final double longitude;

	ValidateServiceAreaErrorListener(AllStateVolleyRequests.ServiceCallback callback, double latitude, double longitude) {
		this.callback = callback;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
			// The body bytes are decoded with the platform default charset and must hold a JSON
			// object.
			JsonElement element = JsonParser.parseString(new String(error.networkResponse.data));
			callback.onSuccess(element.getAsJsonObject());
		} else {
			FileLogger.error("AllStateValidateServiceArea", "Error while validating service area.", error);
			if (!AllStateVolleyRequests.retryAfterTokenRefresh(error, callback, new RetryValidateServiceArea(this))) {
				callback.onError(error);
			}
		}
	}

}
