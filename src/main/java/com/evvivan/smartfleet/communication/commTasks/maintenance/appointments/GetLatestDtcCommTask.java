/*
 * Asks the server for the latest DTC status list of a vehicle, optionally narrowed by make, model
 * and year. getRequestData always sends the vehicle id and fromMobile=true, and appends each
 * optional value only when it is not blank. parseResponse then stores either the decoded status
 * list or the server's message, depending on which member the response carries.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.SSDtcStatus;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetLatestDtcCommTask extends CommunicationTask
{
    /**
     * Always sent; the make, model and year below are sent only when they are not blank.
     */
    private final String vehicleId;
    private final String make;
    private final String model;
    private final String year;
    private List<SSDtcStatus> dtcStatusList;
    private String message;

    public GetLatestDtcCommTask(String vehicleId, String make, String model, String year, CommunicationHandler resultHandler)
    {
        super(null, resultHandler);
        this.vehicleId = vehicleId;
        this.make = make;
        this.model = model;
        this.year = year;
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
        return getServiceType().name() + "/serviceAppointment/fireStone/getLatestDTCCode";
    }

    @Override
    public String getRequestData()
    {

        // For example, vehicleId "V1", make "M", a blank model and year "Y" give
        // "vehicleId=V1&fromMobile=true&make=M&year=Y".
        StringBuilder stringBuilder = new StringBuilder("vehicleId=").append(vehicleId).append("&fromMobile=").append(true);

        if (!AppUtils.isBlankString(make))
        {
            stringBuilder.append("&").append("make=").append(make);
        }
        if (!AppUtils.isBlankString(model))
        {
            stringBuilder.append("&").append("model=").append(model);
        }
        if (!AppUtils.isBlankString(year))
        {
            stringBuilder.append("&").append("year=").append(year);
        }

        return stringBuilder.toString();
    }

    @Override
    public void parseResponse(JsonObject responseObj)
    {
        // The list takes precedence. The message is read only when the list member is absent, and
        // if the response has neither member, both fields keep their earlier values.
        if (responseObj.has("dtcActivityReportDTOs"))
        {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<SSDtcStatus>>()
            {
            }.getType();
            // The TypeToken above lets Gson build SSDtcStatus objects from the array elements.
            dtcStatusList = gson.fromJson(responseObj.get("dtcActivityReportDTOs").getAsJsonArray(), type);
        }
        else if (responseObj.has("message"))
        {
            message = responseObj.get("message").getAsString();
        }
    }

    /**
     * Returns null until a response containing dtcActivityReportDTOs has been parsed.
     */
    public List getDtcStatusList()
    {
        return dtcStatusList;
    }
}
