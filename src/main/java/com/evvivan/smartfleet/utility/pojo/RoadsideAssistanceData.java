/*
 * Holds the state of one roadside assistance request: reference and claim numbers, caller and
 * contact details, the place where help is needed, the chosen benefit and dealer, and the latest
 * service status. It carries no serialization annotations, and every field is reached through a
 * plain getter and setter. It is Serializable, so the object can go through Java serialization
 * along with the objects it points to.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.evvivan.smartfleet.utility.RoadsideServiceType;

import java.io.Serializable;

public class RoadsideAssistanceData implements Serializable {

    private String referenceNumber;
    private String claimNumber;
    private String callerNumber;
    private String city;
    private String address;
    /**
     * Replaced as a whole by setServiceStatus; nothing here merges an old status with a new one.
     */
    private ServiceStatusInfo serviceStatus;
    private AllStateBenefit benefit;
    private AllStateDealer dealer;
    private String statusMessage;
    /**
     * Starts false, and only setUpdated changes it.
     */
    private boolean updated;

    private String email;
    private long timestamp;
    /**
     * Defaults to UNKNOWN, so getSource and getServiceType return non-null unless null is set
     * explicitly.
     */
    private RoadsideServiceType source = RoadsideServiceType.UNKNOWN;
    private boolean enabled;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSource(RoadsideServiceType source) {
        this.source = source;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    /**
     * Returns the stored object itself, so changes made to it show up in this record.
     */
    public AllStateBenefit getBenefit() {
        return benefit;
    }

    public AllStateDealer getDealer() {
        return dealer;
    }

    public String getAddress() {
        return address;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getCity() {
        return city;
    }

    public ServiceStatusInfo getServiceStatus() {
        return serviceStatus;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public RoadsideServiceType getSource() {
        return source;
    }

    public String getEmail() {
        return email;
    }

    public boolean isUpdated() {
        return updated;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setBenefit(AllStateBenefit benefit) {
        this.benefit = benefit;
    }

    public void setDealer(AllStateDealer dealer) {
        this.dealer = dealer;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setServiceStatus(ServiceStatusInfo serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    /**
     * Where the help is needed.
     */
    private LatLngPoint location;

    /**
     * Defaults to false, so a record that never had it set reports no spare tire.
     */
    private boolean spareTireAvailable;

    /**
     * Free text; nothing here checks its value.
     */
    private String tirePosition;

    public LatLngPoint getLocation() {
        return location;
    }

    public void setLocation(LatLngPoint location) {
        this.location = location;
    }

    public boolean isSpareTireAvailable() {
        return spareTireAvailable;
    }

    public void setSpareTireAvailable(boolean spareTireAvailable) {
        this.spareTireAvailable = spareTireAvailable;
    }

    public String getTirePosition() {
        return tirePosition;
    }

    public void setTirePosition(String tirePosition) {
        this.tirePosition = tirePosition;
    }

    /**
     * Service type and source are the same field, so setting either one changes what both getters
     * return.
     */
    public RoadsideServiceType getServiceType() {
        return getSource();
    }

    public void setServiceType(RoadsideServiceType serviceType) {
        setSource(serviceType);
    }
}
