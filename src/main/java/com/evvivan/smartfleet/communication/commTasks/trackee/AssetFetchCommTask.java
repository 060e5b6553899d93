/*
 * Downloads all assets from the fleet service in pages of 500 and mirrors them into the local
 * Asset table. The public constructor starts a sync and builds a main-looper handler. After each
 * response, that handler either enqueues a follow-up task, which shares the same handlers, or
 * stores the final counts and sync time and notifies the caller. Static fields carry the offset
 * and server timestamp across the chained tasks. getPath must run before parseResponse, because it
 * loads the stored sync time that decides whether the table is wiped.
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
import com.evvivan.smartfleet.dbobjects.Asset;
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
 * Communication task to fetch the assets from server, page by page.
 *
 */

public class AssetFetchCommTask extends CommunicationTask {

    /**
     * Set in getPath. The value -1 means no completed sync is stored, and then offset 0 triggers a
     * full reload in parseResponse.
     */
    private long lastSyncTime;

    private final String fetchKey;
    private final String totalKey;
    private final String lastSyncTimeKey;
    private final CommunicationHandler callerHandler;
    private final CommunicationHandler internalHandler;

    /**
     * These are static so that the chain of tasks shares them. fetchedCount is the next offset,
     * generatedAtMillis is the first page's server time, and lastPageSize is the latest page size,
     * or -1 before a page is parsed.
     */
    private static int fetchedCount;
    private static long generatedAtMillis;
    private static int lastPageSize = -1;

    /**
     * Created once per sync and handed to every follow-up task, so each page reports here. Value 0
     * goes straight to the caller, while value 1 reaches the caller only after the last page.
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
                            // The follow-up task keeps the static offset, so after one full page
                            // it requests offset=500.
                            CommunicationService.getInstance().enqueue(new AssetFetchCommTask(internalHandler, callerHandler));
                        } else {
                            FileLogger.error("AdminVehicleCommTask", "All trackee downloaded.");
                            DatabaseManager dbManager = DatabaseManager.getInstance();
                            // The count covers every Asset row with no filter, and both keys are
                            // set to it.
                            int totalCount = dbManager.count(Asset.class, null);
                            AppPreferences.getInstance().putInt(fetchKey, totalCount);
                            AppPreferences.getInstance().putInt(totalKey, totalCount);
                            // The first page's server time is stored, so the next sync asks only
                            // for changes since this one began.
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
        lastSyncTime = AppPreferences.getInstance().getLong(lastSyncTimeKey, -1);
        // With offset 1000 and a stored time T, the path is
        // v3/assets?fromMobile=true&limit=500&offset=1000&lastSyncTime=T. With no stored time, the
        // last parameter is dropped.
        String url = getResponseType().name() + "/assets?fromMobile=true&limit=500&offset=" + fetchedCount;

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
        // Reset before each request, so the handler sees -1 and stops paging unless this
        // response's page size is stored.
        lastPageSize = -1;
        return "{}";
    }

    @Override
    public void parseResponse(JsonObject json) {

        // Only a first page with no stored sync time clears the whole Asset table and the fetched
        // count, and seeds the total from recordsFiltered.
        if (fetchedCount == 0 && lastSyncTime == -1) {
            FileLogger.error("AssetFetchCommTask", "First call deleting all vehicles.");

            DatabaseManager.getInstance().delete(Asset.class, null);
            AppPreferences.getInstance().remove(fetchKey);
            AppPreferences.getInstance().putInt(totalKey, json.get("recordsFiltered").getAsInt());
        }

        if (fetchedCount == 0) {
            // Set only from the first page, so the saved sync time marks when this sync started.
            generatedAtMillis = json.get("generatedAtInMillis").getAsLong();
        }


        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Asset>>() {
        }.getType();
        List<Asset> trackeeList = gson.fromJson(json.get("data").getAsJsonArray(), listType);
        Iterator<Asset> iterator = trackeeList.listIterator();
        // Counted before deleted records are removed, so the offset follows what the server
        // returned. A page of 500 with 2 deleted records still adds 500.
        lastPageSize = trackeeList.size();

        // Records marked deleted are taken out of the batch and handled one by one.
        while (iterator.hasNext()) {
            Asset record = iterator.next();
            if (record.deletedTrackee) {
                iterator.remove();
                DatabaseManager.getInstance().save(record);
            }
        }

        DatabaseManager.getInstance().saveAll(trackeeList);
        fetchedCount += lastPageSize;
    }

    /**
     * Continuation constructor. It takes the running sync's handler and touches no static state.
     */
    private AssetFetchCommTask(CommunicationHandler internalHandler, CommunicationHandler vehicleHandler) {
        super(null);
        this.callerHandler = vehicleHandler;
        this.internalHandler = internalHandler;
        this.handler = internalHandler;
        this.fetchKey = TrackeeType.ASSET.name() + "_FETCHED_COUNT";
        this.totalKey = TrackeeType.ASSET.name() + "_TOTAL_COUNT";
        this.lastSyncTimeKey = TrackeeType.ASSET.name() + "_LAST_FETCH_TIME";
    }

    /**
     * Resets the shared offset to 0 and the timestamp to -1, then builds the handler that chains
     * the pages.
     */
    public AssetFetchCommTask(CommunicationHandler vehicleHandler) {
        super(null);
        this.internalHandler = createInternalHandler();
        this.handler = internalHandler;
        this.fetchedCount = 0;
        this.callerHandler = vehicleHandler;
        this.generatedAtMillis = -1;
        this.fetchKey = TrackeeType.ASSET.name() + "_FETCHED_COUNT";
        this.totalKey = TrackeeType.ASSET.name() + "_TOTAL_COUNT";
        this.lastSyncTimeKey = TrackeeType.ASSET.name() + "_LAST_FETCH_TIME";
    }
}
