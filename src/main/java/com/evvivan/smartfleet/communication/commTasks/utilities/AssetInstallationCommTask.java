/*
 * Sends one asset-to-device association to the fleet web service as a raw JSON body. The body
 * holds a serial number, an asset id, a comment, the creation time and a GPS fix. The task asks
 * the base class for a stitch record by returning true from needsStitchRecord. getPayload then
 * places whatever getStitchRecord() returns at that moment into the location field. The server's
 * reply is not read.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities;

import app.gps.GpsFix;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Communication task to associate an asset with a device.
 */
public class AssetInstallationCommTask extends SendDataRequest {

    private final String serialNum;
    private final String assetId;
    private final String comments;
    private final long timeStamp;

    public AssetInstallationCommTask(String serialNum, String assetId, String comments) {

        super(null);

        this.serialNum = serialNum;
        this.assetId = assetId;
        this.comments = comments;
        // Captured once when the task is built, in milliseconds since the epoch, so a request sent
        // later still reports when it was created.
        this.timeStamp = System.currentTimeMillis();
    }

    @Override
    public boolean needsStitchRecord() {
        return true;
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
        // getResponseType() is v1 and name() gives the enum's own name, so the path is always
        // "v1/device/associate.json".
        return getResponseType().name() + "/device/associate.json";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        // A new DTO is built on every call, so calling getPayload twice can give different
        // location values if the stitch record has changed between calls.
        AssetInstallationSubmitData data = new AssetInstallationSubmitData();
        data.assetId = this.assetId;
        data.serialNum = this.serialNum;
        data.comment = this.comments;
        data.time = this.timeStamp;
        // Filled from the base class's stitch record, which needsStitchRecord requests above.
        data.location = getStitchRecord();
        // Gson writes the @SerializedName keys. Under default settings it leaves out a null
        // comment, asset id or location, while time is always written because it is a primitive.
        return new Gson().toJson(data);
    }

    @Override
    public void parseResponse(JsonObject json) {

    }

    @Override
    public String getTag() {
        return "COMM_TAG_ASSET_INSTALLATION";
    }

    private static class AssetInstallationSubmitData implements EscapeObfuscation {

        @SerializedName("assetId")
        String assetId;

        @SerializedName("serialNum")
        String serialNum;

        @SerializedName("comment")
        String comment;

        @SerializedName("time")
        long time;

        @SerializedName("location")
        GpsFix location;

        /**
         * Lists every field, with strings in single quotes and the GPS fix rendered by its own
         * toString.
         */
        @Override
        public String toString() {
            return "AssetInstallationSubmitData{"
                    + "assetId='" + assetId + '\''
                    + ", serialNum='" + serialNum + '\''
                    + ", comment='" + comment + '\''
                    + ", time=" + time
                    + ", location=" + location
                    + '}';
        }
    }
}
