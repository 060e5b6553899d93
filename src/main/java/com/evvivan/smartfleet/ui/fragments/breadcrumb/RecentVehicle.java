package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

/**
 * A breadcrumb entry for a vehicle recently looked up.
 */
public class RecentVehicle implements EscapeObfuscation {

    /**
     * A string ID representing the vehicle that was looked up.
     */
    @SerializedName("vehicleId")
    private String vehicleId;

    /**
     * Represents the type of vehicle, used for setting a vehicle icon beside the lookup name.
     */
    @SerializedName("vehicleType")
    private int vehicleType;

    /**
     * Represents what type of trackee the breadcrumb history has been loaded for.
     */
    @SerializedName("trackeeType")
    private int trackeeType;

    /**
     * The name of the vehicle that was looked up.
     */
    @SerializedName("vehicleName")
    private String vehicleName;

    /**
     * Nullable; an entry stored without this key reads back as null, and the breadcrumb screen
     * then sends 0. Entries are kept as JSON in preferences, so changing any SerializedName value
     * stops earlier stored lists from filling that field.
     */
    @SerializedName("lastUpdateTime")
    private Long lastUpdateTime;

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getTrackeeType() {
        return trackeeType;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public int getVehicleType() {
        return vehicleType;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setTrackeeType(int trackeeType) {
        this.trackeeType = trackeeType;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public void setVehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }
}
