/*
 * Fetches the user's pairing history and, for each entry that is still open, stores the vehicle
 * locally, marks the current user as paired when no vehicle selection is required, opens the
 * pairing dashboard and starts pairing. parseResponse walks the JSON from usersList to the entry
 * keyed by the current user name and then to its trackeeList. It logs an error and stops at the
 * first level that is missing or null. Unlike PairingHistoryCommTask, it does not replace the
 * stored pairing history.
 */
package com.evvivan.smartfleet.communication.commTasks.pair;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.PairingHistory;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.pair.PairingDashboard;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.evvivan.smartfleet.utility.handlers.PairingHandler;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import app.AppNavigator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class CurrentPairingCommTask extends SendDataRequest {

    public CurrentPairingCommTask(final CommunicationHandler handler) {
        super(null, handler);
    }

    /**
     * Builds the task with no handler; the work in parseResponse runs the same way.
     */
    public CurrentPairingCommTask() {
        super(null);
    }

    @Override public String getTag() {
        return "COMM_TAG_CURRENT_PAIRING";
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
        // Uses the same path and extra data as PairingHistoryCommTask, with the association count
        // fixed at 1.
        return "noAssociations=1";
    }

    @Override public void parseResponse(JsonObject json) {
        // The user name is the key for this user's entry inside usersList, so a blank name ends
        // parsing before any lookup.
        final String userName = UserManager.getUserName(null);

        if (AppUtils.isBlankString(userName)) {
            FileLogger.error("CurrentPairingCommTask", "No valid User Found.");
            return;
        }

        if (!json.has("usersList") || json.get("usersList").isJsonNull()) {
            FileLogger.error("CurrentPairingCommTask", "Response is not proper. User key missing.");
            return;
        }

        JsonObject usersList = json.get("usersList").getAsJsonObject();

        if (usersList.isJsonNull() || !usersList.has(userName) || usersList.get(userName)
                .isJsonNull()) {
            FileLogger.error("CurrentPairingCommTask", "Didn't find the user in the user list.");
            return;
        }

        JsonObject jsonUser = usersList.get(userName).getAsJsonObject();

        if (!jsonUser.isJsonNull() && jsonUser.has("trackeeList") && !jsonUser.get("trackeeList")
                .isJsonNull()) {
            Gson gson = new Gson();

            Type type = new TypeToken<ArrayList<PairingHistory>>() {}.getType();

            // trackeeList must be a JSON array; Gson maps each element to a PairingHistory.
            List<PairingHistory> history = gson.fromJson(jsonUser.get("trackeeList").getAsJsonArray(),
                    type);

            for (PairingHistory p : history) {
                // A toDate of -1 marks a pairing with no end; null entries and ended pairings are
                // skipped. If several entries are open, each one runs the steps below in turn.
                if (p != null && p.toDate == -1L) {
                    VehicleRecord v = new VehicleRecord();

                    // paired vehicle.

                    v.setVehicleId(p.vehicleId);
                    v.setVehicleName(p.vehicleName);
                    v.setMake(p.make);
                    v.setModel(p.model);
                    v.setYear(p.year);
                    v.vin = p.vin;
                    v.serialNumber = p.serialNumber;
                    v.vehicleTypeId = p.vehicleType;
                    v.setLicensePlateNo(p.licensePlate);
                    // The record is typed as a vehicle trackee whatever the history entry says.
                    v.setTrackeeTypeId(TrackeeType.VEHICLE.getTypeConstant());

                    // The vehicle is inserted whether or not the user is marked as paired below.
                    DatabaseManager.getInstance().insert(v);

                    UserRecord currentUser = UserManager.getCurrentUser();

                    // When a vehicle must be selected, the user record is left unchanged, but
                    // navigation and pairing below still run.
                    if (!AppUtils.shouldSelectVehicle()) {
                        currentUser.isPaired = true;
                        currentUser.setPairedVehicleId(v.getVehicleId());
                        currentUser.setVehicleName(v.getVehicleName());

                        UserManager.saveCurrentUser(currentUser);
                    }

                    AppNavigator.getInstance().navigateTo(PairingDashboard.class);
                    // Pairing starts with the user fetched above and the serial number copied from
                    // the history entry.
                    PairingHandler.startPairing(currentUser.userId, v.serialNumber);
                }
            }
        } else {
            // Reached when the user's entry has no trackeeList or its value is null; an empty list
            // instead passes through the loop without logging.
            FileLogger.error("CurrentPairingCommTask", "Found the user but no vehicle found.");
        }
    }
}
