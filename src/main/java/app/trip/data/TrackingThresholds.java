/*
 * Four integer thresholds that Gson reads or writes under the JSON keys trackON, trackOFF,
 * speedingThreshold and idlingThreshold.
 */
package app.trip.data;

import com.google.gson.annotations.SerializedName;

public class TrackingThresholds {

    @SerializedName("trackON")
    public int trackOn;

    @SerializedName("trackOFF")
    public int trackOff;

    @SerializedName("speedingThreshold")
    public int speedingThreshold;

    @SerializedName("idlingThreshold")
    public int idlingThreshold;
}
