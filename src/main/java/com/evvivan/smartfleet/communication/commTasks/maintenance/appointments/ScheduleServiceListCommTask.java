/*
 * Downloads the list of services that appointments can be booked for, stores them locally as
 * AppointmentService rows, and records a timestamp preference for this endpoint and the current
 * user. Besides the handler it takes no arguments, and its payload is fixed.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.AppointmentService;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class ScheduleServiceListCommTask extends CommunicationTask {

    public ScheduleServiceListCommTask(CommunicationHandler handler) {
        super(null, handler);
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
        return getResponseType().name() + "/serviceAppointment/fireStone/getServices";
    }

    @Override public String getPayload() {
        return "fromMobile=true";
    }

    @Override public void parseResponse(JsonObject responseJson) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<AppointmentService>>() {}.getType();
        // The data member must be a JSON array; Gson maps each element to an AppointmentService.
        List<AppointmentService> serviceList = gson.fromJson(responseJson.get("data")
                .getAsJsonArray(), type);

        // Rows are inserted as parsed; nothing is deleted from the table first in this method.
        DatabaseManager.getInstance().insertAll(serviceList);

        // The timestamp is written only after the insert, so it is not recorded if parsing or
        // inserting throws first.
        AppUtils.setTimestampPref(ApiEndpoint.SS_SERVICES_LIST,
                UserManager.getUserName(null));
    }
}
