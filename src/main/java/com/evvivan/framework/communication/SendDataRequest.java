package com.evvivan.framework.communication;

import app.gps.GpsFix;
import app.gps.StitchRecord;
import database.DatabaseManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 This class should be used for requests which need not be sent to the remote side
 immediately. They are stored in the database by the SendDataQueue so that they survive
 a restart of the app.

 Requests added in the SendDataQueue will always be executed. Use markRedundant on the request
 if you want it to be dropped.
 */
public abstract class SendDataRequest extends CommunicationTask {

    /**
     * The field is not transient, so Gson stores it in the JSON and the flag is restored after a
     * restart.
     */
    private boolean isRedundant = false;

    // ID of this request's record in the database. Not part of the JSON.
    public transient long queuedTime;

    /**
     ID of the stitch record of this request, or -1 if there is none.

     Use this field only if {@link #needsStitchRecord()} is true.
     */
    public long stitchRecordId = -1;

    /**
     This method becomes {@code true} once the task is marked redundant.
     {@link CommunicationService} then knows whether to execute the method or not.

     @return {@link Boolean} value stating if task is to be deleted.
     */
    public boolean isRedundant() {
        return isRedundant;
    }

    /**
     This method is called by the client to specify that the request should not be
     executed by the {@link CommunicationService}.
     <p/>
     The service will simply delete it from the queue.
     */
    public void markRedundant() {
        this.isRedundant = true;
    }

    /**
     Indicates whether this request needs a stitch record. If {@code true}, the request is not
     sent until its stitch record is complete.
     */
    public boolean needsStitchRecord() {
        return false;
    }

    @Override
    protected int getTimeoutMillis() {
        // Send requests get 60 seconds.
        return 60000;
    }

    /**
     Instantiate a new instance of this class.
     */
    public SendDataRequest(String tag) {
        super(tag);
    }

    public SendDataRequest(String tag, CommunicationHandler handler) {
        super(tag, handler);
    }

    /**
     * Get the tag stored with the request's database record, used to find the request's class
     * when the queue is loaded again.
     *
     * @return The tag of this request.
     */
    public abstract String getTag();

    /**
     * Returns the GpsFix of this request's stitch record.
     *
     * @return The GpsFix, or null if no stitch record is found.
     */
    protected GpsFix getStitchRecord() {
        // Only the first matching stitch record is used.
        if (stitchRecordId > -1) {
            DatabaseManager dbMgr = DatabaseManager.getInstance();
            ArrayList al = dbMgr.query(StitchRecord.class, "ID=" + stitchRecordId);
            if (al != null && !al.isEmpty()) {
                StitchRecord sr = (StitchRecord) al.get(0);
                return sr.gpsFix;
            }
        }

        // No stitch record found
        return null;
    }


    /**
     * Indicates if request is now ready for network activity.
     *
     * @return true if no stitch record is needed or found, or the stitch record is complete.
     */
    public boolean isStitchReady() {
        // Returns true when the request needs no stitch record, when stitchRecordId is not
        // positive, or when no record is found, so a missing record never blocks the queue.
        // Otherwise it is ready once the stitcher has processed the record (synced or ignored).
        if (stitchRecordId > 0 && needsStitchRecord()) {
            DatabaseManager dbMgr = DatabaseManager.getInstance();
            ArrayList al = dbMgr.query(StitchRecord.class, "ID=" + stitchRecordId);
            if (al != null && !al.isEmpty()) {
                StitchRecord sr = (StitchRecord) al.get(0);
                return sr.state != StitchRecord.PENDING;
            }
        }

        // No stitch record found so continue...
        return true;
    }

    public String toJson() {
        GsonBuilder gsonb = new GsonBuilder();
        // Without this, Gson throws on NaN or infinite float and double fields.
        gsonb.serializeSpecialFloatingPointValues();
        Gson gson = gsonb.create();
        // Serializes the runtime subclass fields. Gson skips transient fields, so queuedTime is
        // not stored.
        return gson.toJson(this);
    }
}
