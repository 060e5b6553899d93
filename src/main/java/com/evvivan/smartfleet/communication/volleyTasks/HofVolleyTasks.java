/*
 * Builds authenticated requests against the hall-of-fame path of the current fleet service URL and
 * queues them. One is a GET that turns the reply into HofUser objects; the other is a POST whose
 * JSON body carries the contact details. Both use a 30 second timeout with one retry, and every
 * failure reaches the caller as the same generic unexpected-error message, with the server's own
 * error discarded.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.BaseApplication;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.halloffame.HofUser;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Hall of Fame requests: the list of featured users and a contact request about one of them.
 * Every outcome reaches the caller through VolleyCallback.
 */
public class HofVolleyTasks {

    private static final String TAG = "HofVolleyTasks";

    private static String baseUrl() {
        // Read on each call, so a change of the fleet URL applies to the next request.
        return CommunicationService.getInstance().getFleetWsUrl() + "hall-of-fame/";
    }

    /** onResponse gets an ArrayList of HofUser ("users" array of the response). */
    public void fetchUsers(String userToken, final VolleyCallback callback) {
        AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, baseUrl() + "users",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JsonElement root = JsonParser.parseString(response);
                            // Accepts either an object holding a users array or a bare array as
                            // the root.
                            JsonElement users = root.isJsonObject() ? root.getAsJsonObject().get("users") : root;
                            // A missing or JSON-null users entry gives an empty list instead of an
                            // error; a users value that is not an array makes Gson throw, and the
                            // catch below turns that into onError.
                            ArrayList<HofUser> list = users == null || users.isJsonNull() ? new ArrayList<HofUser>()
                                    : new Gson().<ArrayList<HofUser>>fromJson(users, new TypeToken<ArrayList<HofUser>>() {
                                    }.getType());
                            callback.onResponse(list);
                        } catch (RuntimeException e) {
                            // Only the parse message is logged; the caller sees the generic text.
                            FileLogger.error(TAG, "fetchUsers: " + e.getMessage());
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppUtils.getRequestQueue().add(request);
    }

    /** Sends a contact request about the Hall of Fame user hofUserId from the logged-in user requesterId. */
    public void sendUserDetails(String hofUserId, String requesterId, String comments, String email, String phone,
            final VolleyCallback callback) {
        // The body is built once before queuing, so getBody sends these same values each time the
        // request is sent, including on a retry.
        final JsonObject body = new JsonObject();
        body.addProperty("hofUserId", hofUserId);
        body.addProperty("userId", requesterId);
        body.addProperty("comments", comments);
        body.addProperty("emailAddress", email);
        body.addProperty("phoneNumber", phone);
        AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, baseUrl() + "contact",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw reply text is passed on unparsed; the caller decides what it
                        // means.
                        callback.onResponse(response);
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
        // 30 second timeout with one retry, as for fetchUsers.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppUtils.getRequestQueue().add(request);
    }
}
