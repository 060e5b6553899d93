/*
 * Exchanges a refresh token for new login data from the auth service. The user name and both
 * tokens go into the query string, and there is no payload. The response is stored through the
 * same UserManager.saveLoginResponse used by a normal login.
 */
package com.evvivan.smartfleet.communication.commTasks.auth;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.smartfleet.auth.UserManager;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RefreshTokenCommTask extends CommunicationTask {
    private final String accessToken;
    private final String refreshToken;
    private final String userName;

    public RefreshTokenCommTask(String userName, String accessToken, String refreshToken) {
        // Only one argument goes to the superclass constructor; unlike the other tasks here, this
        // one is given no handler.
        super(null);
        this.userName = userName;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Override
    public com.evvivan.framework.communication.NetworkUtils.ServiceType getResponseType() {
        return com.evvivan.framework.communication.NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl() {
        return com.evvivan.framework.communication.CommunicationService.getInstance().getAuthUrl();
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        String path = "oauth2/oauthtoken/refresh?fromMobile=true&jwtRequired=1&clientId=" + com.evvivan.smartfleet.auth.UserManager.getApiKey();
        path += "&userName=" + encode(userName);
        path += "&refresh_token=" + encode(refreshToken);
        path += "&access_token=" + encode(accessToken);

        return path;
    }

    private static String encode(String value) {
        try {
            // A null value returns null, and string concatenation in getPath turns that into the
            // literal text "null".
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject response) throws CommunicationException {
        UserManager.saveLoginResponse(response);
    }
}
