/*
 * Looks up a tracked device by serial number and customer id on the fleet web service and hands
 * the first result to a VolleyCallback. validateDevice checks connectivity, builds a GET URL,
 * queues an AuthJsonRequest and routes the raw reply text to parseValidationResponse. Every
 * failure path, from a missing network to an unparseable reply, ends in callback.onError.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import app.BaseApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DeviceValidationTask {
    /**
     * Blank text gives onResponse(null). Otherwise the body must be an object with a non-empty
     * "results" array, and its first element (a Gson JsonElement) is passed on. A missing key, an
     * empty array or a non-object body throws and becomes onError with "Invalid Response, " plus
     * the exception message.
     */
    private static void parseValidationResponse(VolleyCallback callback,String response) {
        FileLogger.debug("DeviceValidationTask", "response" + response);
        try {
            if (Utils.isBlankString(response)) {
                callback.onResponse(null);
                return;
            }
            JsonObject responseJsonObject = JsonParser.parseString(response).getAsJsonObject();

            JsonArray results = responseJsonObject.get("results").getAsJsonArray();

            callback.onResponse(results.get(0));

        } catch (Exception e) {
            FileLogger.error("DeviceValidationTask", "Error parsing response", e);
            callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
        }
    }

    public void validateDevice(String serialNumber, String customerId, VolleyCallback callback) {
        // Without a network the callback fails at once with the localized no-network text, and no
        // request is queued.
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            return;

        }
        boolean isSandboxEnvironment = Utils.isProdEnvironment() ? false : true;
        String url;
        if (Utils.isProdEnvironment()) {
            url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/trackee/device?isStaging=" + (isSandboxEnvironment ? 1 : 0);
        } else {
            url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/trackee/device?isStaging=" + (isSandboxEnvironment ? 1 : 0);
        }

        // Values are appended without encoding. For example, serial "ABC123" and customer "42"
        // outside production give ...device?isStaging=1&serialNum=ABC123&customerId=42.
        url = url + "&serialNum=" + serialNumber;
        url = url + "&customerId=" + customerId;
        // A final copy lets the anonymous error listener capture the fully built URL.
        final String requestUrl = url;

        try {
            AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, requestUrl, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    parseValidationResponse(callback,(String)response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onError(error);
                    AnalyticsUtils.getInstance().logNetworkError(requestUrl, error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // The GET carries an empty body, and the content type below replaces the JSON
                    // type inherited from AuthJsonRequest.
                    return "".getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            Utils.getRequestQueue().add(request);
        } catch (Exception e) {
            FileLogger.error("DeviceValidationTask", "Exception while validating device", e);
            callback.onError(new VolleyError(e.getMessage()));
        }
    }
}
