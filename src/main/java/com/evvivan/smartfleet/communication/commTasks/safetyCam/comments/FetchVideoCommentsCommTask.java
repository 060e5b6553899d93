/*
 * Fetches one slice of the comments on a video and keeps the decoded list and, when given, the
 * total count. getPath puts the location store id, index and limit in the query with
 * fromMobile=true, and there is no body. parseResponse accepts two reply shapes and fills
 * commentList and totalCommentCount. The getters return null until a reply sets these fields.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam.comments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.ui.fragments.safetycam.comments.VideoComment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FetchVideoCommentsCommTask extends CommunicationTask {

	private final String videoLocationStoreId;
	private final int index;
	private final int limit;
	private List<VideoComment> commentList;
	/**
	 * Boxed so it can stay null when the reply gives no count, which a caller can tell apart from
	 * a count of 0.
	 */
	private Integer totalCommentCount;

	public FetchVideoCommentsCommTask(String videoLocationStoreId, int index, int limit, CommunicationHandler commHandler) {

		super(null, commHandler);

		this.videoLocationStoreId = videoLocationStoreId;
		this.index = index;
		this.limit = limit;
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
		// With index 0 and limit 20 the query ends &index=0&limit=20, and both values are passed
		// through as given.
		return getResponseType() + "/getVideoComments?fromMobile=true&locationStoreId=" + videoLocationStoreId + "&index=" + index + "&limit=" +  limit;
	}

	@Override
	public String getPayload() {
		return null;
	}

	@Override
	public void parseResponse(JsonObject rootObject) {
		Gson gson = new Gson();
		Type videoCommentsListType = new TypeToken<ArrayList<VideoComment>>(){}.getType();

		// A data key takes precedence and its value must be an array. In this shape no count is
		// read, so totalCommentCount keeps its earlier value.
		if (rootObject.has("data")) {
			JsonArray commentsArray = rootObject.get("data").getAsJsonArray();
			commentList = gson.fromJson(commentsArray, videoCommentsListType);
		}
		else {
			// Otherwise the comments and the count are each optional. A missing or JSON-null
			// eventVideoComments leaves commentList unchanged.
			if (rootObject.has("eventVideoComments") && !rootObject.get("eventVideoComments").isJsonNull()) {
				JsonArray commentsArray = rootObject.get("eventVideoComments").getAsJsonArray();
				commentList = gson.fromJson(commentsArray, videoCommentsListType);
			}
			if (rootObject.has("count") && !rootObject.get("count").isJsonNull()) {
				totalCommentCount = rootObject.get("count").getAsInt();
			}
		}
	}

	public List getCommentList() {
		return commentList;
	}

	public Integer getTotalCommentCount() {
		return totalCommentCount;
	}
}
