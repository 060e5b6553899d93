package com.evvivan.smartfleet.dbobjects.equipments;

import com.evvivan.smartfleet.utility.ConnectionStatus;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO for EquipmentSyncData data received from the server.
 */
public class EquipmentSyncData implements Serializable {

    /**
     * Asset id.
     */
    @SerializedName("assetId")
    public String assetId;

    /**
     * battery percentage value.
     */
    @SerializedName("batteryPercentage")
    public Integer batteryPercentage;

    /**
     * vehicle id.
     */
    @SerializedName("vehicleId")
    public String vehicleId;

    /**
     * vehicle name.
     */
    @SerializedName("vehicleName")
    public String vehicleName;

    /**
     * Asset name.
     */
    @SerializedName("assetName")
    public String assetName;

    /**
     * Device type id for this device.
     */
    @SerializedName("deviceTypeId")
    public Integer deviceTypeId;

    /**
     * Equipment tracker device id.
     */
    @SerializedName("equipmentTrackerDeviceId")
    public String equipmentTrackerDeviceId;

    /**
     * Serial number of the device.
     */
    @SerializedName("deviceSerial")
    public String deviceSerial;

    /**
     * IMEI of the device.
     */
    @SerializedName("imei_meid")
    public String imeiMeid;

    /**
     * Location object for location details.
     */
    @SerializedName("location")
    public GeoLocation location;

    /**
     * Number of BLEs expected in the payload.
     */
    @SerializedName("bleCount")
    public Integer bleCount;

    /**
     * List of the BLE entries.
     */
    @SerializedName("bles")
    public List<BleEntry> bles;

    /**
     * Time when this message got generated.
     */
    @SerializedName("eventTime")
    public Long eventTime;

    /**
     * Time when this message was geo located.
     */
    @SerializedName("locationTime")
    public Long locationTime;

    /**
     * Message event type id.
     */
    @SerializedName("messageEventTypeId")
    public Integer messageEventTypeId;

    /**
     * Equipment tracker object altitude.
     */
    @SerializedName("altitude")
    public Double altitude;

    /**
     * Message type.
     */
    @SerializedName("messageType")
    public String messageType;

    /**
     * Azimuth attribute of the device.
     */
    @SerializedName("azimuth")
    public Integer azimuth;

    /**
     * Message type id.
     */
    @SerializedName("messageTypeId")
    public Integer messageTypeId;

    /**
     * Vendor type id.
     */
    @SerializedName("vendorTypeId")
    public Integer vendorTypeId;

    /**
     * group id.
     */
    @SerializedName("groupId")
    public String groupId;

    /**
     * group name.
     */
    @SerializedName("groupName")
    public String groupName;

    /**
     * Class representing location.
     */
    public static class GeoLocation {
        /**
         * Latitude attribute for equipment location.
         */
        @SerializedName("latitude")
        public Double latitude;

        /**
         * Longitude attribute for equipment location.
         */
        @SerializedName("longitude")
        public Double longitude;
    }

    /**
     * Converts this sync data into an equipment update.
     *
     * @return equipment update object.
     */
    public AssetEquipment toEquipmentUpdate() {
        // Location fields are null when the payload has no location object.
        AssetEquipment equipment = new AssetEquipment();
        equipment.latitude = location != null ? location.latitude : null;
        equipment.longitude = location != null ? location.longitude : null;
        equipment.assetId = assetId;
        equipment.assetName = assetName;
        equipment.assetGroupId = groupId;
        equipment.assetGroupName = groupName;
        equipment.tracerSerialNum = deviceSerial;
        // The count starts at 0 and goes up once per BLE entry that has a non-blank equipmentId;
        // bleCount is not consulted. For example, three entries with one blank id give 2.
        equipment.equipmentCount = 0;
        // A sync update always marks custody as With.
        equipment.custodyStatus = ConnectionStatus.With.name();
        // Without eventTime, the time fields keep the defaults from AssetEquipment, and the keys
        // below copy that millis value.
        if (eventTime != null) {
            equipment.lastContactedMillis = eventTime;
            equipment.lastContactedTime =
                    new DateTime(eventTime).withZone(DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss");

        }

        if (bles != null && !bles.isEmpty()) {
            for (BleEntry entry : bles) {
                // Entries without an equipment id are skipped and neither listed nor counted.
                if (Utils.isBlankString(entry.equipmentId)) {
                    continue;
                }

                // The list is created lazily, so equipments stays null when no entry qualifies.
                if (equipment.equipments == null) {
                    equipment.equipments = new ArrayList<>();
                }
                // Duplicate ids are neither removed nor checked, so the same equipment can appear
                // and be counted twice. Every key shares the event time.
                equipment.equipments.add(new EquipmentLocation.EquipmentKey(entry.equipmentId,
                        equipment.lastContactedMillis));
                equipment.equipmentCount++;
            }
        }

        return equipment;
    }

    /**
     * Class to represent each ble entry in the event payload.
     */
    public static class BleEntry {

        /**
         * equipment category id.
         */
        @SerializedName("categoryId")
        public String categoryId;

        /**
         * equipment category name.
         */
        @SerializedName("categoryName")
        public String categoryName;

        /**
         * asset associated with this ble.
         */
        @SerializedName("assetId")
        public String assetId;

        /**
         * asset name associated with this ble.
         */
        @SerializedName("assetName")
        public String assetName;

        /**
         * group id for the asset associated with this ble.
         */
        @SerializedName("assetGroupId")
        public String assetGroupId;

        /**
         * group name for the asset associated with this ble.
         */
        @SerializedName("assetGroupName")
        public String assetGroupName;

        /**
         * ble id.
         */
        @SerializedName("bleId")
        public String bleId;

        /**
         * equipment id.
         */
        @SerializedName("equipmentId")
        public String equipmentId;

        /**
         * Equipment name associated with this ble.
         */
        @SerializedName("equipmentName")
        public String equipmentName;

        /**
         * mac address.
         */
        @SerializedName("macAddress")
        public String macAddress;

        /**
         * group id for the equipment.
         */
        @SerializedName("groupId")
        public String groupId;

        /**
         * group name for the equipment.
         */
        @SerializedName("groupName")
        public String groupName;

        /**
         * equipment tracker serial number.
         */
        @SerializedName("equipmentTrackerSerialNum")
        public String equipmentTrackerSerialNum;

        /**
         * equipment tracker device id.
         */
        @SerializedName("equipmentTrackerDeviceId")
        public String equipmentTrackerDeviceId;
    }
}
