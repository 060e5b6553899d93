/*
 * A speeding violation that holds the posted limit, the vehicle, peak and average speeds, and the
 * speeding duration, and writes them to and reads them from the JSON kept in the violation table's
 * parameter column.
 */
package violation;

import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.utility.ViolationType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

public class PslViolation extends Violation implements ViolationParams {

    @SerializedName("postedSpeedLimit")
    public Double postedSpeedLimit;

    @SerializedName("vehicleSpeed")
    public Double vehicleSpeed;

    @SerializedName("peakSpeed")
    public Double peakSpeed;

    @SerializedName("avgSpeed")
    public Double avgSpeed;

    @SerializedName("speedingDuration")
    public Long speedingDuration;


    public PslViolation() {
        super(ViolationType.PSL);
    }

    @Override
    public void fromJson(String json) {
        // A key is read only when it is present and not JSON null, so an absent key leaves its
        // field unchanged. Any exception, such as input that is not an object or a value that is
        // not a number, is logged and swallowed, and fields read before the failure keep their new
        // values.
        try {
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();

            if (jsonObject.has("postedSpeedLimit") && !jsonObject.get("postedSpeedLimit").isJsonNull()) {
                postedSpeedLimit = jsonObject.get("postedSpeedLimit").getAsDouble();
            }
            if (jsonObject.has("vehicleSpeed") && !jsonObject.get("vehicleSpeed").isJsonNull()) {
                vehicleSpeed = jsonObject.get("vehicleSpeed").getAsDouble();
            }
            if (jsonObject.has("peakSpeed") && !jsonObject.get("peakSpeed").isJsonNull()) {
                peakSpeed = jsonObject.get("peakSpeed").getAsDouble();
            }
            if (jsonObject.has("avgSpeed") && !jsonObject.get("avgSpeed").isJsonNull()) {
                avgSpeed = jsonObject.get("avgSpeed").getAsDouble();
            }
            if (jsonObject.has("speedingDuration") && !jsonObject.get("speedingDuration").isJsonNull()) {
                speedingDuration = jsonObject.get("speedingDuration").getAsLong();
            }
        } catch (Exception e) {
            Logger.error("PslViolation", "Error in parsing.", e);
        }
    }

    @Override
    public String toJson() {
        // Null fields are added as JSON nulls, which fromJson skips, so a null field is still null
        // after a round trip through the table.
        JsonObject json = new JsonObject();
        json.addProperty("postedSpeedLimit", postedSpeedLimit);
        json.addProperty("vehicleSpeed", vehicleSpeed);
        json.addProperty("peakSpeed", peakSpeed);
        json.addProperty("avgSpeed", avgSpeed);
        json.addProperty("speedingDuration", speedingDuration);
        return json.toString();
    }
}
