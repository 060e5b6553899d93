/*
 * Fetches the account's custom logo from the v3 server and stores it through UserManager as a
 * Base64 string, then refreshes the current screen if one is showing.
 */
package com.evvivan.smartfleet.communication.commTasks.auth;

import android.util.Base64;

import app.AppNavigator;

import com.evvivan.framework.communication.EvvivanHttpRequest;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.auth.UserManager;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

public class CustomCssLogoCommTask extends EvvivanHttpRequest {

    public CustomCssLogoCommTask(CommunicationHandler handler) {
        super(null, handler);
    }

    @Override
    public com.evvivan.framework.communication.NetworkUtils.ServiceType getServiceType() {
        return com.evvivan.framework.communication.NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getServerUrl() {
        return com.evvivan.framework.communication.CommunicationService.getInstance().getV3ServerUrl();
    }

    @Override
    public int getRequestMethod() {
        return 1;
    }

    @Override
    public String getPath() {

        // The service type's string form is the first path segment, so the path follows whatever
        // getServiceType returns.
        return getServiceType() + "/customcss/logo.json?isWebV2=true";
    }

    @Override
    public String getRequestBody() {
        return null;
    }

    @Override
    public void configureConnection(HttpURLConnection urlConnection) {
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "*/*");
        // The token is read when the connection is configured, so each request carries the token
        // current at that moment.
        urlConnection.setRequestProperty("Authorization", UserManager.getAuthToken());
        urlConnection.setRequestProperty("Application-key", "1");
        urlConnection.setRequestProperty("responseType", "blob");
    }

    @Override
    public void onResponse(int responseCode, ByteArrayOutputStream output, String contentType) {
        // The response code and content type are ignored here. The body bytes are encoded as
        // Base64 with no padding and no line breaks before being stored.
        UserManager.setCustomLogo(new String(Base64.encode(output.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP)));
        // The refresh is skipped when no activity is current.
        if(AppNavigator.getInstance().getCurrentActivity() != null) {
            AppNavigator.getInstance().refresh();
        }
    }
}
