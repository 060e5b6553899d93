/*
 * Downloads the time zone list from v3/timeZones with no body and parses the data array into
 * TimeZoneInfo records. The records are saved through the app data store and also kept for
 * getTimezoneList.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.TimeZoneInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import database.DatabaseManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FleetUserTimezoneListCommTask extends CommunicationTask {

    /**
     * Null until a reply is parsed, and null again after a null reply.
     */
    private List<TimeZoneInfo> timezoneList;

    public FleetUserTimezoneListCommTask(CommunicationHandler handler) {
        super(null, handler);
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v3;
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
        return getResponseType().name() + "/timeZones";
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject nwData) {
        if (nwData != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<TimeZoneInfo>>() {
            }.getType();
            timezoneList = gson.fromJson(nwData.get("data").getAsJsonArray(), listType);
        } else {
            timezoneList = null;
        }

        // Runs after every parse. Unlike UserLiteCommTask, this does not delete existing rows
        // first, so saveAll alone decides how repeated zones are stored.
        DatabaseManager.getDataStore().saveAll(timezoneList);
    }

    public List getTimezoneList() {
        return timezoneList;
    }
}
