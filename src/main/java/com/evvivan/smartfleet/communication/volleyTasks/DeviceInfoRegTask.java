/*
 * Registers the device and its push token with the fleet web service in one fire-and-forget POST.
 * sendDeviceInfo builds a JSON payload from its arguments and the current user, wraps it in an
 * AuthJsonRequest subclass that adds user and forwarding headers, and queues it. A successful
 * reply is only logged, and network errors go to the file log and analytics through
 * reportSessionError. No result reaches the caller.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoRegTask {
    /**
     * Shared error path for the request: writes the failure to the file log and reports the URL
     * and error to analytics.
     */
    private static void reportSessionError(String url, VolleyError error) {
        FileLogger.error("DeviceInfoRegUtils", "Error while creating session", error);
        AnalyticsUtils.getInstance().logNetworkError(url, error);
    }

    public void sendDeviceInfo(String user, final String version, final String appVersion, final String phoneNo, final String deviceName,
                               final String pushToken, final String operator) {
        try {
            final JSONObject json = new JSONObject();
            json.put("userId", UserManager.getCurrentUser().userId);
            json.put("userName", user);
            json.put("osVersion", version);
            json.put("appVersion", appVersion);
            json.put("phoneNumber", phoneNo);
            json.put("deviceModel", deviceName);
            json.put("pushNotificationId", pushToken);
            json.put("carrier", operator);
            // Sent as the string "3", not as a number.
            json.put("notificationTypeId", String.valueOf(3));

            json.put("customerId", UserManager.getCustomerId(""));

            // Controls the isStaging query flag: 0 in production, 1 elsewhere.
            boolean isSandboxEnvironment = Utils.isProdEnvironment() ? false : true;

            // url gets exactly one assignment on each branch, which keeps it effectively final so
            // the error lambda below can capture it.
            String url;
            if (Utils.isProdEnvironment()) {
                url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/notification-token/?isStaging=" + (isSandboxEnvironment ? 1 : 0);
            } else {
                url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/notification-token/?isStaging=" + (isSandboxEnvironment ? 1 : 0);
            }

            FileLogger.debug("DeviceInfoRegUtils", "request json: " + json);

            AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((String)response);
                }

                private void handleResponse(String response) {
                    FileLogger.debug("DeviceInfoRegUtils", "session request " + response);
                }
            }, error -> reportSessionError(url, error)) {

                @Override
                public byte[] getBody() {
                    // Serialized whenever Volley asks for the body, from the same final json
                    // object built above.
                    return json.toString().getBytes();
                }

                @Override
                public Map getHeaders() {
                    // Starts from the Accept and Authorization headers of AuthJsonRequest and adds
                    // the user token and the Forward-URL target.
                    Map headers = super.getHeaders();
                    headers.put("User-Auth", UserManager.getUserAuthToken());
                    headers.put("Forward-URL", CommunicationService.getInstance().getFleetWsUrl() + "v1/device/info.json");
                    return headers;
                }
            };

            Utils.getRequestQueue().add(request);
        } catch (JSONException e) {
            // Only payload construction can raise JSONException here; nothing is queued in that
            // case and the failure is logged at debug level.
            FileLogger.debug("DeviceInfoRegUtils", "Error while creating the payload.", e);
        }
    }

}
