/*
 * Computes one time window that covers every trip and posts it with the current user's id. On
 * reply, each trip is ranked in place against the returned FMF violations, and the same list goes
 * to the callback. Every failure, whether from the network or from parsing, reaches onError as the
 * same generic message, and the original error is dropped.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.BaseApplication;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.Trip;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * First Move Forward: asks for the FMF violations over the trips' time span and ranks every trip,
 * 1 when a violation of its vehicle falls inside the trip, else 0. onResponse gets the same list.
 */
public class FirstMoveForwardRequest {

    public void fetchTripViolations(final List trips, final VolleyCallback callback) {
        // Starting from the extremes makes the window run from the earliest start to the latest
        // end: trips 100–200 and 150–400 give from 100 and to 400. An empty list sends from
        // Long.MAX_VALUE and to 0.
        long from = Long.MAX_VALUE;
        long to = 0;
        for (Object o : trips) {
            from = Math.min(from, ((Trip) o).tripStartTime);
            to = Math.max(to, ((Trip) o).tripEndTime);
        }
        final JsonObject body = new JsonObject();
        body.addProperty("from", from);
        body.addProperty("to", to);
        body.addProperty("userId", UserManager.getCurrentUser().userId);
        String url = CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/events"
                + (AppUtils.isProdEnvironment() ? "?isStaging=0" : "?isStaging=1");
        AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JsonArray violations = JsonParser.parseString(response).getAsJsonObject().getAsJsonObject("data")
                            .getAsJsonObject("violations").getAsJsonArray("FMFViolations");
                    for (Object o : trips) {
                        Trip trip = (Trip) o;
                        int rank = 0;
                        for (JsonElement e : violations) {
                            JsonObject v = e.getAsJsonObject();
                            // A violation without violationTime gets -1, which lies before any
                            // trip starting at 0 or later, so it cannot rank such a trip.
                            long time = v.has("violationTime") ? v.get("violationTime").getAsLong() : -1;
                            // Both the vehicle and the time must match, and the bounds are
                            // inclusive: for a V1 trip from 100 to 200, a V1 violation at 200
                            // gives rank 1, while one at 201, or one from another vehicle, leaves
                            // 0.
                            if (v.has("vehicleId") && v.get("vehicleId").getAsString().equals(trip.vehicleId)
                                    && time >= trip.tripStartTime && time <= trip.tripEndTime) {
                                rank = 1;
                                break;
                            }
                        }
                        trip.setRank(rank);
                    }
                    callback.onResponse(trips);
                } catch (RuntimeException e) {
                    // A missing data, violations or FMFViolations object throws here; trips ranked
                    // before the failure keep their new rank even though onError is called.
                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
            }
        }) {
            @Override
            public byte[] getBody() {
                return body.toString().getBytes(StandardCharsets.UTF_8);
            }
        };
        // 30 second timeout with one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppUtils.getRequestQueue().add(request);
    }
}
