/*
 * Gson model of a roadside benefit record. It holds the plan's usage and limits, the covered
 * operators and vehicles, and per-service claim data, and each nested list is built from the JSON
 * key named in its annotation. Only the usage count and the vehicles are read back through
 * getters. All the nested types implement Serializable, so the whole tree can go through Java
 * serialization.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AllStateBenefit implements Serializable, EscapeObfuscation {

    @SerializedName("usageCount")
    private int usageCount;
    @SerializedName("towToDealershipRequired")
    private boolean towToDealershipRequired;
    @SerializedName("operators")
    private ArrayList<AllStateOperator> operators;

    @SerializedName("vehicles")
    private ArrayList<AllStateVehicle> vehicles;

    @SerializedName("maxClaimCount")
    private int maxClaimCount;

    @SerializedName("membershipExpDate")
    private String membershipExpDate;

    @SerializedName("status")
    private String status;

    @SerializedName("partnerCode")
    private String partnerCode;

    @SerializedName("services")
    private ArrayList<AllStateService> services;

    public int getUsageCount() {
        return usageCount;
    }

    /**
     * Returns the parsed list itself, raw-typed, so callers cast elements to AllStateVehicle; it
     * is null when the JSON had no vehicles key.
     */
    public ArrayList getVehicles() {
        return vehicles;
    }

    public static class AllStateOperator implements Serializable, EscapeObfuscation {

        @SerializedName("operatorPropId")
        private String operatorPropId;
        @SerializedName("firstName")
        private String firstName;
        @SerializedName("lastName")
        private String lastName;
    }

    public static class AllStateVehicle implements Serializable, EscapeObfuscation {

        /**
         * The JSON key is vehicleID with a capital ID, and Gson matches it exactly.
         */
        @SerializedName("vehicleID")
        private String vehicleId;
        @SerializedName("vin")
        private String vin;
        @SerializedName("year")
        private String year;
        @SerializedName("make")
        private String make;
        @SerializedName("model")
        private String model;
        @SerializedName("coverageAmount")
        private String coverageAmount;
        @SerializedName("color")
        private String color;
        @SerializedName("equipmentClass")
        private String equipmentClass;

        public String getColor() {
            return color;
        }

        public String getEquipmentClass() {
            return equipmentClass;
        }

        public String getMake() {
            return make;
        }

        public String getModel() {
            return model;
        }

        public String getVin() {
            return vin;
        }

        public String getYear() {
            return year;
        }

        /**
         * The only setter on a vehicle, so colour is the one field callers can change after
         * parsing.
         */
        public void setColor(String color) {
            this.color = color;
        }
    }

    public static class AllStateService implements Serializable, EscapeObfuscation {
        /**
         * Claim counts here are per service type, beside the plan-wide maxClaimCount on the outer
         * class.
         */
        @SerializedName("type")
        private String type;
        @SerializedName("claimCount")
        private int claimCount;
        @SerializedName("maxClaimCount")
        private int maxClaimCount;
        @SerializedName("fuelQtyUnit")
        private String fuelQtyUnit;
        @SerializedName("fuelQtyUnitCan")
        private String fuelQtyUnitCan;
        @SerializedName("towIncludedQty")
        private int towIncludedQty;
        @SerializedName("towIncludedQtyUnit")
        private String towIncludedQtyUnit;
    }
}
