/*
 * Asks the fleet web service whether a make, model and year combination is valid, and exposes the
 * answer through isValidVehicle after the response is parsed. Unlike the other appointment tasks,
 * it leaves blank fields out of the payload instead of sending them empty.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

public class ValidateAcesVehicleCommTask extends CommunicationTask {

    /**
     * Stays false until parseResponse sets it, so reading it before a response is parsed reports
     * an invalid vehicle.
     */
    private boolean isValidVehicle;

    private final String make, model, year;

    public ValidateAcesVehicleCommTask(String make, String model, String year,
                                       CommunicationHandler handler) {
        super(null, handler);
        this.make = make;
        this.model = model;
        this.year = year;
    }

    @Override public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v3;
    }

    @Override public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override public int getHttpMethod() {
        return 1;
    }

    @Override public String getPath() {
        return getResponseType().name() + "/serviceAppointment/fireStone/validateAcesVehicle";
    }

    @Override public String getPayload() {
        StringBuilder sb = new StringBuilder();

        // The fixed first pair means every optional pair can start with "&" without any separator
        // bookkeeping.
        sb.append("fromMobile=true");
        if (!AppUtils.isBlankString(make)) {
            sb.append("&").append("makeName=").append(make);
        }
        if (!AppUtils.isBlankString(model)) {
            sb.append("&").append("model=").append(model);
        }
        // With make M, a blank model and year Y the payload is
        // "fromMobile=true&makeName=M&year=Y"; the make is sent under makeName, not make.
        if (!AppUtils.isBlankString(year)) {
            sb.append("&").append("year=").append(year);
        }

        return sb.toString();
    }

    @Override public void parseResponse(JsonObject responseJson) {
        // Reads the top-level valid member as a boolean, so the response must contain it.
        isValidVehicle = responseJson.get("valid").getAsBoolean();
    }

    public boolean isValidVehicle() {
        return isValidVehicle;
    }
}
