/*
 * Issues the Volley HTTP calls for a roadside-assistance flow against the fleet web service's
 * roadside/ path, and runs a background poller that tracks one active request. Each public call
 * checks connectivity and its required inputs, builds a JSON body or query string, and attaches a
 * bearer token read from AppPreferences. It then reports back through ServiceCallback with a
 * JsonObject or a VolleyError. State shared between calls lives in AppPreferences keys: ARS_TOKEN,
 * ARS_SESSION_ID, ARS_ACTIVE_REQUEST_ID, ARS_ACTIVE_REQUEST_DATA and ARS_ACTIVE_STATUS_DATA. The
 * benefits, cancel, create and info calls fail early until ARS_SESSION_ID is stored. On an HTTP
 * 401, retryAfterTokenRefresh clears the token, queues a refresh task and reruns the failed call.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.GenericSubmitCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.AllstateTokenCommTask;
import com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance.ARSTrackingFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.MobileMessageType;
import com.evvivan.smartfleet.utility.RoadsideServiceType;
import com.evvivan.smartfleet.utility.pojo.AllStateBenefit;
import com.evvivan.smartfleet.utility.pojo.AllStateServiceStatusData;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AllStateVolleyRequests {

	/**
	 * The single status poller, or null when none runs. It is read and written only under the
	 * class lock, in startServiceUpdates, stopServiceUpdates and
	 * ServiceUpdateFetcherThread.cancel, so at most one poller is registered at a time.
	 */
	private static ServiceUpdateFetcherThread activeUpdater = null;

	/**
	 * Appends roadside/ to the fleet web-service URL from CommunicationService; every endpoint
	 * below is built on this prefix.
	 */
	private static String getBaseUrl() {
		if (AppUtils.isProduction()) {
			return com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "roadside/";
		} else {
			return com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "roadside/";
		}
	}

	/**
	 * Reads ARS_TOKEN on every call, so a retried request built after retryAfterTokenRefresh picks
	 * up the renewed token.
	 */
	private static Map getAuthHeaders() {
		String token = AppPreferences.getInstance().getString("ARS_TOKEN", "");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + token);

		return headers;
	}

	/**
	 * Posts the VIN as a single key/value benefit entry to v1/rescue/session and hands the parsed
	 * reply to the callback. It does not store the session ID itself; callers such as
	 * CreateServiceSessionCallback do that.
	 */
	public static void requestSession(final String vin, final ServiceCallback callback) {
		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		if (AppUtils.isNullOrEmpty(vin)) {
			callback.onError(new VolleyError("VIN can't be empty."));
			return;
		}

		String url = getBaseUrl() + "v1/rescue/session";
		try {
			final JSONObject json = new JSONObject();
			json.put("appId", "YOUR_APP_ID");

			// The Gson array is reparsed into an org.json JSONArray so it can nest inside the
			// org.json body. For vin ABC123 the body is
			// {"appId":...,"benefits":[{"key":"vin","value":"ABC123"}]}.
			JsonArray benefits = new JsonArray();
			JsonObject vinObj = new JsonObject();
			vinObj.addProperty("key", "vin");
			vinObj.addProperty("value", vin);

			benefits.add(vinObj);
			json.put("benefits", new org.json.JSONArray(benefits.toString()));
			FileLogger.debug("AllStateSessionRequest", "json :" + json);
			AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					FileLogger.debug("AllStateSessionRequest", "session request" + response);
					try {
						JsonElement element = JsonParser.parseString(response);
						// getAsJsonObject throws for a reply that is not a JSON object, such as an
						// array, so the catch turns it into an Invalid Response error.
						callback.onSuccess(element.getAsJsonObject());
					} catch (Exception e) {
						FileLogger.error("AllStateSessionRequest", "Error parsing response", e);
						callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
					}
				}
			}, new SessionErrorListener(callback, vin)) {
				@Override
				public byte[] getBody() {
					return json.toString().getBytes();
				}

				@Override
				public Map getHeaders() {
					return getAuthHeaders();
				}
			};

			AppUtils.getRequestQueue().add(request);

		} catch (Exception e) {
			FileLogger.error("AllStateSessionRequest", "Exception while creating session", e);
			callback.onError(new VolleyError(e.getMessage()));
		}

	}

	/**
	 * Fetches benefits for the stored session. While the server answers with status INPROGRESS, a
	 * new thread waits 5 seconds and calls getBenefits again, repeating until another status
	 * arrives. The callback is only called once a final answer or an error comes back.
	 */
	public static void getBenefits(final ServiceCallback callback) {
		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		String sessionId = AppPreferences.getInstance().getString("ARS_SESSION_ID", null);
		if (AppUtils.isNullOrEmpty(sessionId)) {
			callback.onError(new VolleyError("Session is not yet created."));
			return;
		}

		String url = getBaseUrl() + "v1/rescue/benefits?appId=YOUR_APP_ID&sessionId=" + sessionId;

		try {
			AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					FileLogger.debug("AllStateBenefitRequest", "benefit response" + response);
					try {
						JsonElement element = JsonParser.parseString(response);
						JsonObject json = element.getAsJsonObject();
						// Accepts either a top-level status or one wrapped in a response object;
						// when response exists, its inner object replaces the outer one. For
						// example, {"response":{"status":"DONE"}} passes {"status":"DONE"} to
						// onSuccess. An inner object without status makes get return null, and the
						// exception becomes an Invalid Response error.
						if (json.has("status") || json.has("response")) {
							if (json.has("response")) {
								json = json.get("response").getAsJsonObject();
							}
							String status = json.get("status").getAsString();
							if ("INPROGRESS".equalsIgnoreCase(status)) {
								// Waiting on a separate thread keeps Volley's delivery thread
								// free. The repeat call re-reads the session ID and rechecks the
								// network.
								new Thread(new Runnable() {
									@Override
									public void run() {
										FileLogger.error("AllStateBenefitRequest", "Benefit is getting built on server. Waiting for 5 seconds.");
										try {
											Thread.sleep(5000);
										} catch (Exception e) {
											FileLogger.error("AllStateBenefitRequest", "Thread sleep interrupted.");
										}
										FileLogger.error("AllStateBenefitRequest", "Wait over going to call benefits again.");
										getBenefits(callback);
									}
								}).start();

							} else {
								FileLogger.debug("AllStateBenefitRequest", "Received benefits sending response back.");
								callback.onSuccess(json);
							}
						} else {
							callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
							FileLogger.debug("AllStateBenefitRequest", "Status is missing in response.");
						}
					} catch (Exception e) {
						FileLogger.error("AllStateBenefitRequest", "Error parsing response", e);
						callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					FileLogger.error("AllStateBenefitRequest", "Error while getting benefit.", error);
					// On a 401 the token is refreshed and getBenefits reruns with the same
					// callback; any other failure goes straight to the callback.
					if (!retryAfterTokenRefresh(error, callback, new Runnable() {
						@Override
						public void run() {
							getBenefits(callback);
						}
					})) {
						callback.onError(error);
					}
				}
			}) {
				// A GET with an empty form-encoded body; the session ID travels only in the query
				// string.
				@Override
				public byte[] getBody() {
					return "".getBytes();
				}

				@Override
				public String getBodyContentType() {
					return "application/x-www-form-urlencoded";
				}

				@Override
				public Map getHeaders() {

					return getAuthHeaders();
				}
			};

			AppUtils.getRequestQueue().add(request);
		} catch (Exception e) {
			FileLogger.error("AllStateBenefitRequest", "Exception while creating session", e);
			callback.onError(new VolleyError(e.getMessage()));
		}

	}

	/**
	 * Asks v1/rescue/available whether the coordinates are served, sending lang as the longitude.
	 * A 400 reply is not treated as a failure: ValidateServiceAreaErrorListener parses its body
	 * and passes it to onSuccess.
	 */
	public static void validateServiceArea(final double lat, final double lang, final ServiceCallback callback) {
		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		// The doubles are concatenated with Java's default formatting, so 40.5 and -73.25 give
		// latitude=40.5&longitude=-73.25.
		String url = getBaseUrl() + "v1/rescue/available?latitude=" + lat + "&longitude=" + lang;

		try {
			AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					FileLogger.debug("AllStateValidateServiceArea", "response" + response);
					try {
						JsonElement element = JsonParser.parseString(response);
						JsonObject json = element.getAsJsonObject();
						callback.onSuccess(json);

					} catch (Exception e) {
						FileLogger.error("AllStateValidateServiceArea", "Error parsing response", e);
						callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
					}
				}
			}, new ValidateServiceAreaErrorListener(callback, lat, lang)) {
				@Override
				public byte[] getBody() {
					return "".getBytes();
				}

				@Override
				public String getBodyContentType() {
					return "application/x-www-form-urlencoded";
				}

				@Override
				public Map getHeaders() {

					return getAuthHeaders();
				}
			};

			AppUtils.getRequestQueue().add(request);
		} catch (Exception e) {
			FileLogger.error("AllStateValidateServiceArea", "Exception while validating service area.", e);
			callback.onError(new VolleyError(e.getMessage()));
		}

	}

	/**
	 * Posts to v1/rescue/reqId/{id}/cancel with the session ID and an optional reason; the reason
	 * key is left out when reason is null or empty. The input checks run before the network check,
	 * so an empty ID is reported even when offline.
	 */
	public static void cancelRequest(final String requestIdToCancel, final String reason, final ServiceCallback callback) {

		if (AppUtils.isNullOrEmpty(requestIdToCancel)) {
			FileLogger.error("AllStateCancelRequest", "Request id is empty");
			callback.onError(new VolleyError("Request Id can't be empty."));
			return;
		}

		String sessionId = AppPreferences.getInstance().getString("ARS_SESSION_ID", null);
		if (AppUtils.isNullOrEmpty(sessionId)) {
			FileLogger.error("AllStateCancelRequest", "Session id is empty");
			callback.onError(new VolleyError("Session Id can't be empty."));
			return;
		}

		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		String url = getBaseUrl() + "v1/rescue/reqId/" + requestIdToCancel + "/cancel";

		try {
			final JSONObject json = new JSONObject();
			json.put("sessionId", sessionId);
			if (!AppUtils.isNullOrEmpty(reason)) {
				json.put("reason", reason);
			}
			AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					FileLogger.debug("AllStateCancelRequest", "Response : " + response);
					try {
						JsonElement element = JsonParser.parseString(response);
						callback.onSuccess(element.getAsJsonObject());
					} catch (Exception e) {
						FileLogger.error("AllStateCancelRequest", "Error parsing response", e);
						callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
					}
				}
			}, new CancelRequestErrorListener(callback, requestIdToCancel, reason)) {
				@Override
				public byte[] getBody() {
					return json.toString().getBytes();
				}

				@Override
				public Map getHeaders() {
					return getAuthHeaders();
				}
			};

			AppUtils.getRequestQueue().add(request);

		} catch (Exception e) {
			FileLogger.error("AllStateFindServiceCenters", "Exception while creating session", e);
			callback.onError(new VolleyError(e.getMessage()));
		}

	}

	/**
	 * Posts the user's position under whereToGo to v1/rescue/tow/locations. Unlike the other
	 * session-based calls, it does not fail early when no session ID is stored.
	 */
	public static void findServiceCenters(final RoadsideAssistanceData request, final ServiceCallback callback) {
		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		// request itself must be non-null; only its location and coordinates are checked here.
		if (request.getLocation() == null || request.getLocation().getLatLng() == null) {
			callback.onError(new VolleyError("Location is null. Please provide your location to find service centers around you."));
			return;
		}

		String url = getBaseUrl() + "v1/rescue/tow/locations";

		try {
			final JSONObject json = new JSONObject();
			json.put("sessionId", AppPreferences.getInstance().getString("ARS_SESSION_ID", ""));
			JSONObject dealerJson = new JSONObject();
			dealerJson.put("source", "Dummy");
			dealerJson.put("appId", "YOUR_APP_ID");
			dealerJson.put("latitude", request.getLocation().getLatLng().latitude);
			dealerJson.put("longitude", request.getLocation().getLatLng().longitude);
			// UserManager.getCurrentUser() must return a user here. consumerId carries the user's
			// email, and contactNumber is filled from request.getEmail().
			dealerJson.put("consumerId", UserManager.getCurrentUser().email);
			dealerJson.put("contactNumber", request.getEmail());
			json.put("whereToGo", dealerJson);

			FileLogger.debug("AllStateFindServiceCenters", "json :" + json);

			Request authRequest = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					FileLogger.debug("AllStateFindServiceCenters", "Response : " + response);
					try {
						JsonElement element = JsonParser.parseString(response);
						callback.onSuccess(element.getAsJsonObject());
					} catch (Exception e) {
						FileLogger.error("AllStateFindServiceCenters", "Error parsing response", e);
						callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
					}
				}
			}, new FindServiceCentersErrorListener(callback, request)) {
				@Override
				public byte[] getBody() {
					return json.toString().getBytes();
				}

				@Override
				public Map getHeaders() {
					return getAuthHeaders();
				}
			};
			// 30-second initial timeout with one retry. Volley grows the timeout by timeout ×
			// multiplier, so the retry waits 30000 + 30000 × 1 = 60000 ms.
			authRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
			AppUtils.getRequestQueue().add(authRequest);

		} catch (Exception e) {
			FileLogger.error("AllStateFindServiceCenters", "Exception while creating session", e);
			callback.onError(new VolleyError(e.getMessage()));
		}

	}

	/**
	 * Builds a request body shared by all service types, adds the vehicle and type-specific
	 * options chosen by RoadsideServiceType, and posts it as {sessionId, serviceRequest} to that
	 * type's endpoint. On success the returned requestId goes into ARS_ACTIVE_REQUEST_ID. The
	 * timestamped RoadsideAssistanceData is stored in ARS_ACTIVE_REQUEST_DATA.
	 */
	public static void createServiceRequest(final RoadsideAssistanceData request, final ServiceCallback callback) {

		if (request.getSource() == RoadsideServiceType.UNKNOWN) {
			FileLogger.error("AllStateCreateServiceRequest", "Unknow service type requested. Rejecting call.");
			callback.onError(new VolleyError("Invalid service requested."));
			return;
		}

		String sessionId = AppPreferences.getInstance().getString("ARS_SESSION_ID", null);
		if (AppUtils.isNullOrEmpty(sessionId)) {
			callback.onError(new VolleyError("Session is not yet created."));
			return;
		}

		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		String url = null;
		final JsonObject reqJson = new JsonObject();
		reqJson.addProperty("appId", "YOUR_APP_ID");

		reqJson.addProperty("firstName", UserManager.getCurrentUser().firstName);
		reqJson.addProperty("lastName", UserManager.getCurrentUser().lastName);
		reqJson.addProperty("email", UserManager.getCurrentUser().email);

		reqJson.addProperty("contactNumber", request.getEmail());
		reqJson.addProperty("additionalComments", request.getClaimNumber());
		reqJson.addProperty("consumerId", UserManager.getCurrentUser().email);

		JsonObject addressJson = new JsonObject();
		// These reads run outside the try block. A null location, an empty vehicle list or, for
		// TOW, a null dealer throws to the caller instead of reaching onError.
		addressJson.addProperty("latitude", request.getLocation().getLatLng().latitude);
		addressJson.addProperty("longitude", request.getLocation().getLatLng().longitude);
		reqJson.add("disablementAddress", addressJson);

		// Only the first vehicle of the benefit is sent.
		AllStateBenefit.AllStateVehicle vehiclePOJO = (AllStateBenefit.AllStateVehicle) request.getBenefit().getVehicles().get(0);

		JsonObject vehicleJson = new JsonObject();
		vehicleJson.addProperty("year", vehiclePOJO.getYear());
		vehicleJson.addProperty("model", vehiclePOJO.getModel());
		vehicleJson.addProperty("make", vehiclePOJO.getMake());
		vehicleJson.addProperty("color", vehiclePOJO.getColor());
		vehicleJson.addProperty("vin", vehiclePOJO.getVin());
		// equipmentClass falls back to Light when the vehicle has none.
		vehicleJson.addProperty("equipmentClass", AppUtils.isNullOrEmpty(vehiclePOJO.getEquipmentClass()) ? "Light" : vehiclePOJO.getEquipmentClass());

		JsonObject typeOptions = new JsonObject();

		// TOW, LOCKOUT and JUMP_START put the vehicle under vehicles, while TYRE_CHANGE and
		// FUEL_DELIVERY put it under vehicle. Options are filled from RoadsideAssistanceData
		// fields: lockoutType from getCity, tire from getReferenceNumber and isUpdated, gas from
		// getAddress, battery from isEnabled and getStatusMessage.
		switch (request.getSource()) {
			case TOW: {
				url = getBaseUrl() + "v1/rescue/tow";
				reqJson.add("vehicles", vehicleJson);

				JsonObject destAddressJson = new JsonObject();
				destAddressJson.addProperty("latitude", request.getDealer().getLatitude());
				destAddressJson.addProperty("longitude", request.getDealer().getLongitude());
				destAddressJson.addProperty("addressLine1", request.getDealer().getAddressLine1());
				destAddressJson.addProperty("city", request.getDealer().getCity());
				destAddressJson.addProperty("state", request.getDealer().getState());
				destAddressJson.addProperty("zipCode", request.getDealer().getZipCode());
				destAddressJson.addProperty("country", request.getDealer().getCountry());
				reqJson.add("destinationAddress", destAddressJson);
			}
			break;
			case LOCKOUT: {
				url = getBaseUrl() + "v1/rescue/lockout";
				reqJson.add("vehicles", vehicleJson);
				typeOptions.addProperty("lockoutType", request.getCity());
			}
			break;
			case TYRE_CHANGE: {
				url = getBaseUrl() + "v1/rescue/tire";
				reqJson.add("vehicle", vehicleJson);

				JsonObject tireJson = new JsonObject();
				tireJson.addProperty("vehicleType", "Light");
				tireJson.addProperty("replacementTire", request.getReferenceNumber());
				tireJson.addProperty("gotSpare", request.isUpdated());

				typeOptions.add("tire", tireJson);
			}
			break;
			case FUEL_DELIVERY: {
				url = getBaseUrl() + "v1/rescue/gas";
				reqJson.add("vehicle", vehicleJson);
				typeOptions.addProperty("gas", request.getAddress());

			}
			break;
			case JUMP_START: {
				url = getBaseUrl() + "v1/rescue/battery";
				reqJson.add("vehicles", vehicleJson);

				JsonObject batteryJson = new JsonObject();
				batteryJson.addProperty("vehicleStoppedWhileDriving", request.isEnabled());
				batteryJson.addProperty("ignitionResponse", request.getStatusMessage());
				typeOptions.add("battery", batteryJson);
			}
			break;
		}

		// TOW carries destinationAddress instead, so serviceTypeOptions is left out for it and
		// always added for the other types.
		if (request.getSource() != RoadsideServiceType.TOW) {
			reqJson.add("serviceTypeOptions", typeOptions);
		}

		JsonObject remapJson = new JsonObject();
		remapJson.addProperty("sessionId", sessionId);
		remapJson.add("serviceRequest", reqJson);
		FileLogger.debug("AllStateCreateServiceRequest", "Request data : " + remapJson);
		try {
			Request authRequest = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					FileLogger.debug("AllStateCreateServiceRequest", "Response : " + response);
					try {
						JsonElement element = JsonParser.parseString(response);
						JsonObject jsonObject = element.getAsJsonObject();
						// The reply must contain requestId. If it is missing, get returns null and
						// the resulting NullPointerException is reported as Invalid Response.
						request.setCallerNumber(jsonObject.get("requestId").getAsString());
						request.setTimestamp(System.currentTimeMillis());
						// ServiceUpdateFetcherThread compares its request ID with
						// ARS_ACTIVE_REQUEST_ID and reads ARS_ACTIVE_REQUEST_DATA, including this
						// timestamp, for its 24-hour cleanup.
						AppPreferences.getInstance().putString("ARS_ACTIVE_REQUEST_ID", request.getCallerNumber());
						AppPreferences.getInstance().putString("ARS_ACTIVE_REQUEST_DATA", new Gson().toJson(request));
						callback.onSuccess(jsonObject);
					} catch (Exception e) {
						FileLogger.error("AllStateCreateServiceRequest", "Error parsing response", e);
						callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
					}
				}
			}, new CreateServiceErrorListener(callback, request)) {
				@Override
				public byte[] getBody() {
					return remapJson.toString().getBytes();
				}

				@Override
				public Map getHeaders() {
					return getAuthHeaders();
				}
			};
			// Same policy as findServiceCenters: 30 s for the first attempt, then 60 s for the
			// single retry.
			authRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
			AppUtils.getRequestQueue().add(authRequest);
		} catch (Exception e) {
			FileLogger.error("AllStateCreateServiceRequest", "Exception while creating service request.", e);
			callback.onError(new VolleyError(e.getMessage()));
		}

	}

	/**
	 * Posts to v1/rescue/reqId/{id} with the session in the query and an empty form body. The
	 * reply is read into AllStateServiceStatusData and re-serialized with nulls kept. The callback
	 * therefore gets only the fields that class maps, with absent ones present as null.
	 */
	public static void getRequestInfo(final String requestId, final ServiceCallback callback) {

		if (AppUtils.isNullOrEmpty(requestId)) {
			FileLogger.error("AllStateGetRequestInfo", "Request id is empty");
			callback.onError(new VolleyError("Request Id can't be empty."));
			return;
		}

		String sessionId = AppPreferences.getInstance().getString("ARS_SESSION_ID", null);
		if (AppUtils.isNullOrEmpty(sessionId)) {
			FileLogger.error("AllStateGetRequestInfo", "Session id is empty");
			callback.onError(new VolleyError("Session Id can't be empty."));
			return;
		}

		if (!NetworkUtils.isNetworkAvailable()) {
			callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
			return;
		}

		String url = getBaseUrl() + "v1/rescue/reqId/" + requestId + "?sessionId=" + sessionId;

		try {
			AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					FileLogger.debug("AllStateGetRequestInfo", "response" + response);
					try {

						GsonBuilder builder = new GsonBuilder();
						// Lets NaN or infinite doubles be written by toJsonTree instead of making
						// it throw.
						builder.serializeSpecialFloatingPointValues();
						builder.serializeNulls();
						Gson gson = builder.create();

						AllStateServiceStatusData requestInfo = gson.fromJson(response, AllStateServiceStatusData.class);
						JsonElement element = gson.toJsonTree(requestInfo);
						JsonObject json = element.getAsJsonObject();
						callback.onSuccess(json);

					} catch (Exception e) {
						FileLogger.error("AllStateGetRequestInfo", "Error parsing response", e);
						callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
					}
				}
			}, new GetRequestInfoErrorListener(callback, requestId)) {
				@Override
				public byte[] getBody() {
					return "".getBytes();
				}

				@Override
				public String getBodyContentType() {
					return "application/x-www-form-urlencoded";
				}

				@Override
				public Map getHeaders() {
					return getAuthHeaders();
				}
			};

			AppUtils.getRequestQueue().add(request);

		} catch (Exception e) {
			FileLogger.error("AllStateGetRequestInfo", "Exception while validating service area.", e);
			callback.onError(new VolleyError(e.getMessage()));
		}
	}

	/**
	 * Returns false for anything but an HTTP 401, leaving the caller to report the error. On a 401
	 * it drops the stored token and its expiry, queues AllstateTokenCommTask and returns true. The
	 * handler later runs retry when what is 1, or sends the original error to callback when what
	 * is 0.
	 */
	static boolean retryAfterTokenRefresh(final VolleyError error, final ServiceCallback callback, final Runnable retry) {
		if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
			AppPreferences.getInstance().remove("ARS_TOKEN");
			AppPreferences.getInstance().remove("ARS_TOKEN_VALID_UNTIL");
			FileLogger.error("AllStateAuthCheck", "Token is expired. Regenerating");

			CommunicationService.getInstance().enqueue(new AllstateTokenCommTask(new CommunicationHandler() {
				@Override
				public void handleMessage(Message msg) {
					// 1: token regenerated, 0: regeneration failed.
					switch (msg.what) {
						case 1:
							retry.run();
							break;
						case 0:
							callback.onError(error);
							break;
					}
				}
			}));
			return true;
		}
		return false;
	}

	/**
	 * Starts the poller for requestId unless one is already registered or the ID is empty. It also
	 * declines when ARS_ACTIVE_STATUS_DATA already shows this same request, compared ignoring
	 * case, as COMPLETED or CANCELLED, so a finished request is not polled again.
	 */
	public static synchronized void startServiceUpdates(String requestId) {
		if (activeUpdater != null) {
			FileLogger.error("RequestServiceStatusUpdate", "ServiceUpdater is already running can't start new one..");
			return;
		}

		if (AppUtils.isNullOrEmpty(requestId)) {
			FileLogger.error("RequestServiceStatusUpdate", "Request Id passed is null");
			return;
		}

		String currentData = AppPreferences.getInstance().getString("ARS_ACTIVE_STATUS_DATA", null);
		if (!AppUtils.isNullOrEmpty(currentData)) {
			GsonBuilder builder = new GsonBuilder();
			builder.serializeSpecialFloatingPointValues();

			Gson gson = builder.create();

			AllStateServiceStatusData statusData = gson.fromJson(currentData, AllStateServiceStatusData.class);
			if (statusData != null && statusData.getServiceStatus() != null
					&& requestId.equalsIgnoreCase(statusData.getServiceStatus().getRequestId())
					&& ("COMPLETED".equalsIgnoreCase(statusData.getServiceStatus().getStatus())
					|| "CANCELLED".equalsIgnoreCase(statusData.getServiceStatus().getStatus()))) {
				FileLogger.error("RequestServiceStatusUpdate", "Request is either completed or cancelled. Not starting service updates.");
				return;
			}
		}

		activeUpdater = new ServiceUpdateFetcherThread(requestId);
		activeUpdater.start();
	}

	/**
	 * Only flags the thread and unregisters it at once, so a new poller may start while the old
	 * one is still sleeping. The old thread exits after its current 30-second sleep, and a reply
	 * already in flight is still handled.
	 */
	public static synchronized void stopServiceUpdates() {
		if (activeUpdater != null) {
			activeUpdater.cancel();
		}
	}

	/**
	 * Receives the parsed reply object or a VolleyError. For calls retried after a 401, the answer
	 * comes from the retried call.
	 */
	public interface ServiceCallback {
		void onSuccess(JsonObject jsonObject);

		void onError(VolleyError error);
	}

	/**
	 * Calls getRequestInfo every 30 seconds while not cancelled and while the user session is
	 * valid, feeding each reply to listener. The listener keeps the stored status current, submits
	 * a finished record once and posts a notification when the status changes. When polling fails,
	 * it applies the 24-hour cleanup.
	 */
	private static class ServiceUpdateFetcherThread extends Thread {
		private final String requestId;

		/**
		 * Set by cancel and checked once per loop pass.
		 */
		private boolean cancelled;

		private ServiceCallback listener;

		/**
		 * Makes the provider-not-found notice fire only once per thread while the status stays NEW
		 * JOB past 8 minutes.
		 */
		private boolean providerNotFoundNotified = false;

		ServiceUpdateFetcherThread(String requestId) {
			this.requestId = requestId;
		}

		/**
		 * Clears activeUpdater only while it still points to this thread, so cancelling an older
		 * poller never drops a newer one.
		 */
		public void cancel() {
			FileLogger.error("ServiceUpdateFetcherThread", "Cancelling the request.");
			cancelled = true;
			synchronized (AllStateVolleyRequests.class) {
				if (AllStateVolleyRequests.activeUpdater == this) {
					AllStateVolleyRequests.activeUpdater = null;
				}
			}
		}

		@Override
		public void run() {
			// Kept in a field so the 401 retry in onError can hand this same listener back to
			// getRequestInfo.
			listener = new ServiceCallback() {
				@Override
				public void onSuccess(JsonObject jsonObject) {

					// A reply is acted on only while this thread's request is still the active
					// one; a missing or different active ID stops the poller.
					if (AppUtils.isNullOrEmpty(requestId)) {
						FileLogger.error("ServiceUpdateFetcherThread", "Provided request id is null or empty.");
						cancel();
						return;
					}

					AppPreferences pref = AppPreferences.getInstance();
					String activeReqId = pref.getString("ARS_ACTIVE_REQUEST_ID", null);

					if (AppUtils.isNullOrEmpty(activeReqId)) {
						FileLogger.error("ServiceUpdateFetcherThread", "Didn't find the active request ID.");
						cancel();
						return;
					}

					if (!requestId.equalsIgnoreCase(activeReqId)) {
						FileLogger.error("ServiceUpdateFetcherThread", "Request Id didn't match with active request.");
						cancel();
						return;
					}

					GsonBuilder builder = new GsonBuilder();
					builder.serializeSpecialFloatingPointValues();

					Gson gson = builder.create();

					AllStateServiceStatusData statusData = gson.fromJson(jsonObject, AllStateServiceStatusData.class);
					// A BOOKED or ACCEPTED request counts as COMPLETED once ETA minutes plus 40
					// have passed since the ETA start. With etaMinutes 20 that is (20 + 40) × 60 ×
					// 1000 = 3,600,000 ms.
					if (("BOOKED".equalsIgnoreCase(statusData.getServiceStatus().getStatus())
							|| "ACCEPTED".equalsIgnoreCase(statusData.getServiceStatus().getStatus()))
							&& statusData.getEtaStartDate() != null) {
						// Check if eta time plus buffer is crossed.
						if (System.currentTimeMillis() - statusData.getEtaStartDate().getTime() >= (statusData.getEtaMinutes() + 40) * 60 * 1000L) {
							statusData.getServiceStatus().setStatus("COMPLETED");
							FileLogger.debug("ServiceUpdateFetcherThread", "ETA time : " + statusData.getEtaMinutes() + " is crossed at : " + statusData
									.getEtaMinutes() + ". Marking request completed.");
						}

					}

					// Post the completed or cancelled service data.
					if (("COMPLETED".equalsIgnoreCase(statusData.getServiceStatus().getStatus())
							|| "CANCELLED".equalsIgnoreCase(statusData.getServiceStatus().getStatus()))
							&& !AppUtils.isNullOrEmpty(AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_DATA", null))) {
						// ARS_ACTIVE_REQUEST_DATA serves as a sent-once flag here. It is removed
						// right after queuing, so later COMPLETED or CANCELLED polls do not submit
						// the record again.
						CommunicationService.getInstance()
								.enqueue(new GenericSubmitCommTask(MobileMessageType.ROADSIDE_ASSISTANCE, statusData));
						// Once queued, clear the request data.
						AppPreferences.getInstance().remove("ARS_ACTIVE_REQUEST_DATA");
					}

					Type type = new TypeToken<AllStateServiceStatusData>() {
					}.getType();

					// When the tracking screen is resumed, the stored status is updated and the
					// screen refreshed; notifications are posted only on the other branch.
					Fragment fragment = AppNavigator.getInstance().getCurrentFragment();
					if (fragment instanceof ARSTrackingFragment && fragment.isResumed()) {
						// If fragment is in foreground.
						AppPreferences.getInstance().putString("ARS_ACTIVE_STATUS_DATA", gson.toJson(statusData, type));
						AppNavigator.getInstance().refreshFragment(ARSTrackingFragment.class);
					} else {
						AllStateServiceStatusData oldData = null;
						if (!AppUtils.isNullOrEmpty(AppPreferences.getInstance().getString("ARS_ACTIVE_STATUS_DATA", null))) {
							oldData = gson.fromJson(AppPreferences.getInstance().getString("ARS_ACTIVE_STATUS_DATA", null), AllStateServiceStatusData.class);
						}

						// The old status is read before this overwrite so the check below compares
						// against the previous poll. A notice fires on the first stored status or
						// on any status change. It also fires when NEW JOB has lasted 8 minutes
						// (480,000 ms) since creation and the provider-not-found notice has not
						// been shown yet.
						AppPreferences.getInstance().putString("ARS_ACTIVE_STATUS_DATA", gson.toJson(statusData, type));
						// Notify based on previous data and current data.
						if (oldData == null
								|| !oldData.getServiceStatus().getStatus().equalsIgnoreCase(statusData.getServiceStatus().getStatus())
								|| ("NEW JOB".equalsIgnoreCase(statusData.getServiceStatus().getStatus())
								&& !providerNotFoundNotified
								&& (System.currentTimeMillis() - statusData.getServiceStatus().getCreatedDate().getTime()) >= 8 * 60 * 1000L)) {

							String message = null;

							// Statuses not listed leave message null. CANCELLED and COMPLETED also
							// stop this poller, though the notice is still built and shown.
							switch (statusData.getServiceStatus().getStatus().toUpperCase()) {
								case "BOOKED": {
									message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_new_booked);
									break;
								}
								case "NEW JOB": {
									if ((System.currentTimeMillis() - statusData.getServiceStatus().getCreatedDate().getTime()) >= 8 * 60 * 1000L) {
										message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_provider_not_found);
										providerNotFoundNotified = true;
									} else {
										message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_new_booked);
									}
									break;
								}
								case "ACCEPTED": {
									message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_accepted);
									// Formats the resource with the ETA text using Locale.US, so
									// the result does not vary with the device locale.
									message = String.format(Locale.US, message, statusData.getEtaText());
									break;
								}
								case "EN-ROUTE": {
									message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_enroute);
									message = String.format(Locale.US, message, statusData.getEtaText());
									break;
								}
								case "APPROACHING": {
									message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_aproaching);
									message = String.format(Locale.US, message, statusData.getEtaText());
									break;
								}
								case "ARRIVED ONSITE": {
									message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_arrived);
									break;
								}
								case "LOADED": {
									message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_loaded);
									break;
								}
								case "DROP LOCATION": {
									message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_drop_location);
									break;
								}
								case "CANCELLED": {
									message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_cancelled);
									cancel();
									break;
								}
								case "COMPLETED": {
									message = BaseApplication.getAppContext().getString(R.string.ars_notification_msg_completed);
									cancel();
									break;
								}
							}

							Intent intent = new Intent(BaseApplication.getAppContext(), BaseActivity.class);
							// 1007 is used both as the ACTION extra and as the notification ID
							// passed to showNotification.
							intent.putExtra("ACTION", 1007);

							int flags;
							// Android 12 (S) and later require an explicit mutability flag on a
							// PendingIntent, so FLAG_MUTABLE is added there.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
								flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
							} else {
								flags = PendingIntent.FLAG_UPDATE_CURRENT;
							}

							ActivityOptions options = ActivityOptions.makeBasic();
							// Android 14 and later require an explicit opt-in before a
							// PendingIntent may start an activity from the background.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
								options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
							}

							PendingIntent pendingIntent = PendingIntent
									.getActivity(BaseApplication.getAppContext(), 0, intent, flags, options.toBundle());

							// Posts on channel AFM_DEFAULT_CHANNEL; on Android 8 and later that
							// channel must already exist for the notice to appear.
							NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(BaseApplication.getAppContext(), "AFM_DEFAULT_CHANNEL")
									.setSmallIcon(R.drawable.ic_notification)
									.setAutoCancel(true)
									.setContentIntent(pendingIntent)
									.setColor(Color.parseColor("#4A5767"))
									.setContentText(message)
									.setContentTitle(BaseApplication.getAppContext().getString(R.string.ars_notification_title));

							NotificationCompat.BigTextStyle bigtextstyle = new NotificationCompat.BigTextStyle();
							bigtextstyle.setBigContentTitle(BaseApplication.getAppContext().getString(R.string.ars_notification_title));
							bigtextstyle.bigText(message);
							notificationBuilder.setStyle(bigtextstyle);
							notificationBuilder.setLights(Color.GREEN, 500, 3000);
							notificationBuilder.setVibrate(new long[]{0, 100});
							notificationBuilder.setContentIntent(pendingIntent);
							Notification notification = notificationBuilder.build();
							notification.defaults |= Notification.DEFAULT_SOUND;
							StringUtils2.showNotification(BaseApplication.getAppContext(), 1007, notification);
						}

					}

				}

				@Override
				public void onError(VolleyError error) {
					// On a 401 the token is refreshed and getRequestInfo reruns with the same
					// listener. A failed refresh comes back here wrapped in a new VolleyError that
					// has no networkResponse, so it takes the non-401 branch below.
					if (!retryAfterTokenRefresh(error, new ServiceCallback() {
						@Override
						public void onSuccess(JsonObject jsonObject) {
							listener.onSuccess(jsonObject);
						}

						@Override
						public void onError(VolleyError refreshError) {
							listener.onError(new VolleyError(refreshError));
						}
					}, new Runnable() {
						@Override
						public void run() {
							getRequestInfo(requestId, listener);
						}
					})) {
						FileLogger.error("ServiceUpdateFetcherThread", "Received error while requesting status update.");
						if (error.networkResponse != null && error.networkResponse.data != null) {
							FileLogger.error("ServiceUpdateFetcherThread", "Error data : " + new String(error.networkResponse.data));
						}

						// Failures also stop the poller if the active request is gone or has
						// changed.
						String activeReqId = AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_ID", null);

						if (AppUtils.isNullOrEmpty(activeReqId)) {
							FileLogger.error("ServiceUpdateFetcherThread", "Didn't find the active request ID.");
							cancel();
							return;
						}

						if (!requestId.equalsIgnoreCase(activeReqId)) {
							FileLogger.error("ServiceUpdateFetcherThread", "Request Id didn't match with active request.");
							cancel();
							return;
						}

						// Check if request is 24 hours old, if yes remove
						// from update loop and clear the data.
						try {
							GsonBuilder builder = new GsonBuilder();
							builder.serializeSpecialFloatingPointValues();

							Gson gson = builder.create();

							// With no status ever stored, the creation timestamp in
							// ARS_ACTIVE_REQUEST_DATA is used. After DAY_IN_MILLIS (86,400,000
							// ms), every request, session and token key is deleted. With a stored
							// status, its created date is used instead, and the record is marked
							// COMPLETED and submitted. Any exception here, such as one from a
							// missing record, is only logged.
							if (AppUtils.isNullOrEmpty(AppPreferences.getInstance().getString("ARS_ACTIVE_STATUS_DATA", null))) {
								RoadsideAssistanceData data = gson.fromJson(AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_DATA", null),
										RoadsideAssistanceData.class);
								if ((System.currentTimeMillis() - data.getTimestamp()) >= DateUtils.DAY_IN_MILLIS) {
									FileLogger.debug("ServiceUpdateFetcherThread", "Service got created 24 hours before and hasn't received" +
											" single update yet. Deleting the service record.");

									// Delete data.
									AppPreferences.getInstance().remove("ARS_ACTIVE_STATUS_DATA");
									AppPreferences.getInstance().remove("ARS_ACTIVE_REQUEST_DATA");
									AppPreferences.getInstance().remove("ARS_ACTIVE_REQUEST_ID");

									AppPreferences.getInstance().remove("ARS_SESSION_VIN");
									AppPreferences.getInstance().remove("ARS_SESSION_ID");
									AppPreferences.getInstance().remove("ARS_TOKEN");
									AppPreferences.getInstance().remove("ARS_TOKEN_VALID_UNTIL");

									cancel();
									AppNavigator.getInstance().refreshFragment(ARSTrackingFragment.class);
								}
							} else {
								AllStateServiceStatusData data = gson.fromJson(AppPreferences.getInstance().getString("ARS_ACTIVE_STATUS_DATA", null),
										AllStateServiceStatusData.class);
								if ((System.currentTimeMillis() - data.getServiceStatus().getCreatedDate().getTime()) >= DateUtils.DAY_IN_MILLIS) {
									data.getServiceStatus().setStatus("COMPLETED");
									AppPreferences.getInstance().putString("ARS_ACTIVE_STATUS_DATA", gson.toJson(data));
									FileLogger.debug("ServiceUpdateFetcherThread", "Service got created 24 hours before. Marking status as completed.");
									CommunicationService.getInstance()
											.enqueue(new GenericSubmitCommTask(MobileMessageType.ROADSIDE_ASSISTANCE, data));
									cancel();
									AppNavigator.getInstance().refreshFragment(ARSTrackingFragment.class);
								}
							}
						} catch (Exception e) {
							FileLogger.error("ServiceUpdateFetcherThread", "Error while checking service time limit.", e);
						}

					}
				}
			};

			// When the loop ends because the user session lapsed, the final cancel unregisters the
			// thread.
			while (!cancelled && UserManager.hasValidSession()) {
				getRequestInfo(requestId, listener);
				try {
					// An interrupt only ends the current sleep early; the loop then continues.
					sleep(DateUtils.SECOND_IN_MILLIS * 30);
				} catch (Exception e) {
					FileLogger.error("ServiceUpdateFetcherThread", "Thread sleep interrupted.");
				}
			}
			cancel();
		}
	}

}
