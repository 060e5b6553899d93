/*
 * Uploads stored mobile usage events to the fleet web service in batches and deletes them once the
 * server replies. postEvent stores each event with a new stitch record; checkSendDataToServer
 * picks the oldest stored events and enqueues a task when enough are waiting; getPayload
 * serializes them, and parseResponse deletes the sent events with their stitch records and may run
 * the check again. The static sendInProgress flag is set by every constructor and cleared in
 * onError and parseResponse, and the check refuses to enqueue while it is set.
 */
package com.evvivan.smartfleet.communication.commTasks;

import app.gps.StitchRecord;
import app.gps.StitchThread;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.GpsPoint;
import com.evvivan.smartfleet.dbobjects.MobileUsage;
import com.evvivan.smartfleet.receivers.BluetoothDataReceiver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class MobileUsageCommTask extends CommunicationTask {

    private final List<MobileUsage> dataToSend;

    /**
     * When true, a successful reply triggers another check so remaining events keep flowing; the
     * shorter constructors pass true.
     */
    private final boolean autoProcessData;
    /**
     * When true, getPayload and parseResponse take every event in dataToSend, not only the leading
     * run of persistable ones; the shorter constructors pass false.
     */
    private final boolean forceSendData;

    private static boolean sendInProgress;

    public MobileUsageCommTask(List<MobileUsage> dataToSend) {
        this(dataToSend, null);
    }

    public MobileUsageCommTask(List<MobileUsage> dataToSend, CommunicationHandler handler) {
        this(dataToSend, true, handler);
    }

    public MobileUsageCommTask(List<MobileUsage> dataToSend, boolean autoProcessData, CommunicationHandler handler) {
        this(dataToSend, autoProcessData, false, handler);
    }

    public MobileUsageCommTask(List<MobileUsage> dataToSend, boolean autoProcessData, boolean forceSendData,
                               CommunicationHandler handler) {
        super(UserManager.getUserName(null), handler);
        this.dataToSend = dataToSend;
        this.autoProcessData = autoProcessData;
        this.forceSendData = forceSendData;
        // Set on construction rather than on enqueue, so a task counts as in progress from the
        // moment it is built.
        sendInProgress = true;
    }

    /**
     * Returns true only when it enqueued a task. It needs a connection, a valid session and no
     * pending send, then queries stored events ordered by timestamp ascending with a limit
     * argument of 20 and requires at least minimumEventCount of them. With continuousEvents only
     * the leading run of persistable events is kept: with minimumEventCount 5 and a batch whose
     * third event is not persistable, two events are sent and StitchThread is released; if the
     * first is not persistable, nothing is enqueued and it returns false.
     */
    public static synchronized boolean checkSendDataToServer(int minimumEventCount,
                                                             boolean continuousEvents) {
        if (!NetworkUtils.isOnline()) {
            FileLogger.info("MobileUsageCommTask", "checkSendDataToServer : No connectivity, returning.");
            return false;
        }

        if (!UserManager.hasValidSession()) {
            FileLogger.info("MobileUsageCommTask", "checkSendDataToServer : User is not logged in.");
            return false;
        }

        if (sendInProgress) {
            FileLogger.info("MobileUsageCommTask", "checkSendDataToServer : Call is already in progress return.");
            return false;
        }
        FileLogger.info("MobileUsageCommTask", "checkSendDataToServer : Going to check for data to send");
        if (DatabaseManager.getInstance().count(MobileUsage.class, null) >= minimumEventCount) {
            ArrayList<MobileUsage> dataToSend = DatabaseManager.getInstance().query(MobileUsage.class, null, "TIMESTAMP ASC", "20");
            if (dataToSend != null && dataToSend.size() >= minimumEventCount) {
                ArrayList<MobileUsage> finalData = new ArrayList<>();
                if (continuousEvents) {
                    for (MobileUsage event : dataToSend) {
                        if (event.isPersistable()) {
                            finalData.add(event);
                        } else {
                            StitchThread.getInstance().release();
                            break;
                        }
                    }
                } else {
                    // Persistability is not checked here, but the task still stops at the first
                    // non-persistable event when building its payload, since forceSendData is
                    // false.
                    finalData.addAll(dataToSend);
                }

                if (!finalData.isEmpty()) {
                    FileLogger.info("MobileUsageCommTask", "checkSendDataToServer : adding call for event size : " +
                            finalData.size());
                    MobileUsageCommTask task = new MobileUsageCommTask(finalData);
                    CommunicationService.getInstance().enqueue(task);

                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSendInProgress() {
        return sendInProgress;
    }

    /**
     * Stores the event together with a new stitch record, using the last OBD GPS fix when it is recent.
     */
    public static synchronized void postEvent(MobileUsage event) {
        if (event == null)
            return;

        FileLogger.debug("MobileUsageCommTask", "Posting event : " + event);

        StitchRecord lastReverseGeoRecord = new StitchRecord();
        GpsPoint lastCapturedGps = BluetoothDataReceiver.getInstance().getLastGpsData();

        // The OBD fix is used only if it is at most 6000 ms old: a fix 4000 ms old is copied into
        // the record, one 7000 ms old leaves the record without a GPS fix.
        if (lastCapturedGps != null && ((System.currentTimeMillis() - lastCapturedGps.time) <= (1000 * 6))) {
            FileLogger.debug("MobileUsageCommTask", "Data from OBD is present. Using it.");
            lastReverseGeoRecord.gpsFix = lastCapturedGps.toLocation();
            lastReverseGeoRecord.state = 3;
        }

        // The record is inserted before the event because the event keeps the record's timestamp
        // as its stitch record id, which parseResponse later uses to delete the record.
        DatabaseManager.getInstance().insert(lastReverseGeoRecord);

        event.setStitchRecordId(lastReverseGeoRecord.timestamp);
        DatabaseManager.getInstance().insert(event);
        event.setPosted(true);

        StitchThread.getInstance().release();
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v1;
    }

    @Override
    public String getExtraData() {
        return "resultFeed";
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/mobileevents/capture.json";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        String object = null;

        // Returns null when there is nothing to send. Unless forceSendData is set, serialization
        // stops at the first non-persistable event: five events whose third is not persistable
        // send two, logged as "Sending total 2 out of 5".
        if (dataToSend != null && !dataToSend.isEmpty()) {

            JsonArray array = new JsonArray();
            GsonBuilder builder = new GsonBuilder();
            builder.serializeSpecialFloatingPointValues();
            Gson gson = builder.create();
            for (MobileUsage mu : dataToSend) {
                if (forceSendData || mu.isPersistable()) {
                    array.add(gson.toJsonTree(mu));
                } else {
                    break;
                }
            }
            FileLogger.debug("MobileUsageCommTask", "Sending total " + array.size() + " out of " + dataToSend.size());
            object = gson.toJson(array);
        }

        FileLogger.debug("MobileUsageCommTask", "Final object sent : " + object);
        return object;
    }

    @Override
    public void onError(Exception ex) {
        super.onError(ex);
        // Clearing the flag lets a later check start a new upload; no events are deleted on error,
        // so the same ones are selected again.
        sendInProgress = false;
    }

    @Override
    public void parseResponse(JsonObject data) {

        if (dataToSend != null) {
            for (MobileUsage mu : dataToSend) {
                // Same leading-run rule as getPayload, so only sent events are deleted.
                if (!forceSendData && !mu.isPersistable()) {
                    break;
                }
                // The stitch record is removed by the ID saved in postEvent, before the event
                // itself is deleted.
                DatabaseManager.getInstance().deleteWhere(StitchRecord.class, "ID=" + mu.getStitchRecordId());

                DatabaseManager.getInstance().delete(mu);
            }
        }

        // Keep sending more data so that server queue gets populated.
        if (autoProcessData) {
            // this task is done, so the check below must not see it as still in progress
            sendInProgress = false;
            // The chain ends when this check returns false, for example when fewer than 5 events
            // remain or the oldest one is not persistable.
            checkSendDataToServer(5, true);
        } else {
            sendInProgress = false;
        }
    }
}
