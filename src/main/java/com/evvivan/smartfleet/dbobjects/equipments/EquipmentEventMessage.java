package com.evvivan.smartfleet.dbobjects.equipments;

import com.evvivan.smartfleet.utility.ConnectionStatus;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

/**
 * Custody event for one equipment as received from the server, with an optional geolocation.
 */
public class EquipmentEventMessage {

    /**
     * Address for the geolocation of the equipment custody message.
     */
    @SerializedName("address")
    public String address;

    /**
     * Asset id of the asset the custody would be related to.
     */
    @SerializedName("assetId")
    public String assetId;

    /**
     * Asset name of the related asset.
     */
    @SerializedName("assetName")
    public String assetName;

    /**
     * Ble id of the associated ble tag.
     */
    @SerializedName("bleId")
    public String bleId;

    /**
     * Ble serial number of the associated ble tag.
     */
    @SerializedName("bleSerialNumber")
    public String bleSerialNumber;

    /**
     * Battery level of the associated ble tag.
     */
    @SerializedName("batteryLevel")
    public Double batteryLevel;

    /**
     * Category id of the related equipment.
     */
    @SerializedName("categoryId")
    public String categoryId;

    /**
     * Customer id.
     */
    @SerializedName("customerId")
    public int customerId;

    /**
     * Custody status of the related equipment.
     */
    @SerializedName("custodyStatus")
    public String custodyStatus;

    /**
     * Equipment id for the related equipment.
     */
    @SerializedName("equipmentId")
    public String equipmentId;

    /**
     * Equipment name of the equipment.
     */
    @SerializedName("equipmentName")
    public String equipmentName;

    /**
     * Equipment tracker id for the associated device.
     */
    @SerializedName("equipmentTrackerId")
    public String equipmentTrackerId;

    /**
     * Equipment tracker serial number for the associated device.
     */
    @SerializedName("equipmentTrackerSerialNum")
    public String equipmentTrackerSerialNum;

    /**
     * Event type.
     */
    @SerializedName("eventType")
    public String eventType;

    /**
     * Group id for the equipment.
     */
    @SerializedName("groupId")
    public String groupId;

    /**
     * Group name.
     */
    @SerializedName("groupName")
    public String groupName;

    /**
     * Latitude attribute for the geolocation of the equipment custody message.
     */
    @SerializedName("latitude")
    public Double latitude;

    /**
     * Location time when this equipment event occurred.
     */
    @SerializedName("locationTime")
    private String locationTime;

    /**
     * Longitude attribute for the geolocation of the equipment custody message.
     */
    @SerializedName("longitude")
    public Double longitude;

    /**
     * Mac address of the associated ble device.
     */
    @SerializedName("macAddress")
    public String macAddress;

    /**
     * Message type for this message.
     */
    @SerializedName("messageType")
    private String messageType;

    /**
     * Get location time in millis.
     * @return location time in millis.
     */
    public long getLocationTimeMillis() {
        // Has no blank check, unlike the other time getters, so locationTime must be present
        // before this is called.
        return Utils.parseDateTime(locationTime, true).getMillis();
    }

    /**
     * convert geo-located equipment message to an equipment location object.
     *
     * @return EquipmentLocation
     */
    public EquipmentLocation toEquipmentLocation() {

        // The protected fields are reachable here because both classes share a package.
        EquipmentLocation loc = new EquipmentLocation();
        loc.latitude = latitude;
        loc.longitude = longitude;
        loc.equipmentCount = 1;
        loc.lastContactedTime = locationTime;
        // Pre-filling the millis means getLastContactedTimeMillis will not parse locationTime
        // again.
        loc.lastContactedMillis = getLocationTimeMillis();
        loc.address = address;
        // The result is always marked Dropped, whatever custodyStatus the message carries, and
        // always counts one equipment.
        loc.custodyStatus = ConnectionStatus.Dropped.name();


        return loc;
    }
}
