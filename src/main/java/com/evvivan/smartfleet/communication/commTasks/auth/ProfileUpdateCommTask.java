/*
 * Sends a profile update for the logged-in user to the v1 server as a form-encoded body. The body
 * is built from the caller's key/value map, with a client id chosen by build type placed first. On
 * success it asks AppNavigator to reload ProfileFragment. The map is checked only in the
 * constructor and kept as the same object, so later changes by the caller alter what
 * getRequestBody sends.
 */
package com.evvivan.smartfleet.communication.commTasks.auth;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.settings.ProfileFragment;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class ProfileUpdateCommTask extends SendDataRequest {
    private final HashMap<String, String> params;

    public ProfileUpdateCommTask(HashMap params, CommunicationHandler handler) {
        super(null, handler);

        // An empty map fails fast with a RuntimeException. A null map throws NullPointerException
        // on the isEmpty call.
        if(params.isEmpty()) {
            throw new RuntimeException("Params can't be empty");
        }
        this.params = params;
    }

    @Override
    public NetworkUtils.ServiceType getServiceType() {

        return NetworkUtils.ServiceType.v1;
    }

    @Override
    public String getServerUrl() {
        return CommunicationService.getInstance().getV1ServerUrl();
    }

    @Override
    public int getRequestMethod() {
        return 5;
    }

    @Override
    public String getPath() {

        // getUserId is given an empty string as its argument, and its result fills the single path
        // segment between the slashes.
        return "user/" + UserManager.getUserId("") + "/";
    }

    @Override
    public String getRequestBody() {
        StringBuilder urlParams = new StringBuilder();

        // clientId always comes first, so every later pair can simply be preceded by an ampersand.
        if(Utils.isDistributorBuild()) {
            urlParams.append("clientId=").append("YOUR_DIST_CLIENT_ID");
        } else {
            urlParams.append("clientId=").append("YOUR_CLIENT_ID");
        }

        for(String key : params.keySet()) {
            urlParams.append("&");
            try {
                // Values are URL-encoded as UTF-8 but keys are appended as given, and HashMap
                // iteration decides the pair order. For example, name mapped to "A B" adds
                // &name=A+B.
                urlParams.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
            } catch(UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this unencoded fallback
                // is not expected to run.
                urlParams.append(key).append("=").append(params.get(key));
            }
        }

        return urlParams.toString();
    }

    @Override
    public void onSuccess(JsonObject resp) {
        AppNavigator.getInstance().reloadFragment(ProfileFragment.class);
    }

    @Override
    public String getTag() {
        return "COMM_TAG_AUTH_PROFILE_UPDATE";
    }
}
