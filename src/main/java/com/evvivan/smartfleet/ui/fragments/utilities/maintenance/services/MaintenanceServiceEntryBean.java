/*
 * Holds one maintenance service entry for a vehicle, filled through setters and read or written by
 * Gson under the keys in its SerializedName annotations. The fields are independent of each other
 * except attachments, which addAttachment creates lazily and removeAttachment edits in place.
 * Boxed Long and Integer fields stay null until set, so an unset value can be told apart from
 * zero.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean class to handle a maintenance service entry.
 *
 */
public class MaintenanceServiceEntryBean implements Serializable, EscapeObfuscation {

    @SerializedName("vehicleId")
    private String vehicleId; // vehicle id

    @SerializedName("trackeeId")
    private String trackeeId; // trackee id of the vehicle

    @SerializedName("groupId")
    private String groupId; // group id

    /**
     * Starts as an empty string instead of null, so getServiceType returns "" until a type is set.
     */
    @SerializedName("serviceType")
    private String serviceType = ""; // selected service

    /**
     * Boxed so an unset date stays null rather than 0.
     */
    @SerializedName("serviceDateMs")
    private Long serviceDateMs; // service date ms

    @SerializedName("summarizedCost")
    private boolean summarizedCost; // whether the cost is summarized

    /**
     * The JSON key is "seriveIdCostMapStr", spelled differently from the field, and JSON must use
     * that key exactly for Gson to read or write this value.
     */
    @SerializedName("seriveIdCostMapStr")
    private String serviceIdCostMapStr; // serviceId-price mapping

    /**
     * Primitive, so it reads 0 when never set or missing from JSON.
     */
    @SerializedName("category")
    private int category; // category

    @SerializedName("vendor")
    private String vendor; // vendor

    @SerializedName("comments")
    private String comments; // entry comments

    @SerializedName("odometerReading")
    private String odometerReading; // odometer reading

    @SerializedName("serviceCost")
    private String serviceCost; // service cost

    @SerializedName("invoiceNumber")
    private String invoiceNumber; // invoice number

    @SerializedName("resetServiceTimer")
    private boolean resetServiceTimer; // reset service timer check

    /**
     * Boxed like serviceDateMs; it stays null unless setResetServiceDateMs is called, whatever the
     * resetServiceTimer flag holds.
     */
    @SerializedName("resetServiceDateMs")
    private Long resetServiceDateMs; // reset time ms

    @SerializedName("engineHours")
    private String engineHours; // engine hour string

    /**
     * Boxed so an unset value stays null; toString prints it in quotes, for example
     * daysOfService='null'.
     */
    @SerializedName("daysOfService")
    private Integer daysOfService; // service days

    /**
     * Stays null until the first addAttachment call, so getAttachments can return null.
     */
    @SerializedName("attachments")
    private List<String> attachments; // attachments

    /**
     * Set the invoice number.
     */
    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    /**
     * Set the odometer reading.
     */
    public void setOdometerReading(String odometerReading) {
        this.odometerReading = odometerReading;
    }

    /**
     * Set reset service date in ms.
     */
    public void setResetServiceDateMs(Long timeMs) {
        this.resetServiceDateMs = timeMs;
    }

    /**
     * Set reset service timer flag.
     */
    public void setResetServiceTimer(boolean resetServiceTimer) {
        this.resetServiceTimer = resetServiceTimer;
    }

    /**
     * Set service cost.
     */
    public void setServiceCost(String serviceCost) {
        this.serviceCost = serviceCost;
    }

    /**
     * Setter for service date in ms.
     */
    public void setServiceDateMs(Long serviceDateMs) {
        this.serviceDateMs = serviceDateMs;
    }

    /**
     * Setter for service id and price mapping.
     */
    public void setServiceIdCostMapStr(String serviceIdCostMapStr) {
        this.serviceIdCostMapStr = serviceIdCostMapStr;
    }

    /**
     * Set service type.
     */
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Set summarized cost flag.
     */
    public void setSummarizedCost(boolean summarizedCost) {
        this.summarizedCost = summarizedCost;
    }

    /**
     * Set vehicle id to record the service for.
     */
    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setTrackeeId(String trackeeId) {
        this.trackeeId = trackeeId;
    }

    public String getTrackeeId() {
        return trackeeId;
    }

    /**
     * Set vendor.
     */
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Add an attachment.
     */
    public void addAttachment(String fileName) {
        // Created on first use; duplicates are allowed, so a file name added twice appears twice.
        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        attachments.add(fileName);
    }

    /**
     * Removes only the first entry equal to fileName; an absent name or a null list changes
     * nothing, and the list is kept even when it becomes empty.
     */
    public void removeAttachment(String fileName) {
        if (attachments != null) {
            attachments.remove(fileName);
        }
    }

    /**
     * Returns the field itself, not a copy, so the caller's changes show up in this bean; null if
     * nothing was ever added.
     */
    public List getAttachments() {
        return attachments;
    }

    public int getCategory() {
        return category;
    }

    public String getComments() {
        return comments;
    }

    public Integer getDaysOfService() {
        return daysOfService;
    }

    public String getEngineHours() {
        return engineHours;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getOdometerReading() {
        return odometerReading;
    }

    public Long getResetServiceDateMs() {
        return resetServiceDateMs;
    }

    public String getServiceCost() {
        return serviceCost;
    }

    public Long getServiceDateMs() {
        return serviceDateMs;
    }

    public String getServiceIdCostMapStr() {
        return serviceIdCostMapStr;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getVendor() {
        return vendor;
    }

    public boolean isResetServiceTimer() {
        return resetServiceTimer;
    }

    @Override
    public String toString() {
        // Leaves out trackeeId and attachments, and labels the millisecond fields serviceDate and
        // resetServiceDate; unset fields print as null.
        return "MaintenanceServiceEntryBean{" +
                "vehicleId='" + vehicleId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", serviceType='" + serviceType + '\'' +
                ", serviceDate=" + serviceDateMs +
                ", summarizedCost=" + summarizedCost +
                ", serviceIdCostMapStr='" + serviceIdCostMapStr + '\'' +
                ", category=" + category +
                ", vendor='" + vendor + '\'' +
                ", comments='" + comments + '\'' +
                ", odometerReading='" + odometerReading + '\'' +
                ", serviceCost='" + serviceCost + '\'' +
                ", invoiceNumber='" + invoiceNumber + '\'' +
                ", resetServiceTimer=" + resetServiceTimer +
                ", resetServiceDate=" + resetServiceDateMs +
                ", engineHours='" + engineHours + '\'' +
                ", daysOfService='" + daysOfService + '\'' +
                '}';
    }

    public boolean isSummarizedCost() {
        return summarizedCost;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDaysOfService(Integer daysOfService) {
        this.daysOfService = daysOfService;
    }

    public void setEngineHours(String engineHours) {
        this.engineHours = engineHours;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
