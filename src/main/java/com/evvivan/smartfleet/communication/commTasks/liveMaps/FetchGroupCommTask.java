/*
 * Downloads the trackee group hierarchy page by page, 150 groups per request, and stores it in the
 * database. Paging state lives in the APP_GROUP_FETCHED_COUNT and APP_GROUP_TOTAL_COUNT
 * preferences: getPayload derives the page from the fetched count, and parseResponse updates both
 * counts. A shared main-looper handler enqueues another task while fetched is below total. The
 * caller's handler only hears the final message, after which the shared handler and callback are
 * cleared so the next sync starts fresh.
 */
package com.evvivan.smartfleet.communication.commTasks.liveMaps;

import android.os.Looper;
import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

/**
 * Fetches trackee group from server and stores in database.
 */
public class FetchGroupCommTask extends CommunicationTask {

	/**
	 * Static so the caller's handler survives across the chain of page tasks. Each constructor
	 * call overwrites it, and the page tasks pass it back in unchanged.
	 */
	private static CommunicationHandler callback;
	private static CommunicationHandler groupSyncHandler;
	private int requestPage;

	public FetchGroupCommTask(CommunicationHandler handler) {
		super(null);

		// Reuses the handler already driving a sync, so later pages share it. It is null again
		// after the last message is forwarded.
		if (groupSyncHandler == null) {
			groupSyncHandler = createHandler();
		}
		this.handler = groupSyncHandler;

		FetchGroupCommTask.callback = handler;
	}

	private CommunicationHandler createHandler() {
		return new CommunicationHandler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						if (callback != null) {
							callback.handleMessage(msg);
						}

						// Reset the callback once the group sync is finished.
						callback = null;
						groupSyncHandler = null;

						break;

					case 1:
						// With a total of 0, for example after another task removed both counts,
						// the message is forwarded at once because 0 < 0 is false.
						if (AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", 0) < AppPreferences.getInstance()
								.getInt("APP_GROUP_TOTAL_COUNT", 0)) {
							// Not all groups are fetched yet, so enqueue the request for the next page.
							CommunicationService.getInstance().enqueue(new FetchGroupCommTask(callback));

							break;
						}

						if (callback != null) {
							callback.handleMessage(msg);
						}

						// Reset the callback once all the groups are fetched.
						callback = null;
						groupSyncHandler = null;
						break;
				}
			}

		};
	}

	@Override
	public ServiceType getResponseType() {
		return ServiceType.v3;
	}

	@Override
	public String getBaseUrl() {
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	/**
	 * Doubles single quotes so the value stays inside the quoted SQL literal it is placed in.
	 */
	private static String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	protected int getTimeoutMillis() {
		return 240000; // 4 minutes
	}

	@Override
	public int getHttpMethod() {
		return 1;
	}

	@Override
	public String getPath() {
		return getResponseType().name() + "/groups/viewhierarchy.json";
	}

	@Override
	public String getPayload() {
		// The page is derived from the groups stored so far: 0 gives page 1 and 300 gives page 3.
		// It is kept in requestPage for parseResponse, so getPayload must run before the response
		// is parsed.
		requestPage = (AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", 0) / 150) + 1;
		return "page=" + requestPage + "&size=150";
	}

	@Override
	public void parseResponse(JsonObject result) {
		if (requestPage == 1) {
			// First request, so reset the fetched count for a complete sync.
			AppPreferences.getInstance().remove("APP_GROUP_FETCHED_COUNT");

			// Reset the trackee list since fresh retrieval is started.
			TrackeeManager.getInstance().resetTrackeeForSync();

			DatabaseManager.getInstance().delete(GroupInfo.class, null);
		}

		AppPreferences.getInstance().putInt("APP_GROUP_TOTAL_COUNT", result.get("totalSize").getAsInt());

		Type type = new TypeToken<ArrayList<GroupInfo>>() {
		}.getType();

		Gson gSon = new Gson();
		List<GroupInfo> trackeegroups = gSon.fromJson(result.get("groupsLite").getAsJsonArray(), type);

		//Store the groups
		DatabaseManager.getInstance().insertAll(trackeegroups);

		int fetchGroupCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", 0);
		AppPreferences.getInstance().putInt("APP_GROUP_FETCHED_COUNT", fetchGroupCount + trackeegroups.size());

		if (AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", 0) == AppPreferences.getInstance().getInt(
				"APP_GROUP_TOTAL_COUNT", 0)) {
			// Once every page is in, any group whose parentId matches no stored GROUP_ID has its
			// parent cleared. This keeps the hierarchy from linking to groups that were not
			// downloaded.
			ArrayList<GroupInfo> groupList = DatabaseManager.getInstance().query(GroupInfo.class, null);

			for (GroupInfo group : groupList) {
				if (DatabaseManager.getInstance().count(GroupInfo.class, "GROUP_ID ='" + escapeLiteral(group.parentId) + "'") == 0) {
					// reset the group parent id for this group
					group.parentId = null;
					DatabaseManager.getInstance().update(group);
				}
			}
		}
	}

}
