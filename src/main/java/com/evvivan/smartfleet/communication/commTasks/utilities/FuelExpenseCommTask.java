/*
 * Uploads a batch of fuel purchase entries to the fleet web service as one raw JSON array. Callers
 * fill FuelEntrySubmitData objects through their setters, optionally attach a StationAddress to
 * each, and pass the array to the constructor. getPayload serializes the entries with Gson using
 * the @SerializedName keys. The response body is not examined. The task keeps the caller's array
 * reference, so changes made to the entries before getPayload runs show up in what is sent.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Communication Task to send list of fuel entries to server.
 */

public class FuelExpenseCommTask extends CommunicationTask {

    /**
     * The caller's array itself, not a copy. Its element order is the order of the JSON array that
     * is sent.
     */
    private final FuelEntrySubmitData[] data;

    public FuelExpenseCommTask(FuelEntrySubmitData[] data, CommunicationHandler handler) {
        super(null, handler);
        this.data = data;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        // name() gives the enum's own name, so the path is always "v3/fuel/entries.json".
        return getResponseType().name() + "/fuel/entries.json";
    }

    @Override
    public boolean usesRawBody() {
        // Matches getPayload, which returns a JSON document rather than key=value pairs.
        return true;
    }

    @Override
    public String getPayload() {
        // A null array produces the text "null" and an empty array produces "[]". For example, two
        // entries produce a two-element array of objects in the same order.
        return new Gson().toJson(data);
    }

    /**
     * The reply is ignored, so the task exposes no result after the call.
     */
    @Override
    public void parseResponse(JsonObject json) {

    }

    public static class FuelEntrySubmitData implements EscapeObfuscation {

        @SerializedName("vendorId")
        private int vendorId;
        @SerializedName("unitPrice")
        private double unitPrice;
        @SerializedName("fuelFilled")
        private double fuelFilled;
        /**
         * Boxed, unlike unitPrice and fuelFilled, so a null amount is left out of the JSON instead
         * of being sent as 0.0.
         */
        @SerializedName("amount")
        private Double amount;
        @SerializedName("fuelType")
        private String fuelType;
        @SerializedName("transactionNo")
        private String transactionNo;
        @SerializedName("transactionDate")
        private String transactionDate;
        @SerializedName("priceUnit")
        private String priceUnit;
        @SerializedName("fuelUnit")
        private String fuelUnit;
        /**
         * Written as a nested JSON object under stationAddress, or left out when null.
         */
        @SerializedName("stationAddress")
        private FuelExpenseCommTask.StationAddress stationAddress;
        @SerializedName("odometerReading")
        private double odometerReading;
        @SerializedName("userName")
        private String userName;
        @SerializedName("vin")
        private String vin;

        @SerializedName("vehicleAlias")
        private String vehicleAlias;

        /**
         * Sent as 0 unless setMatchingCriteria is called.
         */
        @SerializedName("matchingCriteria")
        private int matchingCriteria;
        @SerializedName("firstName")
        private String firstName;
        @SerializedName("lastName")
        private String lastName;
        @SerializedName("trackeeId")
        private String trackeeId;
        /**
         * Sent as 0 unless setModuleId is called.
         */
        @SerializedName("moduleId")
        private int moduleId;

        /**
         * Plain assignment with no range check, like every setter in this class.
         */
        public void setModuleId(int moduleId) {
            this.moduleId = moduleId;
        }

        public String getTransactionNo() {
            return transactionNo;
        }

        public String getVin() {
            return vin;
        }

        public double getFuelFilled() {
            return fuelFilled;
        }

        public String getFuelType() {
            return fuelType;
        }

        public String getFuelUnit() {
            return fuelUnit;
        }

        public double getOdometerReading() {
            return odometerReading;
        }

        public String getPriceUnit() {
            return priceUnit;
        }

        public StationAddress getStationAddress() {
            return stationAddress;
        }

        public String getTrackeeId() {
            return trackeeId;
        }

        public double getUnitPrice() {
            return unitPrice;
        }

        public String getUserName() {
            return userName;
        }

        public String getVehicleAlias() {
            return vehicleAlias;
        }

        public int getVendorId() {
            return vendorId;
        }

