/*
 * Fetches an access token from the fleet web service and keeps it in app preferences together with
 * the moment it expires. The task sends no payload, and parseResponse is the only method that
 * changes any state. It writes the token and its expiry under fixed preference keys, so later
 * readers of those keys see the latest response.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities;

import org.joda.time.DateTime;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.google.gson.JsonObject;
public class AllstateTokenCommTask extends CommunicationTask {

	public AllstateTokenCommTask(CommunicationHandler handler) {
		super("", handler);
	}

	@Override
	public NetworkUtils.ServiceType getResponseType() {
		return NetworkUtils.ServiceType.v3;
	}

	@Override
	public String getBaseUrl() {
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod() {
		return 1;
	}

	@Override
	public String getPath() {
		return getResponseType().name() + "/allstate/token.json";
	}

	@Override
	public String getPayload() {
		return null;
	}

	@Override
	public void parseResponse(JsonObject json) {
		// A null response, or one without an access_token key, leaves both preference entries
		// unchanged.
		if (json != null && json.has("access_token")) {

			// An explicit JSON null for the token clears the stored token.
			if (json.get("access_token").isJsonNull()) {
				AppPreferences.getInstance().remove("ARS_TOKEN");
			} else {
				AppPreferences.getInstance().putString("ARS_TOKEN", json.get("access_token").getAsString());
				// expires_in is read as a number of seconds from now, so 3600 stores the current
				// epoch millis plus 3,600,000 as the valid-until time.
				DateTime tokenValidUntil = DateTime.now().plusSeconds(json.get("expires_in").getAsInt());
				AppPreferences.getInstance().putLong("ARS_TOKEN_VALID_UNTIL", tokenValidUntil.getMillis());
			}
		}
	}
}
