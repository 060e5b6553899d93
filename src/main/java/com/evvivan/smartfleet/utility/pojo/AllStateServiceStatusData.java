/*
 * Gson model of a roadside service status: the service request with its ETA fields, the driver
 * sent, the provider company and nested address records. getEtaMinutes and getEtaDate choose among
 * three ETA sources by the same rule, preferring whichever of the predicted or updated timestamps
 * is later. getFormattedEta turns the chosen minutes into text such as 2h 15m. Many getters are
 * aliases that return the same underlying fields under other names.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.evvivan.smartfleet.utility.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class AllStateServiceStatusData implements Serializable, EscapeObfuscation {

    @SerializedName("serviceRequest")
    private ServiceRequest serviceRequest;

    @SerializedName("driver")
    private Driver driver;

    @SerializedName("provider")
    private Provider provider;

    public Driver getDriver() {
        return driver;
    }

    /**
     * Returns the chosen ETA in minutes, or -1 when there is no request, the chosen string is
     * blank or it does not parse as an integer.
     */
    public int getEtaMinutes() {

        if(serviceRequest == null) {
            return -1;
        }

        // The base eta is used only when neither the predicted nor the updated value has a
        // timestamp.
        String updatedEta = serviceRequest.eta;

        // Predicted wins when it has a time and either no updated time exists or it is strictly
        // later. For example, predicted at 10:05 against updated at 10:10 picks updated, and equal
        // times also pick updated because after is false.
        if (serviceRequest.predictedEtaTime != null &&
                (serviceRequest.updatedEtaTime == null || serviceRequest.predictedEtaTime.after(serviceRequest.updatedEtaTime))) {
            updatedEta = serviceRequest.predictedEta;
        } else if (serviceRequest.updatedEtaTime != null) {
            updatedEta = serviceRequest.updatedEta;
        }

        if(Utils.isBlankString(updatedEta)) {
            return -1;
        }

        try {
            // Only a plain integer string parses; 12.5 or 15 min throws and gives -1.
            return Integer.parseInt(updatedEta);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Uses the same selection as getEtaMinutes but returns the timestamp, with etaTime as the
     * fallback. serviceRequest is dereferenced without a check, so it must be set.
     */
    public Date getEtaDate() {
        if (serviceRequest.predictedEtaTime != null &&
                (serviceRequest.updatedEtaTime == null || serviceRequest.predictedEtaTime.after(serviceRequest.updatedEtaTime))) {
            return serviceRequest.predictedEtaTime;
        } else if (serviceRequest.updatedEtaTime != null) {
            return serviceRequest.updatedEtaTime;
        }

        return serviceRequest.etaTime;
    }

    public String getFormattedEta() {

        int eta = getEtaMinutes();
        //mocking in case of no response / invalid response
        if(eta == -1) {
            return "1h 15m";
        }

        try {
            // Splits minutes into hours and remainder: 135 gives 2h 15m, 60 gives 1h after the
            // trim, 45 gives 45m, and 0 gives an empty string because neither part is positive.
            int h = eta / 60;
            int minute = eta % 60;

            String formattedEta = "";
            if (h > 0) {
                formattedEta += h + "h ";
            }
            if (minute > 0) {
                formattedEta += minute + "m";
            }

            // trim drops the trailing space left when the minutes part is 0.
            return formattedEta.trim();

        } catch (Exception e) {
            FileLogger.error("AllStateServiceStatusData", "getFormattedEtA : Error while parsing eta.", e);
        }

        return eta + "m";
    }

    public Provider getProvider() {
        return provider;
    }

    // The roadside screens read the status under these names: the mechanic is the driver sent,
    // the job and its service status are the service request.

    public Driver getMechanic() {
        return getDriver();
    }

    public ServiceRequest getJob() {
        return getServiceRequest();
    }

    public ServiceRequest getServiceStatus() {
        return getServiceRequest();
    }

    /**
     * getEta and getEtaText both return the formatted text, not raw minutes.
     */
    public String getEta() {
        return getFormattedEta();
    }

    /**
     * Returns the selected ETA timestamp, the same as getEtaDate, not the creation time.
     */
    public Date getEtaStartDate() {
        return getEtaDate();
    }

    public String getEtaText() {
        return getFormattedEta();
    }

    public ServiceRequest getServiceRequest() {
        return serviceRequest;
    }

    /**
     * Holds three ETA pairs, base, predicted and updated, each a minutes string with its
     * timestamp; getEtaMinutes and getEtaDate choose among them.
     */
    public static class ServiceRequest implements Serializable, EscapeObfuscation {

        @SerializedName("eta")
        private String eta;
        @SerializedName("predictedEtaTime")
        private Date predictedEtaTime;
        @SerializedName("updatedEta")
        private String updatedEta;
        @SerializedName("updatedEtaTime")
        private Date updatedEtaTime;
        @SerializedName("predictedEta")
        private String predictedEta;
        @SerializedName("etaTime")
        private Date etaTime;
        @SerializedName("status")
        private String status;
        @SerializedName("cost")
        private String cost;
        @SerializedName("id")
        private String id;
        @SerializedName("redispatch")
        private boolean redispatch;
        @SerializedName("serviceType")
        private String serviceType;
        @SerializedName("incidentAddress")
        private Address incidentAddress;
        @SerializedName("destinationAddress")
        private Address destinationAddress;
        @SerializedName("serviceCreationTime")
        private Date serviceCreationTime;
        @SerializedName("consumerFirstName")
        private String consumerFirstName;
        @SerializedName("consumerLastName")
        private String consumerLastName;
        @SerializedName("consumerVehicleModel")
        private String consumerVehicleModel;
        @SerializedName("consumerVehicleMake")
        private String consumerVehicleMake;

        public Address getDestinationAddress() {
            return destinationAddress;
        }

        public String getId() {
            return id;
        }

        public Address getIncidentAddress() {
            return incidentAddress;
        }

        public Date getServiceCreationTime() {
            return serviceCreationTime;
        }

        /**
         * getJobId and getRequestId both return id; getCreatedAt and getCreatedDate both return
         * serviceCreationTime.
         */
        public String getJobId() {
            return getId();
        }

        public String getRequestId() {
            return getId();
        }

        public Date getCreatedAt() {
            return getServiceCreationTime();
        }

        public Date getCreatedDate() {
            return getServiceCreationTime();
        }

        /**
         * The user location is the incident address, and the service center location is the
         * destination address.
         */
        public Address getUserLocation() {
            return getIncidentAddress();
        }

        public Address getServiceCenterLocation() {
            return getDestinationAddress();
        }

        public String getStatus() {
            return status;
        }

        /**
         * The only setter in this model, letting callers overwrite the status after parsing.
         */
        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Company that took the job; its address is parsed but has no getter.
     */
    public static class Provider implements Serializable, EscapeObfuscation {

        @SerializedName("id")
        private String id;
        @SerializedName("companyName")
        private String companyName;
        @SerializedName("type")
        private String type;
        @SerializedName("contactName")
        private String contactName;
        @SerializedName("contactNumber")
        private String contactNumber;
        @SerializedName("providerAddress")
        private Address providerAddress;

        public String getCompanyName() {
            return companyName;
        }

        public String getContactName() {
            return contactName;
        }

        public String getContactNumber() {
            return contactNumber;
        }
    }

    /**
     * The person sent to the scene; the boxed coordinates stay null when the JSON omits them.
     */
    public static class Driver implements Serializable, EscapeObfuscation {

        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("firstName")
        private String firstName;
        @SerializedName("lastName")
        private String lastName;
        @SerializedName("contactNumber")
        private String contactNumber;
        @SerializedName("latitude")
        private Double latitude;
        @SerializedName("longitude")
        private Double longitude;
        /**
         * Read from driverProfileImageurl; getPhotoUrl returns the same value.
         */
        @SerializedName("driverProfileImageurl")
        private String profileImageUrl;
        @SerializedName("driverEquipmentImageurl")
        private String equipmentImageUrl;

        public String getContactNumber() {
            return contactNumber;
        }

        public String getPhone() {
            return getContactNumber();
        }

        public String getPhotoUrl() {
            return getProfileImageUrl();
        }

        public String getProfileImageUrl() {
            return profileImageUrl;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public String getName() {
            return name;
        }
    }

    public static class Address implements Serializable, EscapeObfuscation {
        @SerializedName("addressLine1")
        private String addressLine1;
        @SerializedName("addressLine2")
        private String addressLine2;
        @SerializedName("city")
        private String city;
        @SerializedName("state")
        private String state;

        @SerializedName("zipCode")
        private String zipCode;
        @SerializedName("country")
        private String country;

        @SerializedName("latitude")
        private Double latitude;
        @SerializedName("longitude")
        private Double longitude;

        public LatLng getLatLng() {
            // Also rejects NaN, so a bad coordinate gives null rather than an invalid point.
            if(latitude != null && longitude != null && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                return new LatLng(latitude, longitude);
            }

            return null;
        }
    }
}
