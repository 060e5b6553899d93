/*
 * Asks the fleet web service to wake one camera and records the status it reports. The body is the
 * camera's IMEI sent as raw text rather than JSON. parseResponse stores deviceStatus, plus message
 * and error when they are not JSON null, and getDeviceStatus returns the stored status afterward.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.CommunicationService;
import com.google.gson.JsonObject;

public class WakeUpCameraCommTask extends CommunicationTask {

	private final String cameraImei;
	private String deviceStatus;
	private String message;
	private String error;

	public WakeUpCameraCommTask(String cameraImei, CommunicationHandler commHandler) {

		super(null, commHandler);

		this.cameraImei = cameraImei;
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
		return 2;
	}

	@Override
	public String getPath() {
		return getResponseType() + "/livestreamrequest/wakeup";
	}

	@Override
	public boolean usesRawBody() {
		return true;
	}

	@Override
	public String getPayload() {
		return cameraImei;
	}

	@Override
	public void parseResponse(JsonObject result) {
		// deviceStatus is read unconditionally, so the reply must hold it as a string. message and
		// error stay null when the reply sends JSON null.
		deviceStatus = result.get("deviceStatus").getAsString();
		if(!result.get("message").isJsonNull())
			message = result.get("message").getAsString();
		if(!result.get("error").isJsonNull())
			error = result.get("error").getAsString();
	}

	public String getDeviceStatus() {
		return deviceStatus;
	}
}
