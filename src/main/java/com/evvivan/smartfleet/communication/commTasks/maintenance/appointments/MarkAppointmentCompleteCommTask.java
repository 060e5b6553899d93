/*
 * Sends an appointment's completed flag to the fleet web service and, when the response is parsed,
 * copies that flag into the local ServiceAppointment row. The one boolean drives both the request
 * payload and the stored column, so the server and the local row get the same value.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.google.gson.JsonObject;

import database.DatabaseManager;

public class MarkAppointmentCompleteCommTask extends CommunicationTask {

    private final String apptId;
    private final boolean isMarkComplete;

    public MarkAppointmentCompleteCommTask(String apptId, boolean isMarkComplete,
                                           CommunicationHandler handler) {
        super(null, handler);
        this.apptId = apptId;
        this.isMarkComplete = isMarkComplete;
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
        return getResponseType().name() + "/serviceAppointment/fireStone/appointmentCompleted";
    }

    @Override public String getPayload() {
        StringBuilder sb = new StringBuilder();

        sb.append("apptId=").append(apptId);
        // The boolean is appended as text, so id 42 marked complete gives "apptId=42&flag=true",
        // and clearing it gives flag=false.
        sb.append("&flag=").append(isMarkComplete);

        return sb.toString();
    }

    @Override public void parseResponse(JsonObject responseJson) {
        ContentValues cv = new ContentValues();
        // The column stores the flag as 1 or 0, not as the true/false text sent to the server.
        cv.put("IS_COMPLETED", isMarkComplete ? 1 : 0);
        // Only rows whose APPT_ID equals the quoted id are updated; the trailing null means the
        // condition has no separate bind arguments.
        DatabaseManager.getInstance()
                .update(ServiceAppointment.class, cv,
                        "APPT_ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(apptId)),
                        null);
    }
}
