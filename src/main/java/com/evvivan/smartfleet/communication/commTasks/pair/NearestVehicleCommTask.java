/*
 * Asks the fleet web service for vehicles within a radius of a latitude and longitude, and keeps
 * the returned fleet as PairedVehicle objects for the caller. Unlike the other tasks here, the
 * caller supplies the tag. The coordinates are protected fields, so subclasses can read or change
 * them before the payload is built.
 */
package com.evvivan.smartfleet.communication.commTasks.pair;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.utility.pojo.PairedVehicle;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NearestVehicleCommTask extends CommunicationTask {

    protected double latitude, longitude, radius;

    private List<PairedVehicle> vehicleList;

    public NearestVehicleCommTask(String tag, double latitude, double longitude, double radius,
                                  CommunicationHandler handler) {
        super(tag, handler);
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @Override public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v1;
    }

    @Override public String getExtraData() {
        return "fleetInfoFeed";
    }

    @Override public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override public int getHttpMethod() {
        return 2;
    }

    @Override public String getPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(getResponseType().name()).append("/fleet/nearestvehicles.json");

        return sb.toString();
    }

    /**
     * Doubles are printed in Java's default form, e.g. 12.5, -7.25 and 100 give
     * "latitude=12.5&longitude=-7.25&radius=100.0".
     */
    @Override public String getPayload() {
        StringBuilder sb = new StringBuilder();

        sb.append("latitude=").append(latitude);
        sb.append("&longitude=").append(longitude);
        sb.append("&radius=").append(radius);

        return sb.toString();
    }

    @Override public void parseResponse(JsonObject responseJson) {
        Gson gson = new Gson();

        // The TypeToken keeps the generic element type, so Gson produces PairedVehicle objects
        // rather than maps.
        Type type = new TypeToken<ArrayList<PairedVehicle>>() {}.getType();

        // Vehicles are read from the top-level fleet array, not from data as in the appointment
        // tasks.
        vehicleList = gson.fromJson(responseJson.get("fleet").getAsJsonArray(), type);
    }

    /**
     * Returns null until parseResponse has run; the elements are PairedVehicle objects despite the
     * raw List type.
     */
    public List getVehicleList() {
        return vehicleList;
    }
}
