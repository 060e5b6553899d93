/*
 * Posts a new comment on a video together with who wrote it and when. The comment, its time and
 * the video's location store id come from the constructor. Customer id, user id and user name are
 * read from UserManager at the moment getPayload runs, so a user must be logged in by then. The
 * isRequestedVideo flag changes both the path and the body, and the reply is ignored.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam.comments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.auth.UserManager;
import com.google.gson.JsonObject;

public class AddVideoCommentCommTask extends CommunicationTask {

	private final String videoLocationStoreId;
	private final String comment;
	private final long commentTime;
	/**
	 * Set only in the constructor. When true it adds the query flag to the path and the same flag
	 * to the body.
	 */
	private boolean isRequestedVideo;

	public AddVideoCommentCommTask(String videoLocationStoreId, String comment, long commentTime, boolean isRequestedVideo, CommunicationHandler commHandler) {

		super(null, commHandler);

		this.videoLocationStoreId = videoLocationStoreId;
		this.comment = comment;
		this.commentTime = commentTime;
		this.isRequestedVideo = isRequestedVideo;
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
		String apiName = getResponseType() + "/updateVideoComments";
		if (isRequestedVideo)
			apiName += "?isRequestedVideo=true";
		return apiName;
	}

	@Override
	public boolean usesRawBody() {
		return true;
	}

	@Override
	public String getPayload() {
		JsonObject payload = new JsonObject();
		payload.addProperty("locationStoreId", videoLocationStoreId);
		payload.addProperty("comment", comment);
		payload.addProperty("commentedAt", commentTime);
		if (isRequestedVideo)
			payload.addProperty("isRequestedVideo", isRequestedVideo);
		// The stored login customer id is parsed as an int, so a non-numeric value makes
		// Integer.parseInt throw NumberFormatException before any body is produced.
		payload.addProperty("customerId", Integer.parseInt(UserManager.getLoginCustomerId("")));
		payload.addProperty("userId", UserManager.getCurrentUser().userId);
		payload.addProperty("userName", UserManager.getCurrentUser().getUserName());
		return payload.toString();
	}

	@Override
	public void parseResponse(JsonObject rootObject) {
	}
}
