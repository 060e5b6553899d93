/*
 * Books a service appointment by sending the given booking bean as a JSON body, then turns the
 * reply into a ServiceAppointment. Gson maps the reply object itself, not a nested member, and the
 * appointment's service titles are built before getScheduleServiceHistoryBean hands it out.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ScheduleServiceBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ScheduleServiceAppointmentCommTask extends CommunicationTask
{
    private final ScheduleServiceBean scheduleServiceBean;
    private ServiceAppointment scheduleServiceHistoryBean;

    public ScheduleServiceAppointmentCommTask(ScheduleServiceBean scheduleServiceBean, CommunicationHandler resultHandler)
    {
        super(null, resultHandler);
        this.scheduleServiceBean = scheduleServiceBean;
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
        return getServiceType().name() + "/serviceAppointment/fireStone/bookAppointment";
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
    protected int getTimeout()
    {
        // 60 * 1000 = 60,000, which overrides the inherited timeout for booking.
        return 60 * 1000;
    }

    @Override
    public String getRequestData()
    {
        // A plain Gson omits null fields, unlike the serializeNulls builders used for the other
        // JSON bodies in this package.
        Gson gson = new Gson();
        String data = gson.toJson(scheduleServiceBean);

        // The full marshalled body is written to the debug log.
        Logger.debug("ScheduleServiceAppointmentCommTask", "marshal data " + data);

        return data;
    }

    @Override
    public void parseResponse(JsonObject responseObj)
    {
        if (responseObj != null)
        {
            Gson gson = new Gson();
            Type type = new TypeToken<ServiceAppointment>()
            {
            }.getType();
            scheduleServiceHistoryBean = gson.fromJson(responseObj, type);
            // Titles are built straight after parsing, so the getter never returns a parsed
            // appointment whose titles are missing.
            scheduleServiceHistoryBean.buildServiceTitles();
        }
    }

    /**
     * Returns null until a non-null response has been parsed.
     */
    public ServiceAppointment getScheduleServiceHistoryBean()
    {
        return scheduleServiceHistoryBean;
    }
}
