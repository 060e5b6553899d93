package com.evvivan.smartfleet.dbobjects.equipments;

import com.evvivan.smartfleet.utility.ConnectionStatus;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Object used to hold data about the equipments fetched from cloud.
 */
public class EtEquipment implements EquipmentRecord, EscapeObfuscation, Serializable {

    /**
     * ID for the category to which the equipment belongs.
     */
    @SerializedName("categoryId")
    private String categoryId;

    /**
     * Last known assignee of the equipment.
     */
    @SerializedName("assignee")
    private String assignee;

    /**
     * Battery level of the BLE tracker of the equipment.
     */
    @SerializedName("batteryLevel")
    private Integer batteryLevel;

    /**
     * Last known latitude of the equipment.
     */
    @SerializedName("latitude")
    private Double latitude;

    /**
     * Last known longitude of the equipment.
     */
    @SerializedName("longitude")
    private Double longitude;

    /**
     * Last known custody status of the equipment.
     */
    @SerializedName("custodyStatus")
    private String custodyStatus;

    /**
     * ID for the group of the equipment.
     */
    @SerializedName("groupId")
    private String groupId;

    /**
     * Name for the group of the equipment.
     */
    @SerializedName("groupName")
    private String groupName;

    /**
     * Last known address of the equipment.
     */
    @SerializedName("lastKnownAddress")
    private String lastKnownAddress;

    /**
     * Last seen time for the Equipment location.
     */
    @SerializedName("lastContactedTime")
    private String lastContactedTime;

    /**
     * ID of the asset to which the equipment is currently attached.
     */
    @SerializedName("assetId")
    private String assetId;

    /**
     * Name of the asset to which the equipment is currently attached.
     */
    @SerializedName("assetName")
    private String assetName;

    /**
     * ID of the group that the asset is part of.
     */
    @SerializedName("assetGroupId")
    private String assetGroupId;

    /**
     * Name of the group that the asset is part of.
     */
    @SerializedName("assetGroupName")
    private String assetGroupName;

    /**
     * ID of the current asset.
     */
    @SerializedName("currentAssetId")
    private String currentAssetId;

    /**
     * Name of the current asset.
     */
    @SerializedName("currentAssetName")
    private String currentAssetName;

    /**
     * Serial number of the tracker assigned to the equipment.
     */
    @SerializedName("equipmentTrackerSerialNum")
    private String equipmentTrackerSerialNum;

    /**
     * Device ID of the tracker assigned to the equipment.
     */
    @SerializedName("equipmentTrackerDeviceId")
    private String equipmentTrackerDeviceId;

    /**
     * Serial number of the current equipment tracker.
     */
    @SerializedName("currentEquipmentTrackerSerialNum")
    private String currentEquipmentTrackerSerialNum;

    /**
     * Vendor name of the equipment record.
     */
    @SerializedName("purchaseVendor")
    private String purchaseVendor;

    /**
     * Purchase price of the equipment record.
     */
    @SerializedName("purchasePrice")
    private Double purchasePrice;

    /**
     * Purchase date of the equipment record.
     */
    @SerializedName("purchaseDate")
    private String purchaseDate;

    /**
     * Valid date for the warranty of the equipment record.
     */
    @SerializedName("warrantyExp")
    private String warrantyExp;

    /**
     * In-service date of the equipment.
     */
    @SerializedName("inServiceDate")
    private String inServiceDate;

    /**
     * Name of the category to which the equipment belongs.
     */
    @SerializedName("categoryName")
    private String categoryName;

    /**
     * Out-of-service date of the equipment.
     */
    @SerializedName("outServiceDate")
    private String outServiceDate;

    /**
     * Name of the brand of the equipment.
     */
    @SerializedName("brand")
    private String brand;

    /**
     * Model of the equipment.
     */
    @SerializedName("model")
    private String model;

    /**
     * Name of the equipment.
     */
    @SerializedName("name")
    private String name;

    /**
     * ID of the equipment record.
     */
    @SerializedName("equipmentId")
    private String equipmentId;

    /**
     * UUID of the BLE tracker card currently attached to the equipment.
     */
    @SerializedName("bleId")
    private String bleId;

    /**
     * MAC address of the BLE tracker currently attached to the equipment.
     */
    @SerializedName("macAddress")
    private String macAddress;

    /**
     * Serial number of the BLE tracker currently attached to the equipment.
     */
    @SerializedName("bleSerialNumber")
    private String bleSerialNumber;

    /**
     * Estimated service life of the equipment.
     */
    @SerializedName("estServiceLife")
    private Integer estServiceLife;

    /**
     * Labels of the equipment.
     */
    @SerializedName("labels")
    private String labels;

    /**
     * Media links as a JSON array of strings.
     */
    @SerializedName("mediaLinks")
    private String mediaLinks;

    /**
     * Vehicle ID of the vehicle to which this equipment is assigned.
     */
    @SerializedName("vehicleId")
    private String vehicleId;

