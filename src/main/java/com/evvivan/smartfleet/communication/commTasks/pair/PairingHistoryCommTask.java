/*
 * Fetches the current user's pairing history with an association count chosen by the caller, and
 * replaces the locally stored PairingHistory rows with it. parseResponse follows usersList, then
 * the entry keyed by the current user name, then its trackeeList. When any step is missing or
 * null, it logs an error and returns without touching the database. Only a complete path reaches
 * the delete and insert.
 */
package com.evvivan.smartfleet.communication.commTasks.pair;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.PairingHistory;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class PairingHistoryCommTask extends CommunicationTask {

    /**
     * Sent as the noAssociations parameter; no range is checked here, so 0 or negative values
     * reach the server as given.
     */
    private final int noOfAssociation;

    public PairingHistoryCommTask(final int noOfAssociation, final CommunicationHandler handler) {
        super(null, handler);
        this.noOfAssociation = noOfAssociation;
    }

    @Override public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v2;
    }

    @Override public String getExtraData() {
        return "driverParingHistoryResponse";
    }

    @Override public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override public int getHttpMethod() {
        return 1;
    }

    @Override public String getPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(getResponseType().name()).append("/users/pairinghistory.json");

        return sb.toString();
    }

    @Override public String getPayload() {
        StringBuilder sb = new StringBuilder();

        // With 5 the payload is "noAssociations=5".
        sb.append("noAssociations=").append(noOfAssociation);

        return sb.toString();
    }

    @Override public void parseResponse(JsonObject json) {
        // The result keys the lookup in usersList, so a blank name ends parsing before the
        // response is examined.
        final String userName = UserManager.getUserName(null);

        if (AppUtils.isBlankString(userName)) {
            FileLogger.error("PairingHistoryCommTask", "No valid User Found.");
            return;
        }

        if (!json.has("usersList") || json.get("usersList").isJsonNull()) {
            FileLogger.error("PairingHistoryCommTask", "Response is not proper. User key missing.");
            return;
        }

        JsonObject usersList = json.get("usersList").getAsJsonObject();

        // usersList must be an object keyed by user name; a missing key or a null value for this
        // user ends parsing.
        if (usersList.isJsonNull() || !usersList.has(userName) || usersList.get(userName)
                .isJsonNull()) {
            FileLogger.error("PairingHistoryCommTask", "Didn't find the user in the user list.");
            return;
        }

        JsonObject jsonUser = usersList.get(userName).getAsJsonObject();

        if (!jsonUser.isJsonNull() && jsonUser.has("trackeeList") && !jsonUser.get("trackeeList")
                .isJsonNull()) {
            Gson gson = new Gson();

            Type type = new TypeToken<ArrayList<PairingHistory>>() {}.getType();

            List<PairingHistory> list = gson.fromJson(jsonUser.get("trackeeList").getAsJsonArray(),
                    type);

            // Stored rows are deleted with no condition and then the parsed list is inserted, so
            // the table ends up holding this response's entries. Because parsing comes first, a
            // failed parse leaves the old rows in place.
            DatabaseManager.getInstance().delete(PairingHistory.class, null);

            DatabaseManager.getInstance().insertAll(list);
        } else {
            // A trackeeList that exists but is empty does not come here; it still reaches the
            // delete above.
            FileLogger.error("PairingHistoryCommTask", "Found the user but no vehicle found.");
        }
    }
}
