package com.evvivan.smartfleet.dbobjects.equipments;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * POJO for EquipmentSummary data received from the server.
 */
public class EquipmentSummary implements Serializable {

    /**
     * Name of the equipment record.
     */
    @SerializedName("equipmentName")
    public String equipmentName;

    /**
     * Serial number of the hardware associated with the record.
     */
    @SerializedName("serialNumber")
    public String serialNumber;

    /**
     * MAC address of the BLE tracker currently attached to the equipment.
     */
    @SerializedName("macAddress")
    public String macAddress;

    /**
     * Battery level of the BLE tracker of the equipment.
     */
    @SerializedName("batteryLevel")
    public int batteryLevel;

    /**
     * UUID of the BLE tracker card currently attached to the equipment.
     */
    @SerializedName("bleId")
    public String bleId;

    /**
     * Vendor ID of the equipment record.
     */
    @SerializedName("vendorId")
    public int vendorId;

    /**
     * ID of the equipment record.
     */
    @SerializedName("equipmentId")
    public String equipmentId;

    /**
     * Status of the equipment record.
     */
    @SerializedName("recordStatus")
    public int recordStatus;

    /**
     * Compares 2 object based on mac address.
     *
     * @param o Some object
     * @return True, if the object and current object are the same.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EquipmentSummary that = (EquipmentSummary) o;

        return this.macAddress.equals(that.macAddress);
    }

    /**
     * Hashes macAddress only, to stay consistent with equals. macAddress must be non-null.
     */
    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }

    /**
     * Returns the MAC address, so list displays show the tracker rather than the equipment name.
     */
    @Override
    public String toString() {
        return macAddress;
    }
}
