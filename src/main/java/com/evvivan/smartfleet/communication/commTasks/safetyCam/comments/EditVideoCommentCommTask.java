/*
 * Replaces the text of an existing comment by sending the comment id, the video's location store
 * id and the new text as a raw JSON body. The requested-video case is marked only in the path, not
 * in the body as the add task does. parseResponse ignores the reply.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam.comments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.CommunicationService;
import com.google.gson.JsonObject;

public class EditVideoCommentCommTask extends CommunicationTask {

	private final String commentId;
	private final String videoLocationStoreId;
	private final String comment;
	private boolean isRequestedVideo;

	/**
	 * The constructor takes comment before videoLocationStoreId, while the fields and body put the
	 * store id first, so callers must follow the parameter order shown here.
	 */
	public EditVideoCommentCommTask(String commentId, String comment, String videoLocationStoreId, boolean isRequestedVideo, CommunicationHandler commHandler) {

		super(null, commHandler);

		this.commentId = commentId;
		this.videoLocationStoreId = videoLocationStoreId;
		this.comment = comment;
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
		String apiName = getResponseType() + "/videocomments/edit";
		// For example, with isRequestedVideo true the path ends
		// /videocomments/edit?isRequestedVideo=true; otherwise it has no query string.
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
		payload.addProperty("commentId", commentId);
		payload.addProperty("locationStoreId", videoLocationStoreId);
		payload.addProperty("comment", comment);
		return payload.toString();
	}

	@Override
	public void parseResponse(JsonObject rootObject) {
	}
}
