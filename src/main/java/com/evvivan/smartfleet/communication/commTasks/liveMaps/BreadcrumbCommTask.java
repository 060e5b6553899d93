/*
 * Requests breadcrumb entries for one vehicle between two UTC times and parses the "data" array
 * into SafetyEvent objects, which callers read through getBreadcrumbArrayList. It then compares
 * the first entry's trackeeName with the vehicle name given at construction. A 204 error or a name
 * mismatch resets the trackee data through TrackeeManager. It also removes the two group count
 * preferences that FetchGroupCommTask pages with, so the next group fetch starts again from page
 * 1.
 */
package com.evvivan.smartfleet.communication.commTasks.liveMaps;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.SafetyEvent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Comm class for breadcrumb data.
 */
public class BreadcrumbCommTask extends CommunicationTask {

	/**
	 * Null until parseResponse runs. It is filled from the response's "data" array and kept even
	 * when the name check triggers a reset.
	 */
	private ArrayList<SafetyEvent> breadcrumbArrayList;

	private final String mVehicleId;

	private final String mVehicleName;

	private final long fromTimeUTC;

	private final long toTimeUTC;

	public BreadcrumbCommTask(String vehicleId, String vehicleName, long fromTimeUTC, long toTimeUTC,
									   CommunicationHandler handler) {
		super(null, handler);
		this.mVehicleId = vehicleId;
		this.mVehicleName = vehicleName;
		this.fromTimeUTC = fromTimeUTC;
		this.toTimeUTC = toTimeUTC;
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
		return getResponseType().name() + "/reports/breadcumbs.json";
	}

	@Override
	public String getPayload() {
		// Builds a key=value body from the constructor arguments. For example, vehicle "42" from
		// 1000 to 2000 gives "vehiclesId=42&startTime=1000&endTime=2000".
		return "vehiclesId=" + mVehicleId + "&startTime=" + fromTimeUTC + "&endTime=" + toTimeUTC;
	}

	@Override
	public void onError(Exception ex) {
		// The base handling runs first, so the reset below is added on top of the normal error
		// path rather than replacing it.
		super.onError(ex);

		// Vehicle has been deleted. Reset trackee data and the group counts so that the vehicles get fetched again.
		if(ex instanceof CommunicationException && ((CommunicationException)ex).responseCode == 204) {
			FileLogger.error("BreadcrumbCommTask", "Breadcrumb called for deleted vehicle. Reset groups and vehicle.");
			TrackeeManager.getInstance().resetTrackeeForSync();
			AppPreferences.getInstance().remove("APP_GROUP_TOTAL_COUNT");
			AppPreferences.getInstance().remove("APP_GROUP_FETCHED_COUNT");
		}
	}

	@Override
	public void parseResponse(JsonObject result) {
		Type type = new TypeToken<ArrayList<SafetyEvent>>() {
		}.getType();

		Gson gSon = new Gson();
		breadcrumbArrayList = gSon.fromJson(result.get("data").getAsJsonArray(), type);

		if(breadcrumbArrayList != null && !breadcrumbArrayList.isEmpty()) {
			// Only the first entry is compared, ignoring case, so "Truck 7" matches "TRUCK 7". A
			// null or empty list skips the check entirely.
			if (!breadcrumbArrayList.get(0).trackeeName.equalsIgnoreCase(mVehicleName)) {
				FileLogger.error("BreadcrumbCommTask", "Trackee name is different. Lets download the vehicles again.");
				TrackeeManager.getInstance().resetTrackeeForSync();
				AppPreferences.getInstance().remove("APP_GROUP_TOTAL_COUNT");
				AppPreferences.getInstance().remove("APP_GROUP_FETCHED_COUNT");
				return;
			}
		}
	}

	public ArrayList getBreadcrumbArrayList() {
		return breadcrumbArrayList;
	}

}
