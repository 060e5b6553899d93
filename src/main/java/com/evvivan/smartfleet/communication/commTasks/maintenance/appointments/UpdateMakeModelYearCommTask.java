/*
 * Sends a vehicle's make, model and year to the fleet web service under the given vehicle id.
 * parseResponse does not read the response and stores nothing locally.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.google.gson.JsonObject;

public class UpdateMakeModelYearCommTask extends CommunicationTask {

    private final String vehicleId;
    private final String make;
    private final String model;
    private final String year;

    public UpdateMakeModelYearCommTask(String vehicleId, String make, String model, String year,
                                       CommunicationHandler handler) {
        super(null, handler);
        this.vehicleId = vehicleId;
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
        return getResponseType().name() + "/serviceAppointment/fireStone/updateMakeModelYear";
    }

    @Override public String getPayload() {
        StringBuilder sb = new StringBuilder();

        sb.append("vehicleId=").append(vehicleId);
        sb.append("&make=").append(make);
        sb.append("&model=").append(model);
        // Values go in as given, so vehicle 5 with make M, model N and year Y gives
        // "vehicleId=5&make=M&model=N&year=Y"; an empty value still produces its key.
        sb.append("&year=").append(year);

        return sb.toString();
    }

    @Override public void parseResponse(JsonObject responseJson) {

    }
}
