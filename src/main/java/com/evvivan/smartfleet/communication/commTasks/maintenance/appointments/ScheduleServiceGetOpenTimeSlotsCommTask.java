/*
 * Fetches the open appointment time slots for a start date, a service and a location, and keeps
 * them as AppointmentSlot objects that the caller reads through getTimeSlots once parseResponse
 * has run. The constructor's date argument is stored as startDate and sent under that key.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import appointment.AppointmentSlot;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ScheduleServiceGetOpenTimeSlotsCommTask extends CommunicationTask {

    private final String startDate;

    private final String serviceId;

    private final String locationId;

    List<AppointmentSlot> timeSlots;

    public ScheduleServiceGetOpenTimeSlotsCommTask(String date, String serviceId, String locationId,
                                                   CommunicationHandler handler) {
        super(null, handler);
        this.startDate = date;
        this.serviceId = serviceId;
        this.locationId = locationId;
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
        return getResponseType().name() + "/serviceAppointment/fireStone/getOpenSlots";
    }

    @Override public String getPayload() {
        StringBuilder sb = new StringBuilder();

        sb.append("startDate=").append(startDate);
        sb.append("&serviceId=").append(serviceId);
        // For date D, service 7 and location 3 the payload is
        // "startDate=D&serviceId=7&locationId=3", with the values appended exactly as given.
        sb.append("&locationId=").append(locationId);

        return sb.toString();
    }

    @Override public void parseResponse(JsonObject responseJson) {
        Gson gson = new Gson();
        // The TypeToken keeps the element type at run time, so Gson creates AppointmentSlot
        // objects from the data array rather than generic maps.
        Type type = new TypeToken<ArrayList<AppointmentSlot>>() {
        }.getType();
        timeSlots = gson.fromJson(responseJson.get("data").getAsJsonArray(), type);
    }

    /**
     * Returns null until parseResponse has stored a list; the elements are AppointmentSlot objects
     * despite the raw List type.
     */
    public List getTimeSlots() {
        return timeSlots;
    }
}
