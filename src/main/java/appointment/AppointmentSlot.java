/*
 * Serializable appointment slot filled by Gson from the JSON names given in its annotations; only
 * the start timestamp is readable.
 */
package appointment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppointmentSlot implements Serializable
{
    @SerializedName("employeeID")
    private String employeeId;

    /**
     * Boxed Long, so it stays null when the JSON omits the field.
     */
    @SerializedName("startTimeTimestamp")
    private Long startTimestamp;

    @SerializedName("startTimeGmt")
    private Long startGmt;

    @SerializedName("timeZone")
    private String timeZone;

    @SerializedName("date")
    private String date;

    @SerializedName("startTime")
    private Long startTime;

    public Long getStartTimestamp()
    {
        return startTimestamp;
    }
}
