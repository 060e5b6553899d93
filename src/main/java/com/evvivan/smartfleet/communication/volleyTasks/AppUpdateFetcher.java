package com.evvivan.smartfleet.communication.volleyTasks;

import app.BaseApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Asks the back end for the newest published version of the app and stores it in
 * APP_UPDATED_VERSION_CODE / APP_UPDATED_FORCE_FLAG, where AppUtils.checkAppUpdate and the home
 * screen read it. The reply is {"versionCode": int, "forceUpdate": boolean}.
 */
public class AppUpdateFetcher {

    /**
     * The check at session start: the result is only stored.
     */
    public void checkForUpdates() {
        requestVersionCheck(false, null);
    }

    /**
     * Without a network a check the user asked for fails at once; one made by the app is skipped.
     * On a reply the callback gets the stored version code.
     */
    public void requestVersionCheck(boolean userInitiated, VolleyCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            if (userInitiated && callback != null) {
                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            }
            return;
        }

        final String url = CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/app/version?platform=android&versionCode="
                + BaseApplication.getInstance().getVersionCode();
        AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                try {
                    JsonObject reply = JsonParser.parseString((String) response).getAsJsonObject();
                    int versionCode = reply.get("versionCode").getAsInt();
                    boolean force = reply.has("forceUpdate") && reply.get("forceUpdate").getAsBoolean();
                    AppPreferences.getInstance().putInt("APP_UPDATED_VERSION_CODE", versionCode);
                    AppPreferences.getInstance().putBoolean("APP_UPDATED_FORCE_FLAG", force);
                    if (callback != null) {
                        callback.onResponse(versionCode);
                    }
                } catch (Exception e) {
                    FileLogger.error("AppUpdateFetcher", "Invalid version reply", e);
                    if (callback != null) {
                        callback.onError(new VolleyError("Invalid Response, " + e.getMessage()));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AnalyticsUtils.getInstance().logNetworkError(url, error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        Utils.getRequestQueue().add(request);
    }
}
