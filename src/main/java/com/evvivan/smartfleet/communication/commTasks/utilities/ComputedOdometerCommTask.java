/*
 * Asks the fleet web service for a computed odometer value for one vehicle. The request is built
 * from a vehicle id, a point in time and an odometer reading the user entered. All three inputs go
 * into the query string of the path and no body is sent. parseResponse keeps the first number of
 * the response's data array in a field, and callers read it through getCompoundedOdometer once the
 * response has been handled.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ComputedOdometerCommTask extends CommunicationTask {
    private final String vehicleId;
    private final long timestamp;
    private final double userEnteredOdo;
    // computed odometer reading
    private Double compoundedOdometer;

    public ComputedOdometerCommTask(String vehicleId, double userEnteredOdo, long timestamp, CommunicationHandler handler) {
        super(null, handler);
        this.vehicleId = vehicleId;
        this.timestamp = timestamp;
        this.userEnteredOdo = userEnteredOdo;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        // Values are concatenated without URL encoding. For example, vehicle "42", time
        // 1700000000000 and odometer 12345.6 give
        // "…computedOdoReading?vehicleId=42&epochTime=1700000000000&odoReading=12345.6". A
        // whole-number double such as 100 is written as "100.0".
        return getResponseType() + "/trackee/computedOdoReading?vehicleId=" + vehicleId + "&epochTime=" + timestamp
                + "&odoReading=" + userEnteredOdo;
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject json) {
        // Expects a non-null response object, because get is called on it directly.
        JsonElement dataElem = json.get("data");

        // Only a non-empty JSON array under data sets the value. Any other shape leaves
        // compoundedOdometer as it was.
        if (dataElem != null && !dataElem.isJsonNull() && dataElem.isJsonArray()) {
            JsonArray odoArray = dataElem.getAsJsonArray();

            if (odoArray.size() > 0) {
                JsonElement element = odoArray.get(0);

                // getAsDouble also accepts a numeric string element such as "123.4".
                compoundedOdometer = element.getAsDouble();
            }
        }
    }

    /**
     * Null until a response with a non-empty data array has been parsed by this instance.
     */
    public Double getCompoundedOdometer() {
        return compoundedOdometer;
    }
}
