/*
 * Builds a password-reset request for one email address against the auth service. The address goes
 * only into the query string, the payload is empty, and parseResponse reads nothing from the
 * response.
 */
package com.evvivan.smartfleet.communication.commTasks.auth;

import com.evvivan.framework.communication.PriorityRequest;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Requests a password reset for the given email
 */
public class ForgotPasswordCommTask extends PriorityRequest {
    private final String email;

    public ForgotPasswordCommTask(String email, com.evvivan.framework.communication.CommunicationHandler handler) {
        super(null, handler);

        this.email = email;
    }

    @Override
    public com.evvivan.framework.communication.NetworkUtils.ServiceType getResponseType() {
        return com.evvivan.framework.communication.NetworkUtils.ServiceType.v1;
    }

    @Override
    public String getBaseUrl() {
        return com.evvivan.framework.communication.CommunicationService.getInstance().getAuthUrl();
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        // The email goes into the query string URL-encoded, and the body is empty.
        try {
            // URLEncoder applies form encoding, so a '+' in the address becomes %2B and an '@'
            // becomes %40. Without it, a literal '+' would be read as a space once the query
            // string is decoded.
            return "forgot/password/usingEmail?productNames=EVVIVAN_FSM,FLEET&email=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            // Wrapping the exception unchecked keeps getPath free of a throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getPayload() {
        return "";
    }

    @Override
    public void parseResponse(JsonObject response) {
        // do nothing
    }
}
