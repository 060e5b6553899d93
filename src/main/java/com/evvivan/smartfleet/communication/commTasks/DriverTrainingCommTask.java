/*
 * Fetches the driver training course list from the fleet web service and mirrors it into the local
 * database. getPath gives "v3/courses.json" from the v3 service type, and no payload is sent.
 * parseResponse first runs a delete on DriverCoachingVideo, then inserts the videos that Gson
 * builds from the "data" array, and finally asks the navigator to refresh HomeFragment.
 */
package com.evvivan.smartfleet.communication.commTasks;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.DriverCoachingVideo;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import app.AppNavigator;
import database.DatabaseManager;

public class DriverTrainingCommTask extends CommunicationTask {

    public DriverTrainingCommTask(CommunicationHandler handler) {
        super(null, handler);
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getExtraData() {
        return "data";
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/courses.json";
    }

    @Override
    public String getPayload() {
        return null;

    }

    @Override
    public void parseResponse(JsonObject data) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        // The delete runs before the response is inspected, so it happens even when "data" is
        // absent or empty; only a non-empty array puts rows back.
        dbm.deleteWhere(DriverCoachingVideo.class, null);

        if (data.has("data")) {
            JsonArray videoListJsonArray = data.getAsJsonArray("data");
            if (videoListJsonArray != null && videoListJsonArray.size() > 0) {
                // The anonymous TypeToken subclass keeps the generic element type, which Gson
                // needs in order to build DriverCoachingVideo objects rather than plain maps.
                Type listType = new TypeToken<ArrayList<DriverCoachingVideo>>() {
                }.getType();
                ArrayList<DriverCoachingVideo> videoList = new Gson().fromJson(videoListJsonArray, listType);
                dbm.insertAll(videoList);
            }
        }

        // Runs after every parsed response, whether or not any videos were inserted.
        AppNavigator.getInstance().refreshFragment(HomeFragment.class);
    }
}
