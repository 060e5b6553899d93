/*
 * Fetches the current odometer value for one vehicle from the fleet web service. The vehicle id is
 * placed in the query string and no body is sent. parseResponse stores the first number of the
 * response's data array, and getCurrentOdometer returns it afterwards.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class OdometerReadingCommTask extends CommunicationTask {
    private final String vehicleId;
    // current odometer
    private Double currentOdometer;

    public OdometerReadingCommTask(String vehicleId, CommunicationHandler handler) {
        super(null, handler);
        this.vehicleId = vehicleId;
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
        // The vehicle id is appended without URL encoding, so id "42" ends the path with
        // "odo-reading?vehicleId=42".
        return getResponseType() + "/trackee/odo-reading?vehicleId=" + vehicleId;
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject json) {
        // Expects a non-null response object, because get is called on it directly.
        JsonElement dataElem = json.get("data");

        // Only a non-empty array under data sets the value. Any other shape leaves currentOdometer
        // unchanged.
        if (dataElem != null && !dataElem.isJsonNull() && dataElem.isJsonArray()) {
            JsonArray odoArray = dataElem.getAsJsonArray();

            if (odoArray.size() > 0) {
                JsonElement element = odoArray.get(0);

                currentOdometer = element.getAsDouble();
            }
        }
    }

    /**
     * Null until a response with a non-empty data array has been parsed by this instance.
     */
    public Double getCurrentOdometer() {
        return currentOdometer;
    }
}
