/*
 * Groups a serial number, an app id and a list of trip events under the JSON keys that Gson reads
 * and writes.
 */
package app.trip.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventUploadRequest {
    @SerializedName("serialNum")
    public String serialNum;

    @SerializedName("appId")
    public Integer appId;

    @SerializedName("dataList")
    public ArrayList<MophoTripEvent> events;
}
