package com.evvivan.smartfleet.communication.commTasks.safetyCam;

import android.net.Uri;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.CamVehicleAutoCompleteAdapter.VehicleSearchResult;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches camera vehicles by name. Parameters go in the path as a query string, and the request
 * has no body.
 */
public class CamVehicleSearchCommTask extends CommunicationTask {

	private final String vehicleNameFilter;
	private final String vendorIds;
	private final String vehicleIds;
	private final boolean fetchActivePairingOnly;
	private List<VehicleSearchResult> camVehicles;

	/**
	 * Uses the default vendor list and fetches all pairings, not only active ones.
	 */
	public CamVehicleSearchCommTask(String vehicleNameFilter, CommunicationHandler callback) {
		this(vehicleNameFilter, null, callback);
	}

	/**
	 * @param vehicleNameFilter
	 * 		The text to filter vehicles with
	 * @param vendorIds
	 * 		Comma separated list of vendor ids
	 * @param callback
	 * 		The callback to be called when the task is complete
	 */
	public CamVehicleSearchCommTask(String vehicleNameFilter, String vendorIds, CommunicationHandler callback) {
		this(vehicleNameFilter, vendorIds, null, false, callback);
	}

	/**
	 * @param vehicleNameFilter
	 * 		The text to filter vehicles with
	 * @param vendorIds
	 * 		Comma separated list of vendor ids. If empty, defaults to a static list
	 * @param vehicleIds
	 * 		Comma separated list of vehicle ids
	 * @param fetchActivePairingOnly
	 * 		True if only vehicles with an active camera pairing must be fetched
	 * @param callback
	 * 		The callback to be called when the task is complete
	 */
	public CamVehicleSearchCommTask(String vehicleNameFilter, String vendorIds, String vehicleIds, boolean fetchActivePairingOnly,
												CommunicationHandler callback) {
		super(null, callback);
		this.vehicleNameFilter = vehicleNameFilter;
		this.vendorIds = vendorIds;
		this.vehicleIds = vehicleIds;
		this.fetchActivePairingOnly = fetchActivePairingOnly;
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

		StringBuffer params = new StringBuffer();

		// A null filter leaves vehicleName out entirely, while an empty one still sends
		// "vehicleName=&". The vehicle name is encoded; other values are appended as they are.
		if (vehicleNameFilter != null) {
			params.append("vehicleName=");
			params.append(Uri.encode(vehicleNameFilter));
			params.append("&");
		}

		// At most 20 results are requested per search.
		params.append("limit=20");
		params.append("&onlyActive=");
		params.append(fetchActivePairingOnly);

		if (!StringUtils2.isEmpty(vehicleIds)) {
			params.append("&vehicleIds=");
			params.append(vehicleIds);
		}

		// With no vendor ids, 14 is always sent, and 15 is added when SURFSIGHT_REQUESTED_VIDEOS
		// is on. This gives, for example, limit=20&onlyActive=false&vendorIds=14,15.
		if (StringUtils2.isEmpty(vendorIds)) {
			params.append("&vendorIds=");
			params.append(14);
			if (AppSettings.getInstance().getBoolean("SURFSIGHT_REQUESTED_VIDEOS", false)) {
				params.append(",");
				params.append(15);
			}
		}
		else {
			params.append("&vendorIds=");
			params.append(vendorIds);
		}

		return getResponseType() + "/safetyCamVehicle?" + params;
	}

	@Override
	public String getPayload() {
		return null;
	}

	@Override
	public void parseResponse(JsonObject responseObj) {

		Type listType = new TypeToken<ArrayList<VehicleSearchResult>>() {

		}.getType();

		// Replaces any earlier result. A response without data throws.
		camVehicles = new Gson().fromJson(responseObj.get("data").getAsJsonArray(), listType);
	}

	public List getCamVehicles() {
		return camVehicles;
	}
}
