/*
 * Sends a feedback message to the fleet web service. The constructor keeps the topic and comment,
 * and the overridden getters supply the service version, base URL, path and a form-encoded
 * payload. The path is built from the service type's enum name, so v1 gives "v1/feedback.json".
 * parseResponse stores the reply's "message" string in feedbackMsg.
 */
package com.evvivan.smartfleet.communication.commTasks;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContactUsCommTask extends SendDataRequest {

    private final String topic;
    private final String comment;
    private String feedbackMsg;

    public ContactUsCommTask(String topic, String comment) {
        super(null);
        this.topic = topic;
        this.comment = comment;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v1;
    }

    @Override
    public String getExtraData() {
        return "resultFeed";
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/feedback.json";
    }

    @Override
    public String getPayload() {
        StringBuilder payload = new StringBuilder();

        try {
            payload.append("ccEmail").append("=").append(URLEncoder.encode("feedback@support.example", "UTF-8"));

            // Blank fields are left out rather than sent empty, so a topic "Billing" with a blank
            // comment gives the ccEmail pair followed by "&topic=Billing"; each value sent is
            // URL-encoded as UTF-8.
            if (!AppUtils.isBlankString(topic)) {
                payload.append("&")
                        .append("topic").append("=").append(URLEncoder.encode(topic, "UTF-8"));
            }
            if (!AppUtils.isBlankString(comment)) {
                payload.append("&")
                        .append("comment").append("=").append(URLEncoder.encode(comment, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice;
            // if it were, the pairs built so far would still be returned.
            FileLogger.error("ContactUsCommTask", "Contact Request Exception ", e);
        }

        return payload.toString();
    }

    @Override
    public void parseResponse(JsonObject data) {
        feedbackMsg = data.get("message").getAsString();
    }

    @Override
    public String getTag() {
        return "COMM_TAG_CONTACT_US";
    }
}
