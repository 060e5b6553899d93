package com.evvivan.framework.communication;

import android.os.Message;

import app.gps.ReverseGeocoder;
import app.gps.StitchRecord;
import app.gps.StitchThread;
import database.DatabaseManager;
import com.evvivan.framework.util.FileLogger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 Queue for {@link SendDataRequest} requests. All the send data
 requests are stored in the database so that they can be sent to the server
 even after the app was restarted. Records are removed once their requests are processed.

 Errors are handled via callbacks on the {@link CommunicationTask} object.
 */
public class SendDataQueue {

    /**
     * The list is static and shared by all instances. The constructor clears it and reloads it
     * from the database so that memory matches the stored records.
     */
    private static final CopyOnWriteArrayList items = new CopyOnWriteArrayList();

    /**
     * Reset when a send fails or the loop ends. It stays true after the no-network throw in
     * processAll.
     */
    private boolean sending = false;

    SendDataQueue() {
        items.clear();
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        // Record IDs are the millisecond enqueue times from add, kept distinct and increasing, so
        // ascending ID order restores the enqueue order.
        ArrayList al = dbMgr.queryOrdered(SendDataRecord.class, null, "ID ASC");
        SendDataRequest task;
        if (al != null && !al.isEmpty()) {
            Gson gson = new Gson();
            Class loadClass;
            for (Object aL : al) {
                SendDataRecord record = (SendDataRecord) aL;
                try {
                    // An unknown tag is reported and the record stays in the database, so it is
                    // tried again on the next load.
                    loadClass = CommunicationService.config.getClassForTag(record.className);
                    if (loadClass != null) {
                        FileLogger.info("SendDataQueue", "Loading Data for TAG : " + record.className);
                        task = (SendDataRequest) gson.fromJson(record.requestData, loadClass);
                        // queuedTime is transient and was not stored, so it is restored from the
                        // record ID that removeHead deletes by.
                        task.queuedTime = record.recordId;
                        items.add(task);
                    } else {
                        // Report that the record could not be restored.
                        CommunicationService.config.reportError("SEND_DATA_PARSE_ERROR", record.toString(), null);
                    }
                } catch (JsonSyntaxException e) {
                    FileLogger.error("SendDataQueue", "Json Exception for record : " + record, e);
                    CommunicationService.config.reportError("SEND_DATA_PARSE_ERROR", record.toString(), e);
                } catch (NullPointerException e) {
                    FileLogger.error("SendDataQueue", "NullPointerException for record : " + record, e);
                    CommunicationService.config.reportError("SEND_DATA_PARSE_ERROR", record.toString(), e);
                }
            }
        }
        ReverseGeocoder.getInstance().initialize();
    }

    /**
     Checks if the request at the head of the queue is ready for processing.
     The head is ready if it is missing, redundant or its stitch record is ready.

     @return boolean true if the head of the queue is ready for processing.
     */
    boolean isHeadReady() {
        // An empty queue counts as ready. canPerformSendData checks emptiness separately.
        if (isEmpty()) {
            return true;
        }
        SendDataRequest send = peekHead();
        return send == null || send.isRedundant() || send.isStitchReady();

    }

    /**
     Clears the queue and deletes all stored send data records, with their stitch records,
     from the Database.
     */
    void reload() {
        items.clear();
        DatabaseManager dbMgr = DatabaseManager.getInstance();

        ArrayList al = dbMgr.queryOrdered(SendDataRecord.class, null, "ID ASC");
        SendDataRequest task;
        if (al != null && !al.isEmpty()) {
            Gson gson = new Gson();
            for (Object aL : al) {
                SendDataRecord record = (SendDataRecord) aL;
                try {
                    // The JSON is parsed here only to find the stitch record ID. If parsing fails,
                    // the error is logged and both records stay in the database.
                    task = (SendDataRequest) gson.fromJson(record.requestData, CommunicationService.config.getClassForTag(record.className));
                    task.queuedTime = record.recordId;
                    if (task.stitchRecordId > -1) {
                        dbMgr.delete(StitchRecord.class, "ID=" + task.stitchRecordId);
                    }
                    dbMgr.delete(SendDataRecord.class, "ID=" + record.recordId);
                } catch (Exception e) {
                    FileLogger.error("SendDataQueue", "Exception", e);
                }
            }
        }
    }