        /**
         * No validation is done. A NaN or infinite value in this or any other double field makes
         * default Gson throw when getPayload builds the JSON.
         */
        public void setFuelFilled(double fuelFilled) {
            this.fuelFilled = fuelFilled;
        }

        public void setFuelType(String fuelType) {
            this.fuelType = fuelType;
        }

        public void setFuelUnit(String fuelUnit) {
            this.fuelUnit = fuelUnit;
        }

        public void setMatchingCriteria(int matchingCriteria) {
            this.matchingCriteria = matchingCriteria;
        }

        /**
         * Negative values are stored and sent as given.
         */
        public void setOdometerReading(double odometerReading) {
            this.odometerReading = odometerReading;
        }

        public void setPriceUnit(String priceUnit) {
            this.priceUnit = priceUnit;
        }

        /**
         * Stores the caller's StationAddress object, so changing it afterwards changes this
         * entry's JSON too.
         */
        public void setStationAddress(StationAddress stationAddress) {
            this.stationAddress = stationAddress;
        }

        public void setTrackeeId(String trackeeId) {
            this.trackeeId = trackeeId;
        }

        public void setTransactionDate(String transactionDate) {
            this.transactionDate = transactionDate;
        }

        /**
         * Lists fields with strings in single quotes, and the station address through its own
         * toString.
         */
        @Override
        public String toString() {
            return "FuelEntrySubmitData{"
                    + "vendorId=" + vendorId
                    + ", unitPrice=" + unitPrice
                    + ", fuelFilled=" + fuelFilled
                    + ", amount=" + amount
                    + ", fuelType='" + fuelType + '\''
                    + ", transactionNo='" + transactionNo + '\''
                    + ", transactionDate='" + transactionDate + '\''
                    + ", priceUnit='" + priceUnit + '\''
                    + ", fuelUnit='" + fuelUnit + '\''
                    + ", stationAddress=" + stationAddress
                    + ", odometerReading=" + odometerReading
                    + ", userName='" + userName + '\''
                    + ", vin='" + vin + '\''
                    + ", vehicleAlias='" + vehicleAlias + '\''
                    + ", matchingCriteria=" + matchingCriteria
                    + ", firstName='" + firstName + '\''
                    + ", lastName='" + lastName + '\''
                    + ", trackeeId='" + trackeeId + '\''
                    + '}';
        }

        public void setTransactionNo(String transactionNo) {
            this.transactionNo = transactionNo;
        }

        public void setUnitPrice(double unitPrice) {
            this.unitPrice = unitPrice;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setVehicleAlias(String vehicleAlias) {
            this.vehicleAlias = vehicleAlias;
        }

        public void setVendorId(int vendorId) {
            this.vendorId = vendorId;
        }

        public void setVin(String vin) {
            this.vin = vin;
        }
    }

    /**
     * Address of the fuel station, nested inside an entry's JSON. All six fields are strings, and
     * default Gson leaves each one out when it is null.
     */
    public static class StationAddress implements EscapeObfuscation {

        @SerializedName("stationName")
        private String stationName;
        @SerializedName("streetAddress")
        private String streetAddress;
        @SerializedName("city")
        private String city;
        @SerializedName("state")
        private String state;
        @SerializedName("zip")
        private String zip;
        @SerializedName("country")
        private String country;

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getStationName() {
            return stationName;
        }

        public String getStreetAddress() {
            return streetAddress;
        }

        public String getCountry() {
            return country;
        }

        public String getZip() {
            return zip;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setStationName(String stationName) {
            this.stationName = stationName;
        }

        public void setStreetAddress(String streetAddress) {
            this.streetAddress = streetAddress;
        }

        public void setZip(String zip) {
            this.zip = zip;
        }

        /**
         * Same style as the entry's toString, so a logged entry shows its address inline.
         */
        @Override
        public String toString() {
            return "StationAddress{"
                    + "stationName='" + stationName + '\''
                    + ", streetAddress='" + streetAddress + '\''
                    + ", city='" + city + '\''
                    + ", state='" + state + '\''
                    + ", zip='" + zip + '\''
                    + ", country='" + country + '\''
                    + '}';
        }
    }
}
