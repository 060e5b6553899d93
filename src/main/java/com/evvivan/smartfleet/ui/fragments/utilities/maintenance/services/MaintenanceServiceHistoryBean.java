package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Bean class for a detailed service history entry.
 *
 */
public class MaintenanceServiceHistoryBean implements
        Serializable, EscapeObfuscation, Comparable<MaintenanceServiceHistoryBean> {
    @SerializedName("createdByName")
    private String createdByName;

    @SerializedName("vehicleName")
    private String vehicleName;

    @SerializedName("odometerReading")
    private String odometerReading;

    @SerializedName("comments")
    private String comments;

    /**
     * Null when the JSON has no service date, and compareTo then places the entry after those
     * with a date.
     */
    @SerializedName("serviceDate")
    private Long serviceDate;

    @SerializedName("serviceCost")
    private String serviceCost;

    @SerializedName("groupId")
    private String groupId;

    @SerializedName("engineHours")
    private String engineHours;

    @SerializedName("vendor")
    private String vendor;

    @SerializedName("invoiceNumber")
    private String invoiceNumber;

    @SerializedName("vehicleId")
    private String vehicleId;

    @SerializedName("category")
    private int category;

    /**
     * Boxed so a missing id stays null; such entries then follow those on the same date with an id.
     */
    @SerializedName("serviceDetailId")
    private Integer serviceDetailId;

    @SerializedName("createdById")
    private String createdById;

    @SerializedName("urlList")
    private List<String> urlList;

    @SerializedName("serviceDetails")
    private List<String> serviceDetails;

    @SerializedName("vehicleType")
    private int vehicleType;

    @SerializedName("daysInService")
    private String daysInService;

    /**
     * Sorts newest first. Dates 200 and 100 put the 200 entry ahead, because the argument's date
     * is compared to this one's.
     */
    @Override
    public int compareTo(MaintenanceServiceHistoryBean rhs) {
        if (this.getServiceDate() != null && rhs.getServiceDate() != null) { // if both date of service not null
            int dateCompareResult = rhs.getServiceDate().compareTo(this.getServiceDate()); // compare result on dates
            if (dateCompareResult != 0) { // if not equal
                return dateCompareResult; // return result based on dates
            }
            // if dates of service are equal, sort on service detail id
            if (this.getServiceDetailId() != null
                    && rhs.getServiceDetailId() != null) {
                return rhs.getServiceDetailId().compareTo(
                        this.getServiceDetailId());
            }
            return nullsLast(this.getServiceDetailId(), rhs.getServiceDetailId());
        }
        // A null date goes after any date, and two null dates count as equal; a stable sort
        // then keeps those entries in their input order.
        return nullsLast(this.getServiceDate(), rhs.getServiceDate());
    }

    private static int nullsLast(Object lhs, Object rhs) {
        return lhs == null ? (rhs == null ? 0 : 1) : (rhs == null ? -1 : 0);
    }

    /**
     * Method to get the category.
     *
     * @return int
     */
    public int getCategory() {
        return category;
    }

    /**
     * Method to get the comments.
     *
     * @return String
     */
    public String getComments() {
        return comments;
    }

    public String getDaysInService() {
        return daysInService;
    }

    /**
     * Method to get the engine hours.
     *
     * @return String
     */
    public String getEngineHours() {
        return engineHours;
    }

    /**
     * Method to get the invoice number.
     *
     * @return String
     */
    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    /**
     * Method to get the odometer reading.
     *
     * @return String
     */
    public String getOdometerReading() {
        return odometerReading;
    }

    /**
     * Method to get the service cost.
     *
     * @return String
     */
    public String getServiceCost() {
        return serviceCost;
    }

    /**
     * Method to get the service date.
     *
     * @return Long
     */
    public Long getServiceDate() {
        return serviceDate;
    }

    /**
     * Method to get the service detail id.
     *
     * @return Integer
     */
    public Integer getServiceDetailId() {
        return serviceDetailId;
    }

    /**
     * Method to get the service details.
     *
     * @return List
     */
    public List getServiceDetails() {
        // Returns the live list, which may be null.
        return serviceDetails;
    }

    /**
     * Method to get the urls to the attachments.
     *
     * @return List
     */
    public List<String> getUrlList() {
        // Returns the live list of attachment URLs, which may be null when none were sent.
        return urlList;
    }

    /**
     * Method to get the vehicle id.
     *
     * @return String
     */
    public String getVehicleId() {
        return vehicleId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public int getVehicleType() {
        return vehicleType;
    }

    @Override
    public String toString() {
        return "MaintenanceServiceHistoryBean{"
                + "createdByName='" + createdByName + '\''
                + ", vehicleName='" + vehicleName + '\''
                + ", odometerReading='" + odometerReading + '\''
                + ", comments='" + comments + '\''
                + ", serviceDate=" + serviceDate
                + ", serviceCost='" + serviceCost + '\''
                + ", groupId='" + groupId + '\''
                + ", engineHours='" + engineHours + '\''
                + ", vendor='" + vendor + '\''
                + ", invoiceNumber='" + invoiceNumber + '\''
                + ", vehicleId='" + vehicleId + '\''
                + ", category=" + category
                + ", serviceDetailId=" + serviceDetailId
                + ", createdById='" + createdById + '\''
                + ", urlList=" + urlList
                + ", serviceDetails=" + serviceDetails
                + ", vehicleType=" + vehicleType
                + ", daysInService=" + daysInService
                + '}';
    }

    public String getVendor() {
        return vendor;
    }

    public void setVehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }
}
