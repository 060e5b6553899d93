/*
 * Pages appointment records from the server in blocks of 50 and keeps the local appointment table
 * in step with them. The constructor reads the last sync time from preferences, and getRequestData
 * sends that time with the page offset and, when positive, the total count. parseResponse decodes
 * the page and learns the total when the caller did not know it. It saves the server's generation
 * time as the new sync time on the last page or when it meets an appointment older than one year.
 * It also deletes rows for appointments the server marks as deleted, and purges old rows once the
 * stored sync time is more than a day old.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import database.DatabaseManager;

public class GetServiceAppoitnmentListCommTask extends CommunicationTask
{
    private final int offset;
    /**
     * The page size is used both in the query and in the last-page test.
     */
    private final int limit = 50;
    /**
     * Read once at construction, with 0 meaning no earlier sync. Writes made by parseResponse do
     * not change this task's copy.
     */
    private final Long lastSyncTime;
    /**
     * A negative value given by the caller means the total is unknown; it is then replaced from
     * the response.
     */
    private int totalCount;
    private List<ServiceAppointment> scheduleServiceHistoryBeanList;
    private boolean isOldData;
    private static final String TAG = "GetServiceAppoitnmentListCommTask";
    private String message;

    public GetServiceAppoitnmentListCommTask(int offset, int totalCount, CommunicationHandler resultHandler)
    {
        super(null, resultHandler);
        this.offset = offset;
        this.totalCount = totalCount;
        isOldData = false;
        lastSyncTime = AppPreferences.getInstance().getLong(
                "app.schedule.service.history.sync.time", 0L);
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
        return getServiceType().name() + "/serviceAppointment/fireStone/getAppointments";
    }

    @Override
    public String getRequestData()
    {

        // For example, offset 50, total 120 and sync time 5000 give
        // "fromMobile=true&limit=50&offset=50&totalCount=120&updateAt=5000".
        StringBuilder query = new StringBuilder("fromMobile=true");
        query.append("&limit=").append(limit).append("&offset=").append(offset);

        if (totalCount > 0)
        {
            query.append("&totalCount=").append(totalCount);
        }
        if (lastSyncTime > 0)
        {
            query.append("&updateAt=").append(lastSyncTime);
        }

        return query.toString();
    }

    @Override
    public void parseResponse(JsonObject responseObj)
    {
        if (responseObj.has("fireStoneServiceAppointments"))
        {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ServiceAppointment>>()
            {
            }.getType();
            scheduleServiceHistoryBeanList = gson.fromJson(
                    responseObj.get("fireStoneServiceAppointments").getAsJsonArray(), type);

            // A non-negative total supplied by the caller is kept even if the response reports a
            // different one.
            if (totalCount < 0)
            {
                totalCount = responseObj.get("totalCount").getAsInt();
            }
        }
        else if (responseObj.has("message"))
        {
            message = responseObj.get("message").getAsString();
        }

        Logger.debug(TAG, "offset " + offset);
        Logger.debug(TAG, "totalCount " + totalCount);

        // Last page reached: remember the server time for the next incremental sync
        if (totalCount >= 0 && offset + limit >= totalCount)
        {
            // For example, offset 50 with a total of 80 gives 50 + 50 = 100 ≥ 80, so this is the
            // last page. A total of 0 also counts as the last page. This step expects
            // generatedAtInMillis in the response.
            long genTime = responseObj.get("generatedAtInMillis").getAsLong();
            Logger.debug("GetServiceAppointmentListCommTask", " saving last sync time " + genTime);
            AppPreferences.getInstance().putLong(
                    "app.schedule.service.history.sync.time", genTime);
        }

        // Start of the UTC day one year before now; appointments with slot times before it are out
        // of range.
        long limitTime = DateTime.now(DateTimeZone.UTC).minusYears(1).withTimeAtStartOfDay().getMillis();
        int deleteCount;
        if (scheduleServiceHistoryBeanList != null)
        {
            // The page is walked in order, and the walk stops at the first out-of-range
            // appointment, so any later entries are neither deleted nor prepared.
            for (ServiceAppointment scheduleServiceHistoryBean : scheduleServiceHistoryBeanList)
            {
                if (scheduleServiceHistoryBean.getSlotTimestamp() >= limitTime)
                {
                    if (scheduleServiceHistoryBean.isDeleted())
                    {
                        // Single quotes are doubled so that an id containing a quote stays inside
                        // the SQL string literal of the where clause.
                        String appointmentId = String.valueOf(scheduleServiceHistoryBean.getAppointmentId())
                                .replace("'", "''");
                        deleteCount = DatabaseManager.getInstance().delete(ServiceAppointment.class,
                                "APPT_ID='" + appointmentId + "'");
                        Logger.debug(TAG, "deleteCount " + deleteCount + " for appointment id "
                                + scheduleServiceHistoryBean.getAppointmentId());
                    }
                    else
                    {
                        // Appointments that are not deleted only get their titles built here;
                        // nothing in this method stores them.
                        scheduleServiceHistoryBean.buildServiceTitles();
                    }
                }
                else
                {
                    // Meeting an old appointment saves the generation time and sets isOldData,
                    // whichever page this is.
                    long genTime = responseObj.get("generatedAtInMillis").getAsLong();
                    Logger
                            .debug("GetServiceAppointmentListCommTask",
                                    " saving last sync time as data is year older " + genTime);
                    AppPreferences.getInstance()
                            .putLong("app.schedule.service.history.sync.time",
                                    genTime);
                    isOldData = true;
                    break;
                }
            }
        }

        // Purge appointments older than the limit at most once a day
        if (lastSyncTime > 0)
        {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
            long purgeTime = 24 * 60 * 60 * 1000L;
            long currentTime = System.currentTimeMillis();
            // Compares device time with the stored sync time, which came from the server's
            // generatedAtInMillis.
            if (currentTime - lastSyncTime > purgeTime)
            {
                // Deletes every local appointment whose slot timestamp is before limitTime,
                // including rows that were never in this page.
                deleteCount = DatabaseManager.getInstance().delete(ServiceAppointment.class, "SLOT_TIMESTAMP<" + limitTime);
                Logger.debug(TAG, "deletedRows " + deleteCount);
            }
        }
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    /**
     * True when the walk above stopped at an appointment older than limitTime.
     */
    public boolean isOldData()
    {
        return isOldData;
    }
}
