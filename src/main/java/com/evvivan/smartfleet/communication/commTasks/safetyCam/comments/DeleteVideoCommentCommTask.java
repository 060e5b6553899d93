/*
 * Deletes one comment from a video by sending its comment id and the video's location store id as
 * a raw JSON body to the delete endpoint. Unlike the add and edit tasks, it carries no
 * requested-video flag in either the path or the body. parseResponse reads nothing from the reply.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam.comments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.CommunicationService;
import com.google.gson.JsonObject;

public class DeleteVideoCommentCommTask extends CommunicationTask {

	private final String commentId;
	private final String videoLocationStoreId;

	public DeleteVideoCommentCommTask(String commentId, String videoLocationStoreId, CommunicationHandler commHandler) {

		super(null, commHandler);

		this.commentId = commentId;
		this.videoLocationStoreId = videoLocationStoreId;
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
		return getResponseType() + "/videocomments/delete";
	}

	@Override
	public boolean usesRawBody() {
		return true;
	}

	@Override
	public String getPayload() {
		JsonObject payload = new JsonObject();
		// Both ids go out as JSON strings, for example {"commentId":"7","locationStoreId":"ab"}.
		payload.addProperty("commentId", commentId);
		payload.addProperty("locationStoreId", videoLocationStoreId);
		return payload.toString();
	}

	@Override
	public void parseResponse(JsonObject rootObject) {
	}
}