    /**
     * Name of the vehicle to which this equipment is assigned.
     */
    @SerializedName("vechicleName")
    private String vehicleName;

    /**
     * Source tag of the record (not serialized).
     */
    private String sourceTag;

    /**
     * Whether the equipment is enabled (not serialized).
     */
    private boolean enabled;

    /**
     * Constructor to create EtEquipment.
     */
    public EtEquipment() {
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Expects mediaLinks to hold a JSON array of strings and returns its first entry; a null or
     * blank value is returned unchanged instead of being parsed.
     */
    public String getFirstMediaLink() {

        if (!Utils.isBlankString(mediaLinks)) {
            // The TypeToken keeps the generic ArrayList<String> type, which Gson needs to parse
            // the array into strings.
            Type listType = new TypeToken<ArrayList<String>>() {}.getType();
            ArrayList<String> links = new Gson().fromJson(mediaLinks, listType);
            return links.isEmpty() ? null : links.get(0);
        }
        return mediaLinks;

    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getOutServiceDate() {
        return outServiceDate;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public Double getPurchasePrice() {
        return purchasePrice;
    }

    public String getPurchaseVendor() {
        return purchaseVendor;
    }

    public String getWarrantyExp() {
        return warrantyExp;
    }

    /**
     * A zero on either axis counts as no location, as does null or NaN. For example, (0.0, 77.59)
     * is rejected even though it is a real point on the equator.
     */
    public boolean hasValidLocation() {
        return (latitude != null && longitude != null && latitude != 0 && longitude != 0 && !Double.isNaN(latitude) && !Double.isNaN(
                longitude));
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The asset and tracker setters exist so that fields can be filled in after Gson has built the
     * object.
     */
    public void setAssetGroupId(String assetGroupId) {
        this.assetGroupId = assetGroupId;
    }

    public void setAssetGroupName(String assetGroupName) {
        this.assetGroupName = assetGroupName;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public void setBleId(String bleId) {
        this.bleId = bleId;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setBleSerialNumber(String bleSerialNumber) {
        this.bleSerialNumber = bleSerialNumber;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * enabled and sourceTag have no SerializedName and come from this code rather than the server
     * payload.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public void setEquipmentTrackerSerialNum(String equipmentTrackerSerialNum) {
        this.equipmentTrackerSerialNum = equipmentTrackerSerialNum;
    }

    public void setEstServiceLife(Integer estServiceLife) {
        this.estServiceLife = estServiceLife;
    }

    public String getAssetGroupId() {
        return assetGroupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAssetGroupName() {
        return assetGroupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setInServiceDate(String inServiceDate) {
        this.inServiceDate = inServiceDate;
    }

    public void setLastKnownAddress(String lastKnownAddress) {
        this.lastKnownAddress = lastKnownAddress;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setMediaLinks(String mediaLinks) {
        this.mediaLinks = mediaLinks;
    }

    /**
     * Two records are equal only by equipmentId; all other fields are ignored. The instanceof
     * check lets subclass instances match, and final stops subclasses from changing this rule.
     * Requires equipmentId to be set on this object.
     */
    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof EtEquipment)) {
            return false;
        }

        EtEquipment that = (EtEquipment) o;

        return this.equipmentId.equals(that.equipmentId);
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBleId() {
        return bleId;
    }

    public void setOutServiceDate(String outServiceDate) {
        this.outServiceDate = outServiceDate;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getBleSerialNumber() {
        return bleSerialNumber;
    }

    public void setPurchasePrice(Double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public String getBrand() {
        return brand;
    }

    public void setPurchaseVendor(String purchaseVendor) {
        this.purchaseVendor = purchaseVendor;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setWarrantyExp(String warrantyExp) {
        this.warrantyExp = warrantyExp;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCurrentAssetId() {
        return currentAssetId;
    }

    public String getCurrentAssetName() {
        return currentAssetName;
    }

    public String getCurrentEquipmentTrackerSerialNum() {
        return currentEquipmentTrackerSerialNum;
    }

    /**
     * Converts the raw server text on each call, so the stored string is left as received.
     */
    public ConnectionStatus getCustodyStatus() {
        return ConnectionStatus.fromText(this.custodyStatus);
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public String getEquipmentTrackerSerialNum() {
        return equipmentTrackerSerialNum;
    }

    public Integer getEstServiceLife() {
        return estServiceLife;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getInServiceDate() {
        return inServiceDate;
    }

    /**
     * Returns null when the stored time is blank. Otherwise the string is parsed again on every
     * call; nothing is cached here.
     */
    public Long getLastContactedTime() {
        if (!Utils.isBlankString(lastContactedTime)) {
            return Utils.parseDateTime(lastContactedTime, true).getMillis();

        }
        return null;

    }

    public String getLastKnownAddress() {
        return lastKnownAddress;
    }

    /**
     * Must stay in step with equals, so it hashes equipmentId alone; equipmentId must be non-null.
     */
    @Override
    public int hashCode() {
        return equipmentId.hashCode();
    }
}
