/*
 * Queries the fleet service for vehicle makes, models and years. The constructor chosen sets no
 * filter, a make, or a make and a model, and getPayload turns those into an encoded query.
 * parseResponse fills whichever of the three lists the response carries, and the caller reads them
 * through the getters.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FetchMMYCommTask extends CommunicationTask {
    private List<String> makeList;
    private List<String> modelList;
    private List<String> yearList;

    /**
     * Both fields are optional. A blank or null value is left out of the payload.
     */
    private String make;
    private String model;

    public FetchMMYCommTask(CommunicationHandler commHandler) {
        super(null, commHandler);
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
        return getResponseType().name() + "/mmy.json";
    }

    @Override
    public String getPayload() {
        // Encodes the set filters as name=value pairs joined by "&". A make of "Land Rover" alone
        // gives makeName=Land+Rover. A model alone starts the string with modelName. With neither
        // set, the result is null.
        String payload = null;
        try {
            if (!Utils.isBlankString(make)) {
                payload = "makeName=" + URLEncoder.encode(make, "UTF-8");
            }
            if (!Utils.isBlankString(model)) {
                if (payload == null) {
                    payload = "modelName=" + URLEncoder.encode(model, "UTF-8");
                } else {
                    payload += "&modelName=" + URLEncoder.encode(model, "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            FileLogger.error("FetchMMYCommTask", "Error in encoding", e);
        }
        return payload;
    }

    @Override
    public void parseResponse(JsonObject json) {
        Gson gson = new Gson();

        // Each list is set only when its key is present and not JSON null. A missing key leaves
        // that list at its earlier value, null for a fresh task.
        if (json.has("makesList") && !json.get("makesList").isJsonNull()) {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();

            makeList = gson.fromJson(json.get("makesList").getAsJsonArray(), listType);
        }
        if (json.has("modelsList") && !json.get("modelsList").isJsonNull()) {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();

            modelList = gson.fromJson(json.get("modelsList").getAsJsonArray(), listType);
        }
        if (json.has("yearsList") && !json.get("yearsList").isJsonNull()) {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            yearList = gson.fromJson(json.get("yearsList").getAsJsonArray(), listType);
        }
    }

    // We dont cache this. So just extract from result
    public List getMakeList() {
        return makeList;
    }

    public List getModelList() {
        return modelList;
    }

    public List getYearList() {
        return yearList;
    }

    /**
     * Sets only the make, which filters the query by make.
     */
    public FetchMMYCommTask(String value, CommunicationHandler commHandler) {
        super(null, commHandler);
        make = value;
    }

    /**
     * Either argument may be blank. getPayload then simply omits it.
     */
    public FetchMMYCommTask(String make, String model, CommunicationHandler commHandler) {
        super(null, commHandler);
        this.make = make;
        this.model = model;
    }
}
