/*
 * Reports how long a media item was viewed to the equipment web service as a raw JSON body under a
 * fixed tag. The reply is ignored. A failure is passed to the base class first and, for HTTP 400
 * or 500, the request is also marked redundant.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.communication.SendDataRequest;
import com.google.gson.JsonObject;

/**
 * Communication task to emit media view stats
 */
public class MediaViewInfoCommTask extends SendDataRequest {

	private final String mediaId;
	private final long viewTime;

	/**
	 * @param mediaId
	 * 		The media id
	 * @param viewTime
	 * 		The view time
	 */
	public MediaViewInfoCommTask(String mediaId, long viewTime, CommunicationHandler callback) {
		super(null, callback);
		this.mediaId = mediaId;
		this.viewTime = viewTime;
	}

	@Override
	public String getTag() {
		return "COMM_TAG_SAFETY_CAM_STAT";
	}

	@Override
	public ServiceType getResponseType() {
		return ServiceType.v4;
	}

	@Override
	public String getBaseUrl() {
		return CommunicationService.getInstance().getEquipmentWsUrl();
	}

	@Override
	public int getHttpMethod() {
		return 2;
	}

	@Override
	public String getPath() {
		return getResponseType().name() + "/safetycams/media-viewer-info";
	}

	@Override
	public boolean usesRawBody() {
		return true;
	}

	@Override
	public String getPayload() {
		JsonObject json = new JsonObject();
		// The body has the form {"mediaId":...,"viewTime":...}, with viewTime written as a JSON
		// number exactly as passed in.
		json.addProperty("mediaId", mediaId);
		json.addProperty("viewTime", viewTime);
		return json.toString();
	}

	@Override
	public void onError(Exception e) {
		super.onError(e);
		// Only these two status codes lead to markRedundant. Other codes, and exceptions that are
		// not CommunicationException, get only the base handling.
		if ((e instanceof CommunicationException && ((CommunicationException) e).httpErrorCode == 400) ||
			(e instanceof CommunicationException && ((CommunicationException) e).httpErrorCode == 500)) {
			markRedundant();
		}
	}

	@Override
	public void parseResponse(JsonObject responseObj) {
	}
}
