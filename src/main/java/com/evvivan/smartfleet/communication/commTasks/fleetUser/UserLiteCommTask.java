/*
 * Downloads the lite record of every customer user, across all user types, from
 * v3/customer/users-lite and replaces the local UserLiteRecord table with it. parseResponse
 * deletes all stored rows, parses the data array, saves the new list, and then stamps the
 * USER_LITE sync time for the signed-in username.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.UserLiteRecord;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import database.DatabaseManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UserLiteCommTask extends CommunicationTask {

    public UserLiteCommTask(CommunicationHandler handler) {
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
    protected int getTimeoutMillis() {
        // Allows up to 60 seconds, because the reply covers every user.
        return 60000;
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/customer/users-lite?userType=all";
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject data) {
        // A null condition deletes every row. The delete runs before parsing, so a reply without a
        // data array leaves the table empty.
        DatabaseManager.getDataStore().deleteWhere(UserLiteRecord.class, null);

        final Gson gson = new Gson();
        final Type listType = new TypeToken<ArrayList<UserLiteRecord>>() {
        }.getType();
        final List<UserLiteRecord> list = gson.fromJson(data.get("data").getAsJsonArray(), listType);

        DatabaseManager.getDataStore().saveAll(list);

        // The stamp is written only after the save has run, so it marks a finished refresh; the
        // paged user list writes the same key.
        AppUtils.setTimestampPref(ApiEndpoint.USER_LITE, UserManager.getUserName(null));
    }
}
