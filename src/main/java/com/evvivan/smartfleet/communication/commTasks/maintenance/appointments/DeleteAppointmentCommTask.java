/*
 * Asks the fleet web service to delete one service appointment by id and, once the response is
 * parsed, removes the matching ServiceAppointment row from the local database. The request is
 * assembled from getBaseUrl, getPath and getPayload, and the local delete happens only in
 * parseResponse.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import android.database.DatabaseUtils;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.google.gson.JsonObject;

import database.DatabaseManager;

public class DeleteAppointmentCommTask extends CommunicationTask {

    private final String apptId;

    public DeleteAppointmentCommTask(String apptId, CommunicationHandler handler) {
        super(null, handler);
        this.apptId = apptId;
    }

    @Override public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v3;
    }

    @Override public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override public int getHttpMethod() {
        return 2;
    }

    @Override public String getPath() {
        // The enum constant's name prefixes the path, so v3 gives
        // "v3/serviceAppointment/fireStone/deleteAppointment".
        return getResponseType().name() + "/serviceAppointment/fireStone/deleteAppointment";
    }

    @Override public String getPayload() {
        StringBuilder sb = new StringBuilder();

        // For id 42 the payload is "apptId=42".
        sb.append("apptId=").append(apptId);

        return sb.toString();
    }

    @Override public void parseResponse(JsonObject responseJson) {
        // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so id 42
        // gives the condition APPT_ID='42'.
        DatabaseManager.getInstance()
                .delete(ServiceAppointment.class,
                        "APPT_ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(apptId)));
    }
}
