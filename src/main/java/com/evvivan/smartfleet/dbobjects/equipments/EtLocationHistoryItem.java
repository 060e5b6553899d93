/*
 * Holds one point of an equipment's location history, with Gson mapping JSON keys onto the private
 * fields. The getters convert on demand: the location time string is parsed into epoch millis, the
 * custody text is mapped to a ConnectionStatus, and the coordinates can be checked for usability.
 * Only the address can be changed after creation.
 */
package com.evvivan.smartfleet.dbobjects.equipments;

import com.evvivan.smartfleet.utility.ConnectionStatus;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

/**
 * Basic DTO representing an equipment location history item.
 */
public class EtLocationHistoryItem implements EscapeObfuscation {

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("custodyStatus")
    private String custodyStatus;

    @SerializedName("groupId")
    private String groupId;

    @SerializedName("groupName")
    private String groupName;

    @SerializedName("address")
    private String address;

    @SerializedName("locationTime")
    private String locationTime;

    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("assetName")
    private String assetName;

    public EtLocationHistoryItem() {

    }

    /**
     * get address
     *
     * @return address
     */
    public String getAddress() {
        return address;
    }

    /**
     * getAssetName
     *
     * @return assetName
     */
    public String getAssetName() {
        return assetName;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * getLatitude
     *
     * @return latitude
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * getLocationTimeMillis
     *
     * @return location time in millis, or null if it is blank
     */
    public Long getLocationTimeMillis() {
        // A blank locationTime returns null rather than being parsed. The result is not cached, so
        // each call parses the string again.
        if (!Utils.isBlankString(locationTime)) {
            return Utils.parseDateTime(locationTime, true).getMillis();

        }
        return null;

    }

    /**
     * get longitude
     *
     * @return longitude
     */
    public Double getLongitude() {
        return longitude;
    }

    public ConnectionStatus getCustodyStatus() {
        // The stored text is converted on each call; ConnectionStatus.fromText decides what a null
        // or unrecognised value maps to.
        return ConnectionStatus.fromText(this.custodyStatus);
    }

    public boolean hasValidCoordinates() {
        // The null checks come first so that the later comparisons never unbox a null. Zero in
        // either coordinate counts as invalid, so latitude 0.0 with longitude 12.5 still returns
        // false, as does NaN.
        return (latitude != null && longitude != null && latitude != 0 && longitude != 0 && !Double.isNaN(latitude) && !Double.isNaN(
                longitude));
    }

    /**
     * setAddress
     *
     * @param address from address
     */
    public void setAddress(String address) {
        this.address = address;
    }
}
