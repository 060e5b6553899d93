/*
 * Asks the fleet web service to email a coaching video link and reports the outcome to a
 * VolleyCallback as a Boolean. sendVideoLinkEmail serializes its arguments to JSON once, posts
 * them with an AuthJsonRequest, and decodes the reply in the listener's handleResponse. Transport
 * failures become a generic localized error.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import app.BaseApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailVideoLinkTask {
    public EmailVideoLinkTask() {}

    public void sendVideoLinkEmail(String name, String type, String recipientEmailId, String coachingId, String contactUserName, String videoLink, VolleyCallback callback) {
        // Final so the getBody override can read it; it is assigned once inside the try.
        final String dataString;
        JSONObject json = new JSONObject();
        try {

            json.put("coachingName", name);
            json.put("coachingType", type);
            json.put("emailId", recipientEmailId);
            json.put("userId", coachingId);
            json.put("username", contactUserName);
            json.put("videoLink", videoLink);

            // Serialized once here; getBody returns these same bytes on every attempt, including
            // the retry.
            dataString = json.toString();
            FileLogger.error("DDVolleyTasks", "emailVideoLink : Request " + ":" + dataString);

            boolean isSandboxEnvironment = Utils.isProdEnvironment() ? false : true;
            final String url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/coach/email-link?isStaging=" + (isSandboxEnvironment ? 1 : 0);
            FileLogger.debug("DDVolleyTasks", "url is :" + url);

            AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((String)response);
                }

                public void handleResponse(String response) {

                    FileLogger.debug("emailVideoLink", "Response Received : " + response);
                    try {
                        // A blank reply counts as a plain failure (false), not as an error.
                        if (Utils.isBlankString(response)) {

                            callback.onResponse(false);
                            return;
                        }
                        JsonObject responseJsonObject = JsonParser.parseString(response).getAsJsonObject();

                        // The reply must hold a "response" array, and any other shape is treated
                        // as malformed and goes to onError. A well-formed reply that lacks the
                        // success text gives false.
                        if (responseJsonObject != null && responseJsonObject.has("response") && !responseJsonObject.get("response").isJsonNull() && responseJsonObject.get("response").isJsonArray()) {
                            JsonArray message = responseJsonObject.get("response").getAsJsonArray();
                            if (!message.isJsonNull() && message.size() > 0) {
                                JsonObject resposeObject = message.get(0).getAsJsonObject();
                                if (!resposeObject.isJsonNull() && resposeObject.has("message")) {
                                    String responseString = resposeObject.get("message").getAsString();

                                    // Success is decided only by the first element's "message",
                                    // compared ignoring case. For example, "EMAIL SENT
                                    // SUCCESSFULLY" yields true, and any other message yields
                                    // false.
                                    if ("Email sent successfully".equalsIgnoreCase(responseString)) {
                                        callback.onResponse(true);
                                    } else {
                                        callback.onResponse(false);
                                    }

                                } else {
                                    callback.onResponse(false);
                                }
                            } else {
                                callback.onResponse(false);
                            }
                        } else {
                            FileLogger.error("emailVideoLink", "Json seems to be incomplete.");
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                        }
                    } catch (Exception e) {
                        // Covers parse failures such as a non-JSON body or a first element that is
                        // not an object; the exception is kept as the cause.
                        FileLogger.error("emailVideoLink", "Error parsing response", e);
                        callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg), e));
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    FileLogger.error("emailVideoLink", "Error in response.", error);
                    // The callback gets a new generic error, not the Volley error; the original is
                    // only logged and sent to analytics.
                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                    AnalyticsUtils.getInstance().logNetworkError(url, error);

                }
            }) {
                @Override
                public byte[] getBody() {
                    return dataString.getBytes();
                }
            };

            // 30000 ms initial timeout, one retry, backoff multiplier 1: the retry's timeout grows
            // to 30000 + 30000 × 1 = 60000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1f));
            Utils.getRequestQueue().add(request);
        } catch (JSONException e) {
            // Only payload construction throws this; no request is queued and the callback is not
            // invoked.
            FileLogger.error("DDVolleyTasks", "Error", e);
        }
    }
}
