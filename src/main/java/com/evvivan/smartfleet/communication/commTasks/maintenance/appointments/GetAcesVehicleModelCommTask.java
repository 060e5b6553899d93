/*
 * A year and a make, both given at construction, are sent together as query parameters. The
 * reply's "data" array is decoded into a list of model names that getModelList hands out. Until a
 * response has been parsed, that list is null.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the ACES vehicle models for a given year and make.
 */
public class GetAcesVehicleModelCommTask extends CommunicationTask
{
    private final String year;
    private final String make;
    private List<String> modelList;

    public GetAcesVehicleModelCommTask(String year, String make, CommunicationHandler resultHandler)
    {
        super(null, resultHandler);
        this.year = year;
        this.make = make;
    }

    @Override
    public NetworkUtils.ServiceType getServiceType()
    {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl()
    {
        return CommunicationService.getInstance().getServerUrl();
    }

    @Override
    public int getRequestMethod()
    {
        return 1;
    }

    @Override
    public String getPath()
    {
        return getServiceType().name() + "/serviceAppointment/fireStone/getAcesVehicleModel";
    }

    @Override
    public String getRequestData()
    {

        // For example, year "Y" and make "M" give "year=Y&makeName=M"; note that the make goes out
        // under the key makeName.
        return "year=" + year + "&makeName=" + make;
    }

    @Override
    public void parseResponse(JsonObject responseObj)
    {

        Gson gson = new Gson();
        // The anonymous subclass keeps the String element type at runtime, so Gson yields a typed
        // list.
        Type type = new TypeToken<ArrayList<String>>()
        {
        }.getType();
        // Expects the response to have a "data" member holding a JSON array of strings.
        modelList = gson.fromJson(responseObj.get("data").getAsJsonArray(), type);

    }

    /**
     * Returns null until a response has been parsed.
     */
    public List getModelList()
    {
        return modelList;
    }
}
