/*
 * Downloads every trackee of one type from the fleet web service in pages of 500 and mirrors them
 * into the local VehicleRecord table. The public constructor starts a sync and builds a
 * main-looper handler. After each response, that handler either enqueues a follow-up task, which
 * shares the same handlers, or stores the final counts and sync time and notifies the caller.
 * Static fields carry the paging offset and server timestamp across the chained tasks. getPath
 * must run before parseResponse, because it loads the stored sync time that decides whether the
 * table is wiped first.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import android.os.Looper;
import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import database.DatabaseManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Communication task to fetch the trackees of one type from server, page by page.
 *
 */

public class AdminVehicleCommTask extends CommunicationTask {

    /**
     * Set in getPath. The value -1 means no completed sync is stored, and then parseResponse
     * treats offset 0 as a full reload.
     */
    private long lastSyncTime;
    private final String fetchKey;
    private final String totalKey;
    private final String lastSyncTimeKey;

    private final CommunicationHandler callerHandler;
    private final CommunicationHandler internalHandler;
    private final TrackeeType trackeeType;
    /**
     * These are static so that the whole chain of tasks shares them. fetchedCount is the next
     * offset, generatedAtMillis is the server time from the first page, and lastPageSize is the
     * latest page size, or -1 before a page is parsed.
     */
    private static int fetchedCount;
    private static long generatedAtMillis;
    private static int lastPageSize = -1;

    /**
     * Built once per sync and passed to every follow-up task, so each page reports back here,
     * using the first task's keys and trackee type. The caller hears about value 1 only once the
     * last page is in.
     */
    private CommunicationHandler createInternalHandler() {
        return new CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (callerHandler != null) {
                            callerHandler.handleMessage(msg);
                        }
                        break;
                    case 1:
                        // A full page means more records may remain on the server.
                        if (lastPageSize >= 500) {
                            FileLogger.error("AdminVehicleCommTask", "More trackee to download. Send next call.");
                            // The new task leaves the static offset untouched. After two full
                            // pages it therefore requests offset=1000.
                            CommunicationService.getInstance().enqueue(new AdminVehicleCommTask(trackeeType, internalHandler, callerHandler));
                        } else {
                            FileLogger.error("AdminVehicleCommTask", "All trackee downloaded.");
                            DatabaseManager dbManager = DatabaseManager.getInstance();
                            // Both keys take the row count from the database rather than the
                            // server total, so rows kept from earlier syncs are included.
                            int totalCount = dbManager.count(VehicleRecord.class, "TRACKEE_TYPE_ID=" + trackeeType.getTypeConstant());
                            AppPreferences.getInstance().putInt(fetchKey, totalCount);
                            AppPreferences.getInstance().putInt(totalKey, totalCount);
                            // The first page's server time becomes the next lastSyncTime, so the
                            // following sync asks only for changes since this one began.
                            AppPreferences.getInstance().putLong(lastSyncTimeKey, generatedAtMillis);
                            if (callerHandler != null) {
                                callerHandler.handleMessage(msg);
                            }
                        }
                        break;
                }
            }
        };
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
    protected int getTimeoutMillis() {
        return 2 * 60 * 1000;
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        // Reloaded on each request and kept for parseResponse. With offset 500 and a stored time
        // T, the path ends in limit=500&offset=500&lastSyncTime=T. With no stored time, that
        // parameter is left out.
        lastSyncTime = AppPreferences.getInstance().getLong(lastSyncTimeKey, -1);
        String url = getResponseType().name() + "/trackees.json?fromMobile=true&trackeeTypeId=" + trackeeType.getTypeConstant() +
                "&limit=500&offset=" + fetchedCount;

        if (lastSyncTime > -1) {
            url += "&lastSyncTime=" + lastSyncTime;
        }

        return url;
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        // Clearing the size makes the handler read -1, which is below 500 and ends the chain,
        // unless this request's parseResponse stores a real size.
        lastPageSize = -1;
        return "{}";
    }

    @Override
    public void parseResponse(JsonObject json) {

        // Only a first page with no stored sync time wipes this type's rows and the fetched count,
        // and it seeds the total from recordsFiltered. Incremental syncs keep the existing rows.
        if (fetchedCount == 0 && lastSyncTime == -1) {
            FileLogger.error("AdminVehicleCommTask", "First call deleting all vehicles.");
            int trackeeTypeId = trackeeType.getTypeConstant();

            DatabaseManager.getInstance().delete(VehicleRecord.class, "TRACKEE_TYPE_ID=" + trackeeTypeId);
            AppPreferences.getInstance().remove(fetchKey);
            AppPreferences.getInstance().putInt(totalKey, json.get("recordsFiltered").getAsInt());
        }

        if (fetchedCount == 0) {
            // Only the first page sets this value, so later pages of the same sync cannot shift
            // the saved sync time.
            generatedAtMillis = json.get("generatedAtInMillis").getAsLong();
        }


        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<VehicleRecord>>() {
        }.getType();
        List<VehicleRecord> trackeeList = gson.fromJson(json.get("data").getAsJsonArray(), listType);
        Iterator<VehicleRecord> iterator = trackeeList.listIterator();
        // Taken before filtering, so the offset advances by what the server sent. A page of 500
        // with 3 records set aside still adds 500 and still triggers the next page.
        lastPageSize = trackeeList.size();

        // Records of another type or marked deleted are taken out of the batch and handled one by one.
        while (iterator.hasNext()) {
            VehicleRecord record = iterator.next();
            if (record.getTrackeeTypeId() == null || record.getTrackeeTypeId() != trackeeType.getTypeConstant() || record.deletedTrackee) {
                iterator.remove();
                DatabaseManager.getInstance().save(record);
            }
        }

        DatabaseManager.getInstance().saveAll(trackeeList);
        fetchedCount += lastPageSize;
    }

    /**
     * Continuation constructor. It reuses the running sync's internal handler and resets no static
     * state.
     */
    private AdminVehicleCommTask(TrackeeType trackeeType, CommunicationHandler internalHandler, CommunicationHandler vehicleHandler) {
        super(null);
        this.trackeeType = trackeeType;
        this.callerHandler = vehicleHandler;
        this.internalHandler = internalHandler;
        this.handler = internalHandler;
        this.fetchKey = trackeeType.name() + "_FETCHED_COUNT";
        this.totalKey = trackeeType.name() + "_TOTAL_COUNT";
        this.lastSyncTimeKey = trackeeType.name() + "_LAST_FETCH_TIME";
    }

    /**
     * Starts a sync by setting the shared offset to 0 and the timestamp to -1. It then creates the
     * handler that drives the paging.
     */
    public AdminVehicleCommTask(TrackeeType trackeeType, CommunicationHandler vehicleHandler) {
        super(null);
        this.internalHandler = createInternalHandler();
        this.handler = internalHandler;
        this.trackeeType = trackeeType;
        this.fetchedCount = 0;
        this.callerHandler = vehicleHandler;
        this.generatedAtMillis = -1;
        this.fetchKey = trackeeType.name() + "_FETCHED_COUNT";
        this.totalKey = trackeeType.name() + "_TOTAL_COUNT";
        this.lastSyncTimeKey = trackeeType.name() + "_LAST_FETCH_TIME";
    }
}
