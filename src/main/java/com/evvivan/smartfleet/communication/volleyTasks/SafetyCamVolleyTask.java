/*
 * Wraps the fleet web service calls for the dash camera feature: emailing a desktop app link,
 * looking up a vehicle name, submitting an upsell request and reporting download status. The first
 * three build an AuthJsonRequest and decode the string reply in an inner handleResponse. Only
 * sendUpsellRequest also drives the UI through AppNavigator, showing progress and alerts itself.
 * sendDownloadStatus uses a JsonObjectRequest with its own headers and only logs the outcome.
 * Requests go on the shared Utils queue, and each method returns without waiting for the reply.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import app.AppNavigator;
import app.BaseApplication;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyCamVolleyTask {
    /**
     * Selects the upsellType value sent with an upsell request and which success alert is shown.
     */
    public enum UpsellType {
        BUY_SAFETYCAM,
        AI_PREMIUM
    }

    /**
     * Reports success as onResponse with the raw reply text. Every other outcome, including a
     * blank reply or a different message, reaches onError with the generic unexpected-error text.
     */
    public void emailDesktopAppLink(String coachingId, String recipientEmailId, VolleyCallback callback) {
        // The email address is encoded; the user id is appended as it is.
        final String url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "dashcam/afm/desktop-app-link?userId=" + coachingId + "&emailAddress=" + Uri.encode(recipientEmailId);
        FileLogger.debug("SafetyCamVolleyTask", "url is :" + url);

        AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String)response);
            }

            public void handleResponse(final String response) {
                FileLogger.debug("SafetyCamVolleyTask", "Response Received : " + response);
                try {
                    // A blank reply is treated as an error, not as an empty success.
                    if (Utils.isBlankString(response)) {
                        callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                        return;
                    }
                    // A body that is not a JSON object throws in getAsJsonObject and is reported
                    // by the catch.
                    JsonObject responseJsonObject = JsonParser.parseString(response).getAsJsonObject();
                    // A missing or non-array "response" field is logged as incomplete JSON and
                    // treated as an error.
                    if (responseJsonObject != null && responseJsonObject.has("response") && !responseJsonObject.get("response").isJsonNull() && responseJsonObject.get("response").isJsonArray()) {
                        JsonArray message = responseJsonObject.getAsJsonArray("response");
                        if (message != null && !message.isJsonNull() && message.size() > 0) {
                            JsonObject responseObject = message.get(0).getAsJsonObject();
                            // If the first element has no "message", get returns null, so
                            // getAsString throws and the catch reports the error with that
                            // exception as its cause.
                            String responseMessage = responseObject.get("message").getAsString();
                            FileLogger.debug("SafetyCamVolleyTask", "responseMessage :" + responseMessage);
                            // Unlike EmailVideoLinkTask, a message other than the success text is
                            // an error here, not a false result.
                            if ("Email sent successfully".equalsIgnoreCase(responseMessage)) {
                                callback.onResponse(response);
                            } else {
                                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            }
                        } else {
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                        }
                    } else {
                        FileLogger.error("SafetyCamVolleyTask", "Json seems to be incomplete.");
                        callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                    }
                } catch (Exception e) {
                    FileLogger.error("SafetyCamVolleyTask", "Error parsing response", e);
                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg), e));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.error("SafetyCamVolleyTask", "Error in response.", error);
                // The caller gets a new generic error; the Volley error is only logged and sent to
                // analytics.
                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                AnalyticsUtils.getInstance().logNetworkError(url, error);
            }
        });

        // Same policy as the other tasks: 30000 ms, then one retry at 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1f));
        Utils.getRequestQueue().add(request);
    }

    /**
     * Resolves the vehicle name for a camera serial number, which is appended without encoding.
     * The reply's "meta" array must be non-empty, and its first element must carry a string
     * "vehicleName", which becomes the onResponse value as a String.
     */
    public void fetchVehicleName(String serialNum, VolleyCallback callback) {
        final String url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "dashcam/requested-videos/vehicle-info/?serialNum=" + serialNum;
        AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String)response);
            }

            public void handleResponse(String response) {
                FileLogger.debug("SafetyCamVolleyTask", "Response Received : " + response);
                try {
                    if (Utils.isBlankString(response)) {

                        callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                        return;
                    }
                    JsonObject responseJsonObject = JsonParser.parseString(response).getAsJsonObject();
                    // Anything other than a "meta" array is logged as incomplete and ends in
                    // onError; an empty array also ends in onError.
                    if (responseJsonObject != null && responseJsonObject.has("meta") && !responseJsonObject.get("meta").isJsonNull() && responseJsonObject.get("meta").isJsonArray()) {
                        JsonArray message = responseJsonObject.getAsJsonArray("meta");
                        if (message != null && !message.isJsonNull() && message.size() > 0) {
                            JsonObject responseObject = message.get(0).getAsJsonObject();
                            // A missing vehicleName, or a JSON null there, throws here and is
                            // reported by the catch with the exception as its cause.
                            String vehicleName = responseObject.get("vehicleName").getAsString();
                            callback.onResponse(vehicleName);

                        } else {
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                        }
                    } else {
                        FileLogger.error("SafetyCamVolleyTask", "Json seems to be incomplete.");
                        callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                    }
                } catch (Exception e) {
                    FileLogger.error("SafetyCamVolleyTask", "Error parsing response", e);
                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg), e));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.error("SafetyCamVolleyTask", "Error in response.", error);
                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                AnalyticsUtils.getInstance().logNetworkError(url, error);

            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1f));
        Utils.getRequestQueue().add(request);
    }

    /**
     * Submits an upsell request and shows its progress and result to the user through
     * AppNavigator. callback may be null. Once the request is queued, each outcome calls at most
     * one callback method, and failures found while decoding the reply pass null to onError.
     */
    public void sendUpsellRequest(final String emailId, final String phoneNumber, int sizeBucket, UpsellType upsellType, final VolleyCallback callback) {
        // With no network an alert is shown and the method returns before the progress indicator
        // appears; the callback is not called.
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.no_network_msg);
            return;
        } else {
            // This progress indicator stays up until one of the two listeners hides it.
            AppNavigator.getInstance().showProgress(R.string.safetycam_upsell_sending);
        }

        final JSONObject json = new JSONObject();
        try {
            json.put("customerId", UserManager.getCustomerId(""));

            json.put("emailId", emailId);
            json.put("phoneNumber", phoneNumber);
            json.put("userId", UserManager.getCurrentUser().userId);
            json.put("source", Utils.getRequestSource());
            // For BUY_SAFETYCAM, a sizeBucket of -1 leaves out both sizeBucket and upsellType; for
            // example, sizeBucket 2 adds "sizeBucket": 2 and "upsellType": "safetycam". AI_PREMIUM
            // ignores sizeBucket, and a null type adds neither field.
            if (upsellType == UpsellType.BUY_SAFETYCAM) {

                if (sizeBucket != -1) {
                    json.put("sizeBucket", sizeBucket);
                    json.put("upsellType", "safetycam");
                }
            } else if (upsellType == UpsellType.AI_PREMIUM) {
                json.put("upsellType", "cloud-ai-premium");
            }
            String url;
            boolean isSandboxEnvironment = Utils.isProdEnvironment() ? false : true;
            // url is assigned once, so it stays effectively final for the error listener, which
            // logs it to analytics.
            url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "dashcam/upsell-request/?isStaging=" + (isSandboxEnvironment ? 1 : 0);
            AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((String)response);
                }

                private void handleResponse(final String response) {
                    FileLogger.debug("SafetyCamVolleyTask", "upsell Response Received : " + response);
                    // Progress is hidden before any branch runs, so every reply path, including
                    // the parse-failure catch, leaves the indicator down.
                    AppNavigator.getInstance().hideProgress();
                    try {
                        if (Utils.isBlankString(response)) {
                            AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
                            if (callback != null) {
                                callback.onError(null);
                            }
                            return;
                        }
                        JsonObject responseJsonObject = JsonParser.parseString(response).getAsJsonObject();
                        // The reply must hold a non-empty "upsellRequest" array whose first
                        // element has a non-null "requestId". Any other shape shows the generic
                        // error alert and calls onError(null).
                        if (responseJsonObject != null && responseJsonObject.has("upsellRequest") && !responseJsonObject.get("upsellRequest").isJsonNull() && responseJsonObject.get("upsellRequest").isJsonArray()) {
                            JsonArray message = responseJsonObject.get("upsellRequest").getAsJsonArray();
                            // An empty array gets the same error alert and null error as a missing
                            // one, then returns early.
                            if (message == null || message.isJsonNull() || message.size() == 0) {
                                AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
                                if (callback != null) {
                                    callback.onError(null);
                                }
                                return;
                            }

                            JsonObject responseObject = message.get(0).getAsJsonObject();
                            if (responseObject != null && responseObject.has("requestId") && !responseObject.get("requestId").isJsonNull()) {

                                // The success alert text depends on the upsell type; the callback
                                // then gets the raw reply text.
                                if (upsellType == UpsellType.BUY_SAFETYCAM) {
                                    AppNavigator.getInstance().showIconAlert(R.drawable.install_obd_tick, R.string.safetycam_upsell_success_title, R.string.safetycam_upsell_success_msg);
                                } else if (upsellType == UpsellType.AI_PREMIUM) {
                                    AppNavigator.getInstance().showIconAlert(R.drawable.install_obd_tick, R.string.safetycam_upsell_success_title, R.string.safetycam_premium_upsell_success_msg);
                                }

                                if (callback != null) {
                                    callback.onResponse(response);
                                }
                            } else {
                                AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
                                if (callback != null) {
                                    callback.onError(null);
                                }
                            }
                        } else {
                            AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
                            if (callback != null) {
                                callback.onError(null);
                            }
                        }
                    } catch (Exception e) {
                        FileLogger.error("SafetyCamVolleyTask", "upsell Error parsing response", e);
                        AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }

                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures, unlike decoding failures, pass the original VolleyError
                    // to the callback.
                    FileLogger.error("SafetyCamVolleyTask", "upsell Error in response.", error);
                    AppNavigator.getInstance().hideProgress();
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
                    if (callback != null) {
                        callback.onError(error);
                    }
                    AnalyticsUtils.getInstance().logNetworkError(url, error);

                }
            }) {
                @Override
                public byte[] getBody() {
                    return json.toString().getBytes();
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1f));
            Utils.getRequestQueue().add(request);
        } catch (JSONException e) {
            // Raised only while building the payload; the request is not queued and the callback
            // is not called.
            FileLogger.error("SafetyCamVolleyTask", "Exception", e);
        }
    }

    /**
     * Posts a caller-built JSON report of a video download and only logs the result.
     * JsonObjectRequest parses the reply into a JSONObject, which is just logged.
     */
    public void sendDownloadStatus(JSONObject jsonObject) {

        // isStaging is 0 in production and 1 elsewhere.
        boolean isSandboxEnvironment = Utils.isProdEnvironment() ? false : true;
        String url;
        final String SAFETYCAM_REPORT_URL = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "dashcam/requested-videos/report/";
        url = SAFETYCAM_REPORT_URL + "?isStaging=" + (isSandboxEnvironment ? 1 : 0);
        // jsonObject goes to the request unchanged as its body, so the caller builds the whole
        // report.
        JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject)response);
            }

            public void handleResponse(JSONObject response) {
                FileLogger.debug("SafetyCamVolleyTask", "SafetyCam download status sent successfully.");
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.debug("SafetyCamVolleyTask", "Error while sending SafetyCam download status.", error);
                // Analytics receives the base report URL, without the isStaging query.
                AnalyticsUtils.getInstance().logNetworkError(SAFETYCAM_REPORT_URL, error);
            }
        }) {

            //pass the header parameters

            @Override
            public Map getHeaders() {

                // JsonObjectRequest has none of the AuthJsonRequest headers, so this map supplies
                // Accept and Authorization itself, along with Content-Type.
                Map headers = new HashMap();

                headers.put("Content-Type", "application/json");

                headers.put("Accept", "application/json");

                headers.put("Authorization", Utils.getAuthorizationHeader());

                return headers;

            }

        };
        // Queued without a custom retry policy, so this request uses Volley's default policy
        // rather than the 30-second one used elsewhere.
        Utils.getRequestQueue().add(mRequest);
    }
}
