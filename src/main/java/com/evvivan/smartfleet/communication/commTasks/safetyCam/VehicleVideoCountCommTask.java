/*
 * Asks the fleet service how many videos were requested for one vehicle on one day. It keeps that
 * count for getVideoCount, which returns 0 until a reply has been parsed.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.google.gson.JsonObject;

import java.util.Locale;
import org.joda.time.DateTime;

public class VehicleVideoCountCommTask extends CommunicationTask {

	private final String vehicleId;
	private final long selectedDate;
	private int videoCount;

	public VehicleVideoCountCommTask(String vehicleId, long selectedDate, CommunicationHandler callback) {
		super(null, callback);
		this.vehicleId = vehicleId;
		this.selectedDate = selectedDate;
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
		return 1;
	}

	@Override
	public String getPath() {
		return getResponseType() + "/requestVideos/getVehicleRequestVideoCount";
	}

	@Override
	public String getPayload() {

		StringBuilder param = new StringBuilder();
		param.append("vehicleId=").append(vehicleId);
		// The epoch-millisecond value is read in the default time zone and formatted as a
		// four-digit year, month and day joined by hyphens, so any time on that local day gives
		// the same string. The vehicle id is appended without encoding.
		param.append("&date=").append(new DateTime(selectedDate).toString("yyyy-MM-dd", Locale.US));

		return param.toString();
	}

	@Override
	public void parseResponse(JsonObject responseObj) {
		// A missing "requestedVideos" key makes get return null, and the call then throws.
		videoCount = responseObj.get("requestedVideos").getAsInt();
	}

	public int getVideoCount() {
		return videoCount;
	}
}
