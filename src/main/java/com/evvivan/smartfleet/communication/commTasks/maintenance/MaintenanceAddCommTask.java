/*
 * Sends one reminder alert to the server as a JSON request body and does not read the reply's
 * content. The base URL comes from the shared communication service, and the path is the
 * service-type name followed by a fixed suffix.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderAlert;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class MaintenanceAddCommTask extends CommunicationTask
{
    /**
     * Reminder supplied at construction; it is read only when the body is built.
     */
    private final ReminderAlert entryBean;

    public MaintenanceAddCommTask(ReminderAlert entryBean, CommunicationHandler resultHandler)
    {
        super(null, resultHandler);
        this.entryBean = entryBean;
    }

    @Override
    public NetworkUtils.ServiceType getServiceType()
    {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public int getRequestMethod()
    {
        return 2;
    }

    @Override
    public String getPath()
    {
        // With service type v3 this yields "v3/maintanance/add".
        return getServiceType().name() + "/maintanance/add";
    }

    @Override
    public String getBaseUrl()
    {
        return CommunicationService.getInstance().getServerUrl();
    }

    @Override
    public boolean isJsonBody()
    {
        return true;
    }

    @Override
    public String getRequestData()
    {

        // serializeNulls makes Gson write null fields as JSON null instead of leaving them out, so
        // every field of the reminder appears in the body.
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(entryBean);
    }

    @Override
    public void parseResponse(JsonObject responseObj)
    {

    }
}
