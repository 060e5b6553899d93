/*
 * Sends one user's new email address to the fleet service as a raw JSON body and leaves the reply
 * unparsed.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class UpdateEmailCommTask extends CommunicationTask {

	private final String userId;

	private final String emailId;

	public UpdateEmailCommTask(String userId, String emailId, CommunicationHandler callback) {
		super(null, callback);
		this.userId = userId;
		this.emailId = emailId;
	}

	@Override
	public ServiceType getResponseType() {
		return ServiceType.v3;
	}

	@Override
	public String getBaseUrl() {
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod() {
		return 2;
	}

	@Override
	public String getPath() {
		return getResponseType().name() + "/updateEmail.json";
	}

	@Override
	public boolean usesRawBody() {
		return true;
	}

	@Override
	public String getPayload() {

		// The single record is wrapped in an array, so the body has the form
		// [{"userId":...,"email":...}] rather than a bare object. Both fields are final, so
		// repeated calls build the same string.
		JsonArray data = new JsonArray();

		JsonObject payload = new JsonObject();
		payload.addProperty("userId", userId);
		payload.addProperty("email", emailId);

		data.add(payload);

		return data.toString();
	}

	@Override
	public void parseResponse(JsonObject responseObj) {
	}
}
