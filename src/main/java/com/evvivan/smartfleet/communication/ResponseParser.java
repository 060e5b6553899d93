/*
 * Turns an HTTP status plus a response body into either a call to the task's parseResponse or a
 * thrown CommunicationException. There is one method per response style: raw auth replies,
 * equipment data replies with errorDetails, and fleet replies. For fleet replies, the task's
 * response type chooses between a legacy code-in-body format and a v3 data/error envelope. For the
 * envelope formats, the data value is unwrapped and the other top-level keys are merged into it,
 * so the task sees metadata alongside the payload.
 */
package com.evvivan.smartfleet.communication;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

/**
 * Handles parsing methods for all the types of responses.
 */
class ResponseParser {

    /**
     * Any status other than 200 fails with an empty message. On 200, the request path decides how
     * the body is handed to the task.
     */
    void parseRawResponse(CommunicationTask commTask, int responseCode, String responseString) throws CommunicationException {
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new CommunicationException(responseCode, "");
        } else {
            if (commTask.getPath().startsWith("forgot/password/usingEmail?productNames=")) {
                // The forgot-password reply body is not parsed, and the task receives null.
                commTask.parseResponse(null);
            } else if (commTask.getPath().equals("oauth2/login/googleSSO/listUsers")) {
                JsonElement responseElement = JsonParser.parseString(responseString);
                JsonObject responseObject;
                // The SSO user list may come back as a bare array or value, so anything that is
                // not an object is wrapped under a data key. The task then always receives an
                // object.
                if (responseElement.isJsonObject()) {
                    responseObject = responseElement.getAsJsonObject();
                } else {
                    responseObject = new JsonObject();
                    responseObject.add("data", responseElement);
                }

                commTask.parseResponse(responseObject);
            } else {
                // Every other auth path must return a JSON object, or getAsJsonObject throws.
                commTask.parseResponse(JsonParser.parseString(responseString).getAsJsonObject());
            }
        }
    }

    /**
     * Success needs status 200 or 201 and an errorDetails array that is absent, null or empty.
     * Anything else becomes an exception built from errorDetails.
     */
    void parseDataResponse(CommunicationTask commTask, int responseCode, JsonObject response) throws CommunicationException {
        if ((responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) &&
                (!response.has("errorDetails")
                        || response.get("errorDetails").isJsonNull()
                        || response.get("errorDetails").getAsJsonArray().isEmpty())) {
            if (response.has("data")) {
                JsonElement responseElement = response.get("data");
                JsonObject responseObject;
                // A data object is used directly and other values are wrapped under data. Sibling
                // keys other than data and error, compared ignoring case, are then copied in, and
                // a sibling with the same name replaces that field. For example,
                // {data:{id:1},total:5} becomes {id:1,total:5}.
                if (responseElement.isJsonObject()) {
                    responseObject = responseElement.getAsJsonObject();
                } else {
                    responseObject = new JsonObject();
                    responseObject.add("data", responseElement);
                }

                Set<Map.Entry<String, JsonElement>> metela = response.entrySet();
                for (Map.Entry<String, JsonElement> entry : metela) {
                    if (!entry.getKey().equalsIgnoreCase("data") &&
                            !entry.getKey().equalsIgnoreCase("error")) {
                        responseObject.add(entry.getKey(), entry.getValue());
                    }
                }

                commTask.parseResponse(responseObject);
            } else {
                // Without a data key, the whole response object is passed through unchanged.
                commTask.parseResponse(response);
            }
        } else {
            // On failure, a present and non-empty errorDetails array supplies the messages.
            // Otherwise only the HTTP code is reported.
            if (response.has("errorDetails") && !response.get("errorDetails").isJsonNull()) {
                JsonArray errorArray = response.get("errorDetails").getAsJsonArray();
                if (errorArray != null && !errorArray.isEmpty()) {
                    // The first error's description and code become the exception's message and
                    // internal code. Every entry, the first included, is also attached as a detail
                    // keyed by its code.
                    JsonObject error = errorArray.get(0).getAsJsonObject();
                    CommunicationException e = new CommunicationException(responseCode, error.get("description").getAsString(),
                            error.get("code").getAsString());
                    for (JsonElement errEle : errorArray) {
                        error = errEle.getAsJsonObject();
                        e.addDetail(error.get("code").getAsString(), errEle);
                    }

                    throw e;
                } else {
                    throw new CommunicationException(responseCode, ""); // Generic error
                }
            } else {
                throw new CommunicationException(responseCode, ""); // Generic Exception
            }
        }
    }

    /**
     * Task response types ordered before v3 use the legacy format, where the status lives in the
     * body's code field. v3 and later use the HTTP status plus a data/error envelope.
     */
    void parseV3Response(CommunicationTask commTask, int responseCode, JsonObject response) throws CommunicationException {
        if (commTask.getResponseType().ordinal() < NetworkUtils.ServiceType.v3.ordinal()) {
            // Handling for responses older than v3.
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new CommunicationException(responseCode, "");
            }

            // When the task names a key in its extra data, the response is first narrowed to that
            // nested object. Every later check reads the nested object.
            if (!com.evvivan.framework.util.StringUtils.isEmpty(commTask.getExtraData())) {
                response = response.get(commTask.getExtraData()).getAsJsonObject();
            }

            // On this path, a body code other than 200 fails even when HTTP returned 200.
            int errorCode = response.get("code").getAsInt();
            if (errorCode != HttpURLConnection.HTTP_OK) {
                String msg = null;
                if (response.has("message")
                        && !response.get("message").isJsonNull()) {
                    msg = response.get("message").getAsString();
                }

                // reason is used only when message is missing, null or empty.
                if (com.evvivan.framework.util.StringUtils.isEmpty(msg) &&
                        response.has("reason") &&
                        !response.get("reason").isJsonNull()) {
                    msg = response.get("reason").getAsString();
                }

                CommunicationException e = new CommunicationException(errorCode, msg);

                // Every body key except code, including message and reason, is attached as a
                // detail, so callers can read extra error fields.
                for (String key : response.keySet()) {
                    if (!"code".equals(key)) {
                        e.addDetail(key, response.get(key));
                    }
                }

                throw e;
            } else {
                commTask.parseResponse(response);
            }
        } else {
            // v3 success needs 200 or 201 and an error array that is absent, null or empty. Unlike
            // parseDataResponse, a successful reply without data is treated as an error.
            if ((responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) &&
                    (!response.has("error")
                            || response.get("error").isJsonNull()
                            || response.get("error").getAsJsonArray().isEmpty())) {
                if (response.has("data")) {
                    JsonElement responseElement = response.get("data");
                    JsonObject responseObject;
                    if (responseElement.isJsonObject()) {
                        responseObject = responseElement.getAsJsonObject();
                    } else {
                        responseObject = new JsonObject();
                        responseObject.add("data", responseElement);
                    }

                    Set<Map.Entry<String, JsonElement>> metela = response.entrySet();
                    for (Map.Entry<String, JsonElement> entry : metela) {
                        if (!entry.getKey().equalsIgnoreCase("data") &&
                                !entry.getKey().equalsIgnoreCase("error")) {
                            responseObject.add(entry.getKey(), entry.getValue());
                        }
                    }

                    commTask.parseResponse(responseObject);
                } else {
                    throw new CommunicationException(responseCode, "");
                }
            } else {
                if (response.has("error") && !response.get("error").isJsonNull()) {
                    JsonArray errorArray = response.get("error").getAsJsonArray();
                    if (errorArray != null && !errorArray.isEmpty()) {
                        // Only the first error's message and code are used. Unlike
                        // parseDataResponse, the other entries are not attached as details.
                        JsonObject error = errorArray.get(0).getAsJsonObject();
                        CommunicationException e = new CommunicationException(responseCode, error.get("message").getAsString(),
                                error.get("code").getAsString());

                        throw e;
                    } else {
                        throw new CommunicationException(responseCode, ""); // Generic error
                    }
                } else {
                    throw new CommunicationException(responseCode, ""); // Generic Exception
                }
            }
        }
    }

}
