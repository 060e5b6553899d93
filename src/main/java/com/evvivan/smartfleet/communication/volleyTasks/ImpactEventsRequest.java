/*
 * Fetches a user's impact events for a time window and posts driver feedback on single events,
 * both as authenticated Volley requests to the fleet web service. Listed events whose feedback is
 * not yet submitted are saved to the local database. A successful feedback post deletes the
 * matching stored events, so the two calls together keep storage limited to events still awaiting
 * feedback. Results and failures go back through the caller's VolleyCallback, and a successful
 * list fetch also records a timestamp preference for the impact-events endpoint.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.BaseApplication;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.ImpactEvent;
import database.DatabaseManager;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpactEventsRequest {

	private static final String TAG = "ImpactEventsRequest";
	/**
	 * Both URLs are built once, when the class loads, from the web-service base URL at that
	 * moment; each ends in "?" so the first query parameter is appended without a separator.
	 */
	private static final String IMPACT_EVENTS_LIST_URL = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/impact-events/list?";
	private static final String POST_FEEDBACK_URL = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/impact-events/feedback/?";

	/**
	 * Builds the list URL from the environment flag, the current user's id and the frmTime..toTime
	 * window, then queues a GET; the reply is parsed on a background thread before the callback
	 * runs.
	 */
	public void getImpactEvents(long frmTime, long toTime, final VolleyCallback callback) {
		FileLogger.debug(TAG, "getImpactEvents called frmTime " + frmTime);

		// Production sends isStaging=0 and any other environment isStaging=1, giving for example
		// "...list?isStaging=1&userId=u1&fromTime=100&toTime=200" once the next line appends the
		// rest.
		String url = AppUtils.isProdEnvironment() ? IMPACT_EVENTS_LIST_URL + "isStaging=" + 0
				: IMPACT_EVENTS_LIST_URL + "isStaging=" + 1;

		url += "&userId=" + UserManager.getCurrentUser().userId + "&fromTime=" + frmTime + "&toTime=" + toTime;
		final String finalUrl = url;
		AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, finalUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				FileLogger.debug(TAG, "Response Received : " + response);
				// A blank body counts as success with no events: the callback gets an empty list
				// and the fetch timestamp is still recorded.
				if (AppUtils.isBlankString(response)) {
					callback.onResponse(new ArrayList<ImpactEvent>());
					AppUtils.setTimestampPref(ApiEndpoint.IMPACT_EVENTS, UserManager.getUserName(null));
					return;
				}

				// Parsing and database writes run in an AsyncTask, off the thread the Volley
				// listener is called on; onPostExecute then hands the result back on the main
				// thread.
				new AsyncTask<Void, Void, ArrayList>() {
					@Override
					protected ArrayList doInBackground(final Void... unused) {
						try {
							JsonObject parser = JsonParser.parseString(response).getAsJsonObject();
							// Null is the failure signal to onPostExecute: a missing, null or
							// non-array "impactEvents" member, or any exception while parsing or
							// saving, ends up as a null result.
							if (parser == null || !parser.has("impactEvents") || parser.get("impactEvents").isJsonNull() || !parser.get("impactEvents").isJsonArray()) {
								FileLogger.error(TAG, "ImpactEvents not present in response");
								return null;
							}

							Type impactEventsListType = new TypeToken<ArrayList<ImpactEvent>>() {
							}.getType();
							ArrayList<ImpactEvent> impactEvents =
									new Gson().fromJson(parser.get("impactEvents").getAsJsonArray(), impactEventsListType);
							// Events that already have feedback submitted are not stored, but they
							// stay in the returned list.
							for (ImpactEvent iv : impactEvents) {
								if (iv.isFeedbackSubmitted()) {
									continue;
								}
								DatabaseManager.getInstance().save(iv);
							}

							return impactEvents;
						} catch (Exception e) {
							FileLogger.error(TAG, "Json seems to be incomplete.");
						}
						return null;
					}

					@Override
					protected void onPostExecute(final ArrayList arrayList) {
						// The timestamp is recorded only for a parsed result, so a failed parse
						// leaves the previous fetch time in place.
						if (arrayList == null) {
							callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
						} else {
							callback.onResponse(arrayList);
							AppUtils.setTimestampPref(ApiEndpoint.IMPACT_EVENTS, UserManager.getUserName(null));
						}
					}
				}.execute();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				FileLogger.error(TAG, "Error in response.", error);
				callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
				AnalyticsUtils.getInstance().logError(finalUrl, error);
			}
		});
		// 30-second timeout with one retry; with the default backoff multiplier of 1, the retry's
		// timeout grows to 60 seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppUtils.getRequestQueue().add(request);
	}

	/**
	 * Posts the crash flag and comment for one event as a JSON body, stamped with the current
	 * driver id and the device's current time in milliseconds; the reply lists the events the
	 * server recorded feedback for.
	 */
	public void postImpactFeedback(String eventId, int crash, String string, final VolleyCallback callback) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("eventId", eventId);
			jsonObject.put("isCrash", crash);
			jsonObject.put("driverId", UserManager.getCurrentUser().userId);
			jsonObject.put("feedbackTime", System.currentTimeMillis());
			jsonObject.put("comments", string);
		} catch (JSONException e) {
			FileLogger.error(TAG, "Exception", e);
		}

		String url = AppUtils.isProdEnvironment() ? POST_FEEDBACK_URL + "isStaging=" + 0
				: POST_FEEDBACK_URL + "isStaging=" + 1;

		final String finalUrl = url;

		FileLogger.debug(TAG, "post impact feedback request payload " + jsonObject);
		AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				FileLogger.debug(TAG, "Response" + response);

				// Only a zero-length body is rejected here; any other body that is not an object
				// holding a "feedback" array throws below and is reported as an invalid response.
				if (response.isEmpty()) {
					callback.onError(new VolleyError("Received empty response."));
					return;
				}

				try {
					JsonObject parser = JsonParser.parseString(response).getAsJsonObject();

					Type listTypeToken = new TypeToken<ArrayList<FeedbackEntry>>() {
					}.getType();
					List<FeedbackEntry> feedbackEntries = new Gson().fromJson(parser.get("feedback").getAsJsonArray(), listTypeToken);

					// Drop the stored impact events that now have feedback.
					for (FeedbackEntry feedbackEntry : feedbackEntries) {
						// sqlEscapeString wraps the id in single quotes and doubles any quote
						// inside it, so the id is compared as a string literal in the where
						// clause.
						DatabaseManager.getInstance().delete(ImpactEvent.class,
								"EVENT_ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(feedbackEntry.eventId)));
					}

					callback.onResponse(feedbackEntries);
				} catch (Exception e) {
					FileLogger.error(TAG, "Error parsing response", e);
					callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				FileLogger.error(TAG, "Error while posting feedback ", error);
				// Unlike the list fetch, this passes the original Volley error through instead of
				// replacing it with the generic message.
				callback.onError(error);
				AnalyticsUtils.getInstance().logError(finalUrl, error);
			}
		}) {
			@Override
			public byte[] getBody() {
				// The request body is the JSON text built above.
				return jsonObject.toString().getBytes();
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppUtils.getRequestQueue().add(request);

	}

	/**
	 * Gson target for one entry of the "feedback" array; only eventId is read, to select the
	 * stored events to delete.
	 */
	private class FeedbackEntry {
		@SerializedName("eventId")
		String eventId;
		@SerializedName("feedbackId")
		int feedbackId;
	}
}
