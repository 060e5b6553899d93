/*
 * Fetches the open dates for one service at one location and keeps them in memory as OpenDate
 * objects for the caller. The constructor stores the two ids, getPayload turns them into a query
 * string, parseResponse reads the response's data array into openDates, and getOpenDates hands
 * that list out. The list stays null until parseResponse has run, so the getter must be read only
 * after a response.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ScheduleServiceGetOpenDatesCommTask extends CommunicationTask {

    private final String serviceId, locationId;

    /**
     * Package-visible and filled only by parseResponse; it holds the result of the last parsed
     * response.
     */
    List<OpenDate> openDates;

    public ScheduleServiceGetOpenDatesCommTask(String serviceId, String locationId,
                                               CommunicationHandler handler) {
        super(null, handler);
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
        return getResponseType().name() + "/serviceAppointment/fireStone/getOpenDates";
    }

    @Override public String getPayload() {
        StringBuilder sb = new StringBuilder();

        sb.append("serviceId=").append(serviceId);
        // For service 7 and location 3 the payload is "serviceId=7&locationId=3".
        sb.append("&locationId=").append(locationId);

        return sb.toString();
    }

    @Override public void parseResponse(JsonObject responseJson) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type at run time, so Gson
        // builds OpenDate objects instead of untyped maps.
        Type type = new TypeToken<ArrayList<OpenDate>>() {
        }.getType();
        // Expects a data member that is a JSON array; each element's date, day, month, year and
        // dayName keys map onto the OpenDate fields.
        openDates = gson.fromJson(responseJson.get("data").getAsJsonArray(), type);
    }

    public List getOpenDates() {
        return openDates;
    }

    /**
     * One open date as the server sends it, with every part kept as a string; Gson also fills date
     * and dayName, though they have no getters here.
     */
    public static class OpenDate {

        @SerializedName("date")
        private String date;

        @SerializedName("day")
        private String day;

        @SerializedName("month")
        private String month;

        @SerializedName("year")
        private String year;

        @SerializedName("dayName")
        private String dayName;

        public String getDay() {
            return day;
        }

        public String getMonth() {
            return month;
        }

        public String getYear() {
            return year;
        }
    }
}