    /**
     This is the main processing method that handles the tasks inside the queue. It runs
     till {@link #isEmpty()} is true or the head is not stitch ready, and rethrows the
     first error.
     */
    public void processAll() throws CommunicationException {

        while (!isEmpty()) {
            sending = true;

            SendDataRequest task = peekHead();

            // Redundant requests are removed, with their database records, without executing.
            if (task == null || task.isRedundant()) {
                removeHead();
                continue;
            }

            // Stops at the first head that is not ready and returns without an error, so send
            // order is preserved.
            if (!peekHead().isStitchReady()) {
                break;
            }

            // This is thrown outside the try, so the head stays queued, no handler message is sent
            // and onException is not called.
            if (!NetworkUtils.isNetworkAvailable()) {
                throw new CommunicationException(-101, CommunicationService.config.getNoNetworkMessage());
            }

            try {
                task.execute();
                // Report success to the task's handler.
                if (task.handler != null) {
                    Message message = new Message();
                    message.what = 1;
                    task.handler.sendMessage(message);
                }
                // The head is removed only after success. If the process dies before this line,
                // the request is sent again after restart.
                removeHead();
            } catch (Exception e) {
                // A request that marked itself redundant during execute is dropped instead of
                // being retried.
                if (task.isRedundant()) {
                    removeHead();
                } else {
                    if (task.handler != null) {
                        Message message = new Message();
                        message.what = 0;
                        message.obj = e;
                        task.handler.sendMessage(message);
                    }
                    task.onError(e);
                    // Do not remove the task until it has been finished.
                    sending = false;
                    // The failed request stays at the head and is retried on a later pass after
                    // the service's backoff.
                    throw e;
                }
            }
        }

        sending = false;
    }

    boolean containsType(Class cls) {
        if (isEmpty()) {
            return false;
        }
        for (Object item : items) {
            SendDataRequest request = (SendDataRequest) item;
            if (cls.isInstance(request)) {
                return true;
            }
        }
        return false;
    }

    /**
     Checks if the queue is empty.

     @return boolean true if the queue is empty.
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     Determines whether or not items in the queue are being sent.
     Wrapper method for {@link #sending}

     @return boolean true while the queue is being processed.
     */
    public boolean isSending() {
        return sending;
    }

    public boolean isExecuting() {
        return isSending();
    }

    /**
     Add a task to the tail of the queue.

     @param request Task being added to the queue.
     */
    void add(SendDataRequest request) {
        long now = System.currentTimeMillis();
        // A request added in the same millisecond as one still queued takes the next free one, so
        // each record keeps its own ID and the IDs still follow the enqueue order.
        for (Object item : items) {
            now = Math.max(now, ((SendDataRequest) item).queuedTime + 1);
        }
        // The same value becomes the database record ID, which lets removeHead delete the record
        // by queuedTime.
        request.queuedTime = now;

        if (request.needsStitchRecord()) {
            StitchRecord s = new StitchRecord();
            s.timestamp = now;
            // The stitch record's timestamp serves as its database ID.
            request.stitchRecordId = s.timestamp;
            DatabaseManager dbManager = DatabaseManager.getInstance();
            dbManager.insert(s);
            // Called only after the stitch record has been stored.
            StitchThread.getInstance().release();
        }

        items.add(request);
        DatabaseManager dbManager = DatabaseManager.getInstance();
        // Serialized after stitchRecordId is set, so the stored JSON keeps the link to the stitch
        // record.
        dbManager.insert(new SendDataRecord(now, request.toJson(), request.getTag()));
    }

    /**
     Returns the Send Data request at the head of the queue and returns it. The element is not
     removed from the queue and the return value can be null if there is no element in the
     queue.

     @return The {@link SendDataRequest} at the head of the queue.
     */
    SendDataRequest peekHead() {
        if (!isEmpty()) {
            return (SendDataRequest) items.get(0);
        }
        return null;
    }

    /**
     Remove the head of the queue, deletes its records and returns it. The return value can be null.

     @return The {@link SendDataRequest} at the head of the queue.
     */
    SendDataRequest removeHead() {
        if (!isEmpty()) {
            SendDataRequest rec = (SendDataRequest) items.remove(0);
            // A stitch record is deleted only for positive IDs.
            if (rec.stitchRecordId > 0) {
                DatabaseManager dbManager = DatabaseManager.getInstance();
                dbManager.delete(StitchRecord.class, "ID=" + rec.stitchRecordId);
            }

            DatabaseManager dbManager = DatabaseManager.getInstance();
            // queuedTime equals the record ID written in add or restored on load.
            dbManager.delete(SendDataRecord.class, "ID=" + rec.queuedTime);
            return rec;
        }
        return null;
    }

    /**
     Number of requests pending in the queue.

     @return Number of requests that are in the queue.
     */
    public int size() {
        return items.size();
    }
}
