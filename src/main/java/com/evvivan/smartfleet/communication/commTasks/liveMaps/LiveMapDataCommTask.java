/*
 * Posts a JSON request for live trackee locations, optionally paged by startIndex and limit, and
 * parses the returned locations into UI Trackee objects. It records the server's total and the
 * running fetched count in the LM_ preferences. It replaces lastSyncTime with the server's
 * generation time, which the caller can read back for its next request. It then compares each
 * returned name with the stored vehicle or asset of the same id. On the first mismatch it resets
 * the trackee data and clears the group count preferences that FetchGroupCommTask pages with.
 */
package com.evvivan.smartfleet.communication.commTasks.liveMaps;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.ui.fragments.liveMaps.Trackee;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import database.DatabaseManager;

/**
 * Communication task to fetch live tracking data for tracking trackee.
 */
public class LiveMapDataCommTask extends CommunicationTask {

	private ArrayList<com.evvivan.smartfleet.ui.fragments.liveMaps.Trackee> liveDataList;
	private final String groupIds;
	private long lastSyncTime;
	private final int startIndex;
	private int limit;

	/**
	 * Creates the task.
	 *
	 * @param handler the {@link CommunicationHandler} to accept the callback message on completion
	 *                of this task.
	 */
	public LiveMapDataCommTask(String groupId, long lastSyncTime, int startIndex, int limit,
			CommunicationHandler handler) {
		super(null, handler);

		this.groupIds = groupId;
		this.lastSyncTime = lastSyncTime;
		this.startIndex = startIndex;
		this.limit = limit;

		// A zero or negative limit falls back to 100 items per page.
		if(this.limit <= 0) {
			this.limit = 100;
		}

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
	protected int getTimeoutMillis() {
		return 60000;
	}

	@Override
	public int getHttpMethod() {
		return 2;
	}

	@Override
	public String getPath() {
		String path = getResponseType().name() + "/trackee/location.json?isMobile=true";
		// A negative startIndex leaves out both paging parameters, and limit is only sent
		// alongside it.
		if ( startIndex > -1 ) {
			path += "&startIndex=" + startIndex + "&limit=" + limit;
		}

		return path;
	}

	/**
	 * Pairs with getPayload, which builds a JSON string rather than key=value pairs.
	 */
	@Override
	public boolean usesRawBody() {
		return true;
	}

	@Override
	public String getPayload() {
		JsonObject jsPayload = new JsonObject();

		// Both fields are optional: a null groupIds, or a lastSyncTime of zero or less, is left
		// out. When neither is set, the body is "{}".
		if (groupIds != null) {
			jsPayload.addProperty("groupIds", groupIds);
		}

		if (lastSyncTime > 0) {
			jsPayload.addProperty("lastSyncTime", lastSyncTime);
		}

		FileLogger.error("LiveMapDataCommTask", "Data sent is :: " + jsPayload);

		return jsPayload.toString();
	}

	@Override
	public void parseResponse(JsonObject result) {
		Gson gSon = new Gson();
		Type type = new TypeToken<ArrayList<Trackee>>() {
		}.getType();
		liveDataList = gSon.fromJson(result.get("locations").getAsJsonArray(), type);
		lastSyncTime = result.get("generatedAtInMillis").getAsLong();

		//Save the total count for user
		AppPreferences.getInstance().putInt("LM_TOTAL_USER_COUNT", result.get("totalCount").getAsInt());

		// A start index of 0 restarts the count, and any other value adds to it. With limit 100
		// and 250 trackees, pages at 0, 100 and 200 give counts of 100, 200 and 250.
		if(startIndex == 0) {
			AppPreferences.getInstance().putInt("LM_FETCHED_USER_COUNT", liveDataList.size());
		}
		else {
			int existingFetchedCount = AppPreferences.getInstance().getInt("LM_FETCHED_USER_COUNT", 0);
			AppPreferences.getInstance().putInt("LM_FETCHED_USER_COUNT", existingFetchedCount+liveDataList.size());
		}

		// A changed trackee name means the local trackee data is stale, so the vehicles get downloaded again.
		if (liveDataList != null) {
			try {
				for (Trackee data : liveDataList) {
					com.evvivan.smartfleet.dbobjects.Trackee trackee;
					ArrayList<? extends com.evvivan.smartfleet.dbobjects.Trackee> trackeeList = DatabaseManager.getInstance()
							.query(VehicleRecord.class, "TRACKEE_ID='" + escapeLiteral(data.getTrackeeId()) + "'");

					if (trackeeList != null && !trackeeList.isEmpty()) {
						trackee = trackeeList.get(0);
					}
					else {
						// Falls back to the Asset table when no VehicleRecord has this id. A
						// trackee found in neither table is skipped.
						ArrayList<? extends com.evvivan.smartfleet.dbobjects.Trackee> assetList = DatabaseManager
								.getInstance().query(Asset.class, "TRACKEE_ID='" + escapeLiteral(data.getTrackeeId()) + "'");
						if (assetList == null || assetList.isEmpty()) {
							continue;
						}
						trackee = assetList.get(0);
					}

					if (!data.getTrackeeName().equalsIgnoreCase(trackee.getTrackeeName())) {
						FileLogger.error("LiveMapDataCommTask",
								"Trackee name is different. Lets download the vehicles again.");
						TrackeeManager.getInstance().resetTrackeeForSync();
						AppPreferences.getInstance().remove("APP_GROUP_TOTAL_COUNT");
						AppPreferences.getInstance().remove("APP_GROUP_FETCHED_COUNT");
						return;
					}
				}
			}
			catch (Exception e) {
				// Any failure during the check is only logged. The list, lastSyncTime and counts
				// stored above stay in place.
				FileLogger.error("LiveMapDataCommTask", "Error checking trackee name mismatch.", e);
			}
		}
	}

	private static String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	public long getLastSyncTime() {
		return lastSyncTime;
	}

	public ArrayList getLiveDataList() {
		return liveDataList;
	}
}
