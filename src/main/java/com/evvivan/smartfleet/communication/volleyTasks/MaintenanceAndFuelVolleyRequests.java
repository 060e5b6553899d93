/*
 * Issues authenticated GET requests to the fleet web service for fuel entries, maintenance service
 * history and a customer's service types, parses each JSON reply with Gson, and answers through a
 * VolleyCallback. Every method first checks connectivity and, when offline, reports the no-network
 * message at once without queueing anything. The user-level fuel and service-history fetches group
 * entries into a HashMap keyed by Trackee; the service history keeps only ids found as exactly one
 * stored vehicle or asset, while the per-vehicle variants return flat lists. Service types are
 * also cached as JSON in preferences. Volley-level failures share one error listener that
 * substitutes a generic message and reports the URL to analytics.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import app.BaseApplication;

import android.database.DatabaseUtils;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import database.DatabaseManager;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceService;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.MaintenanceServiceHistoryBean;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.pojo.FuelExpense;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static request methods; calls share nothing except the request queue, database and
 * preference singletons they use.
 */
public class MaintenanceAndFuelVolleyRequests {

	/**
	 * Fetches fuel entries for a user and calls back with a map from each vehicle to its entries;
	 * a blank body yields an empty map.
	 */
	public static void fetchFuelHistory(String userName, final VolleyCallback callback) {

		// This check runs before the URL is built, so when offline the callback fires
		// synchronously on the caller's thread.
		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		// Uri.encode percent-escapes the user name (for example "a b" becomes "a%20b"), so
		// reserved characters cannot break the query string.
		String urlString = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/fuel/entries?userId=" +
				Uri.encode(userName);

		final String url = urlString;

		AuthJsonRequest jsonReq = new AuthJsonRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				FileLogger.debug("fetchFuelHistory", "Response Received : " + response);
				try {
					// The map is created before the blank check so that case returns the same map
					// type as the normal path.
					HashMap<Trackee, ArrayList<FuelExpense>> finalList = new HashMap<>();
					if (AppUtils.isBlankString(response)) {
						callback.onResponse(finalList);
						return;
					}

					JsonObject parser = JsonParser.parseString(response).getAsJsonObject();
					// A missing, null or non-array "fuelEntries" member is treated as a malformed
					// reply, not as an empty result.
					if (parser == null || !parser.has("fuelEntries") || parser.get("fuelEntries").isJsonNull() || !parser.get("fuelEntries").isJsonArray()) {
						FileLogger.error("fetchFuelHistory", "Json seems to be incomplete.");
						callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
						return;
					}
					Type listTypeToken = new TypeToken<ArrayList<FuelExpense>>() {
					}.getType();
					ArrayList<FuelExpense> fuelexpenses = new Gson().fromJson(parser.get("fuelEntries").getAsJsonArray(), listTypeToken);

					// Group the entries by vehicle
					for (FuelExpense serviceHistoryBean : fuelexpenses) {
						ArrayList<FuelExpense> listForTrackee = null;
						// A fresh VehicleRecord holding only the id serves as the lookup key;
						// entries share a list only if Trackee equality matches records by that
						// id.
						Trackee trackee = new VehicleRecord();
						trackee.setTrackeeId(serviceHistoryBean.getVehicleId());
						listForTrackee = finalList.get(trackee);
						if (listForTrackee == null) {
							listForTrackee = new ArrayList<>();
						}

						listForTrackee.add(serviceHistoryBean);
						// The put is needed when the list was just created; for an existing list
						// it stores the same list again, and HashMap keeps the key already in the
						// map.
						finalList.put(trackee, listForTrackee);
					}

					callback.onResponse(finalList);
				} catch (Exception e) {
					FileLogger.error("fetchFuelHistory", "Error parsing response", e);
					// The parse exception is attached as the cause while the message stays the
					// generic one.
					callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg), e));
				}
			}

		}, createErrorListener(url, callback));

		// 30-second timeout with one retry; with the default backoff multiplier of 1, the retry's
		// timeout grows to 60 seconds.
		jsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppUtils.getRequestQueue().add(jsonReq);
	}

	/**
	 * Fetches a user's service history and calls back with a map from each locally stored vehicle
	 * or asset to its entries.
	 */
	public static void fetchVehicleServiceHistory(String userName, final VolleyCallback callback) {

		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		String urlString = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/maintenance/service-history" +
				"?userId=" +
				Uri.encode(userName);

		final String url = urlString;

		FileLogger.debug("fetchVehicleServiceHistory", "url is :" + url);

		AuthJsonRequest jsonReq = new AuthJsonRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				FileLogger.debug("fetchVehicleServiceHistory", "Response Received : " + response);
				try {
					HashMap<Trackee, ArrayList<MaintenanceServiceHistoryBean>> finalList = new HashMap<>();
					if (AppUtils.isBlankString(response)) {
						callback.onResponse(finalList);
						return;
					}

					JsonObject parser = JsonParser.parseString(response).getAsJsonObject();
					if (parser == null || !parser.has("serviceHistory") || parser.get("serviceHistory").isJsonNull() || !parser.get("serviceHistory")
							.isJsonArray()) {
						FileLogger.error("fetchVehicleServiceHistory", "Json seems to be incomplete.");
						callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
						return;
					}

					Type listTypeToken = new TypeToken<ArrayList<MaintenanceServiceHistoryBean>>() {
					}.getType();
					ArrayList<MaintenanceServiceHistoryBean> servicesHistory = new Gson().fromJson(parser.get("serviceHistory")
							.getAsJsonArray(), listTypeToken);

					// Group the entries by vehicle or asset, skipping ids not stored locally
					for (MaintenanceServiceHistoryBean serviceHistoryBean : servicesHistory) {
						DatabaseManager dBInstance = DatabaseManager.getInstance();
						ArrayList<MaintenanceServiceHistoryBean> listForTrackee;
						// Each entry's id is looked up first as a vehicle, then as an asset; an id
						// with zero or several matching rows in both tables is left out of the
						// result.
						String trackeeId = serviceHistoryBean.getVehicleId();
						String trackeeWhere = "TRACKEE_ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(trackeeId));
						// The same escaped where clause serves both tables, with the id compared
						// as a quoted string literal.
						if (dBInstance.count(VehicleRecord.class, trackeeWhere) == 1) {
							VehicleRecord trackee = new VehicleRecord();
							trackee.setTrackeeId(serviceHistoryBean.getVehicleId());
							listForTrackee = finalList.get(trackee);
							// The stored row's device type and vehicle type id are copied only
							// when a vehicle's first entry creates its list. Later entries reuse
							// the map's original key, because put keeps an existing equal key, so
							// the copied fields survive as long as Trackee equality matches by id.
							if (listForTrackee == null) {
								listForTrackee = new ArrayList<>();
								String vehicleId = serviceHistoryBean.getVehicleId();
								List<VehicleRecord> vehicleList = dBInstance.query(VehicleRecord.class,
										"TRACKEE_ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(vehicleId)));
								if (vehicleList.size() == 1) {
									trackee.setDeviceType(vehicleList.get(0).getDeviceType());
									trackee.vehicleTypeId = vehicleList.get(0).getVehicleTypeId();
								}
							}
							listForTrackee.add(serviceHistoryBean);
							finalList.put(trackee, listForTrackee);
						} else if (dBInstance.count(Asset.class, trackeeWhere) == 1) {
							Trackee trackee = new Asset();
							trackee.setTrackeeId(serviceHistoryBean.getVehicleId());
							listForTrackee = finalList.get(trackee);
							if (listForTrackee == null) {
								listForTrackee = new ArrayList<>();
							}
							listForTrackee.add(serviceHistoryBean);
							finalList.put(trackee, listForTrackee);
						}
					}

					// The callback runs once, after every entry is processed; the map is empty if
					// no id matched a stored vehicle or asset.
					callback.onResponse(finalList);

				} catch (Exception e) {
					FileLogger.error("fetchVehicleServiceHistory", "Error parsing response", e);
					callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg), e));
				}
			}

		}, createErrorListener(url, callback));

		jsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppUtils.getRequestQueue().add(jsonReq);

	}

	/**
	 * Per-vehicle fuel fetch that returns the parsed entries as one list, with no grouping or
	 * database lookups.
	 */
	public static void fetchFuelHistoryForVehicle(String vehicleId, final VolleyCallback callback) {
		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		String urlString = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/fuel/entries?vehicleId=" +
				vehicleId;

		final String url = urlString;

		AuthJsonRequest jsonReq = new AuthJsonRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				FileLogger.debug("fetchFuelHistory", "Response Received : " + response);
				try {
					// A blank body yields an empty list, the same type as the normal result.
					if (AppUtils.isBlankString(response)) {
						callback.onResponse(new ArrayList<FuelExpense>());
						return;
					}

					JsonObject parser = JsonParser.parseString(response).getAsJsonObject();
					if (parser == null || !parser.has("fuelEntries") || parser.get("fuelEntries").isJsonNull() || !parser.get("fuelEntries").isJsonArray()) {
						FileLogger.error("fetchFuelHistory", "Json seems to be incomplete.");
						callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
						return;
					}

					Type listTypeToken = new TypeToken<ArrayList<FuelExpense>>() {
					}.getType();
					ArrayList<FuelExpense> fuelexpenses = new Gson().fromJson(parser.get("fuelEntries").getAsJsonArray(), listTypeToken);

					callback.onResponse(fuelexpenses);
				} catch (Exception e) {
					FileLogger.error("fetchFuelHistory", "Error parsing response", e);
					callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg), e));
				}

			}
		}, createErrorListener(url, callback));
		jsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppUtils.getRequestQueue().add(jsonReq);
	}

	/**
	 * Per-vehicle service history that returns the "serviceHistory" array as a flat list, without
	 * the stored-vehicle or asset filtering done by fetchVehicleServiceHistory.
	 */
	public static void fetchVehicleServiceHistoryForVehicle(String vehicleId, final VolleyCallback callback) {

		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		String urlString = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/maintenance/service-history" +
				"?vehicleId=" +
				vehicleId;

		final String url = urlString;

		FileLogger.debug("fetchVehicleServiceHistory", "url is :" + url);

		AuthJsonRequest jsonReq = new AuthJsonRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				FileLogger.debug("fetchVehicleServiceHistory", "Response Received : " + response);
				try {
					if (AppUtils.isBlankString(response)) {
						callback.onResponse(new ArrayList<MaintenanceServiceHistoryBean>());
						return;
					}

					JsonObject parser = JsonParser.parseString(response).getAsJsonObject();
					// A missing, null or non-array "serviceHistory" member is reported as an error
					// rather than as an empty list.
					if (parser == null || !parser.has("serviceHistory") || parser.get("serviceHistory").isJsonNull() || !parser.get("serviceHistory")
							.isJsonArray()) {
						FileLogger.error("fetchVehicleServiceHistory", "Json seems to be incomplete.");
						callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
						return;
					}

					Type listTypeToken = new TypeToken<ArrayList<MaintenanceServiceHistoryBean>>() {
					}.getType();
					ArrayList<MaintenanceServiceHistoryBean> servicesHistory = new Gson().fromJson(parser.get("serviceHistory")
							.getAsJsonArray(), listTypeToken);
					callback.onResponse(servicesHistory);

				} catch (Exception e) {
					FileLogger.error("fetchVehicleServiceHistory", "Error parsing response", e);
					callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg), e));
				}
			}

		}, createErrorListener(url, callback));

		jsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppUtils.getRequestQueue().add(jsonReq);
	}

	/**
	 * Shared by every request here: logs the Volley error, gives the callback only the generic
	 * unexpected-error message, then reports the request URL and error to analytics.
	 */
	private static Response.ErrorListener createErrorListener(final String url, final VolleyCallback callback) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				FileLogger.error("MaintenanceAndFuelVolleyRequests", "Error in response.", error);
				callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
				AnalyticsUtils.getInstance().logError(url, error);
			}
		};
	}

	/**
	 * Fetches the service types for a customer, caches them, and calls back with the parsed list.
	 */
	public static void getServicesList(String customerId, final VolleyCallback callback) {

		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		String urlString = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/maintenance/service-type?customerId=" + customerId;

		final String url = urlString;

		try {
			AuthJsonRequest jsonReq = new AuthJsonRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// A blank body returns an empty list and leaves the cached service types
					// untouched.
					if (AppUtils.isBlankString(response)) {
						callback.onResponse(new ArrayList<>());
						return;
					}
					try {
						JsonObject jobj = JsonParser.parseString(response).getAsJsonObject();
						// Anything other than a non-null "serviceTypes" array is reported as an
						// error, not as an empty list.
						if (jobj.has("serviceTypes") && !jobj.get("serviceTypes").isJsonNull() && jobj.get("serviceTypes").isJsonArray()) {
							Gson gson = new Gson();
							ArrayList<MaintenanceService> servicesList = gson.fromJson(jobj.get("serviceTypes").getAsJsonArray(), new
									TypeToken<ArrayList<MaintenanceService>>() {
									}.getType());

							// The parsed list is serialized again with the same Gson instance and
							// stored under "CACHED_SERVICE_TYPES", replacing any earlier copy,
							// before the callback runs.
							AppPreferences.getInstance().putString("CACHED_SERVICE_TYPES", gson.toJson(servicesList));
							callback.onResponse(servicesList);
						} else {
							callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
						}
					} catch (Exception e) {
						FileLogger.error("getServicesList", "Error parsing response", e);
						callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
					}
				}

			}, createErrorListener(url, callback)) {
				// The GET request still declares a form-encoded content type with an empty body;
				// getBytes on "" gives a zero-length array.
				@Override
				public String getBodyContentType() {
					return "application/x-www-form-urlencoded";
				}

				@Override
				public byte[] getBody() {
					return "".getBytes();
				}
			};

			// No retry policy is set here, so the request is queued with Volley's default policy
			// rather than the 30-second one used by the other fetches.
			AppUtils.getRequestQueue().add(jsonReq);

		} catch (Exception e) {
			FileLogger.error("getServicesList", "Exception while fetching list.", e);
			callback.onError(new VolleyError(e.getMessage()));
		}
	}

}
