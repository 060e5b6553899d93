/*
 * Asks the fleet web service for live-stream details of one camera and keeps the decoded reply for
 * the caller. The request has no body. Its path carries the camera's serial number as a query
 * parameter after the string form of getResponseType(). parseResponse fills liveStreamData from
 * the JSON result and getLiveStreamData returns it, so the getter gives null until a reply has
 * been parsed.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.CommunicationService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LiveStreamCommTask extends CommunicationTask {

	private final String cameraImei;
	private LiveStreamData liveStreamData;

	public LiveStreamCommTask(String cameraImei, CommunicationHandler commHandler) {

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
		return 1;
	}

	@Override
	public String getPath() {
		// For example, a cameraImei of 123 yields the response type's string form followed by
		// /liveStream?cameraSerialNum=123.
		return getResponseType() + "/liveStream?cameraSerialNum=" + cameraImei;
	}

	@Override
	public String getPayload() {
		return null;
	}

	@Override
	public void parseResponse(JsonObject result) {
		this.liveStreamData = new Gson().fromJson(result, LiveStreamData.class);
	}

	public LiveStreamData getLiveStreamData() {
		return liveStreamData;
	}

	/**
	 * Gson fills each field from the JSON key named in its annotation. Keys missing from the reply
	 * leave the strings and cameraType null and streamedDuration at 0.
	 */
	public static final class LiveStreamData implements Serializable {

		@SerializedName("serialNumber")
		public String serialNumber;

		@SerializedName("streamedDuration")
		public long streamedDuration;

		@SerializedName("deviceStatus")
		public String deviceStatus;

		@SerializedName("requestId")
		public String requestId;

		@SerializedName("token")
		public String token;

		@SerializedName("cameraType")
		public int[] cameraType;
	}
}
