/*
 * Creates a maintenance service entry as a multipart request. The entry's scalar fields go out as
 * string-keyed form parameters, and its attachment list, when it has one, goes out as a file
 * parameter. Both maps are built from the bean given at construction each time they are requested.
 * The response body is not read.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.MaintenanceServiceEntryBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

public class ServiceEntryCreateCommTask extends CommunicationTask
{
    private final MaintenanceServiceEntryBean entryBean;

    public ServiceEntryCreateCommTask(MaintenanceServiceEntryBean entryBean, CommunicationHandler resultHandler)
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
    public HashMap getFileParams()
    {
        // Null and empty lists both make this return null rather than an empty map, so an entry
        // without files carries no attachments key.
        List attachments = entryBean.getAttachments();
        if (attachments != null && !attachments.isEmpty())
        {
            HashMap map = new HashMap();
            map.put("attachments", attachments);

            return map;
        }

        return null;
    }

    @Override
    public int getRequestMethod()
    {
        return 2;
    }

    @Override
    public String getPath()
    {
        return getServiceType().name() + "/serviceentry/create";
    }

    @Override
    public String getBaseUrl()
    {
        return CommunicationService.getInstance().getServerUrl();
    }

    @Override
    public HashMap getFormParams()
    {
        // Each optional field is added only when the bean returns a non-null value, so a missing
        // value leaves no key in the map.
        HashMap formParams = new HashMap();

        if (entryBean.getVehicleId() != null)
        {
            formParams.put("vehicleId", entryBean.getVehicleId());
        }

        if (entryBean.getTrackeeId() != null)
        {
            formParams.put("trackeeId", entryBean.getTrackeeId());
        }

        if (entryBean.getGroupId() != null)
        {
            formParams.put("groupId", entryBean.getGroupId());
        }

        if (entryBean.getServiceType() != null)
        {
            formParams.put("serviceType", entryBean.getServiceType());
        }

        if (entryBean.getServiceDateMs() != null)
        {
            // Values read through toString are sent as their text form; for example, 5000 becomes
            // "5000". Other values are put into the map exactly as the bean returns them.
            formParams.put("serviceDateMs", entryBean.getServiceDateMs().toString());
        }

        if (entryBean.getServiceIdCostMapStr() != null)
        {
            formParams.put("seriveIdCostMapStr", entryBean.getServiceIdCostMapStr());
        }

        if (entryBean.getVendor() != null)
        {
            formParams.put("vendor", entryBean.getVendor());
        }

        if (entryBean.getComments() != null)
        {
            formParams.put("comments", entryBean.getComments());
        }

        if (entryBean.getOdometerReading() != null)
        {
            formParams.put("odometerReading", entryBean.getOdometerReading());
        }

        if (entryBean.getServiceCost() != null)
        {
            formParams.put("serviceCost", entryBean.getServiceCost());
        }

        if (entryBean.getInvoiceNumber() != null)
        {
            formParams.put("invoiceNumber", entryBean.getInvoiceNumber());
        }
        if (entryBean.getResetServiceDateMs() != null)
        {
            formParams.put("resetServiceDateMs", entryBean.getResetServiceDateMs().toString());
        }
        if (entryBean.getEngineHours() != null)
        {
            formParams.put("engineHours", entryBean.getEngineHours());
        }
        if (entryBean.getDaysOfService() != null)
        {
            formParams.put("daysOfService", entryBean.getDaysOfService().toString());
        }
        // category is a primitive int and is always sent; for example, 3 becomes "3".
        formParams.put("category",Integer.toString(entryBean.getCategory()));


        // Both flags are always present in the form, as "true" or "false".
        formParams.put("summarizedCost",Boolean.toString(entryBean.isSummarizedCost()));
        formParams.put("resetServiceTimer",Boolean.toString(entryBean.isResetServiceTimer()));

        return formParams;
    }

    @Override
    public boolean isMultipart()
    {
        // Returning true marks this request as multipart, which is how the form and file maps
        // above are carried.
        return true;
    }

    @Override
    public String getRequestData()
    {

        // Also provides a JSON form of the whole bean, with null fields written out.
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(entryBean);
    }

    @Override
    public void parseResponse(JsonObject responseObj)
    {

    }
}
