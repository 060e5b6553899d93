/*
 * Gson model of a dealer or destination returned for roadside help: address parts, contact,
 * distance, coordinates, tow coverage and hours. Plain getters expose the address fields,
 * getLatLng turns the coordinates into a map point, and a second set of getters returns the same
 * values under address-style names.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AllStateDealer implements Serializable, EscapeObfuscation {

    @SerializedName("address")
    private String address;

    @SerializedName("cityName")
    private String cityName;
    /**
     * Filled from the key countrtyCd exactly as spelled; Gson ignores any other spelling.
     */
    @SerializedName("countrtyCd")
    private String country;
    @SerializedName("dealerId")
    private String dealerId;
    @SerializedName("contactNumber")
    private String contactNumber;
    /**
     * Primitive, so a missing distance reads as 0, while the boxed latitude and longitude stay
     * null.
     */
    @SerializedName("distance")
    private double distance;
    @SerializedName("latitude")
    private Double latitude;
    @SerializedName("longitude")
    private Double longitude;
    @SerializedName("name")
    private String name;
    @SerializedName("stateCd")
    private String stateCode;
    @SerializedName("street")
    private String street;

    @SerializedName("zipCd")
    private String zipCode;

    @SerializedName("isTowCovered")
    private boolean isTowCovered;
    @SerializedName("coverageDistanceUnit")
    private String coverageDistanceUnit;
    @SerializedName("coverageDistanceNbr")
    private String coverageDistanceNbr;
    @SerializedName("closeAt")
    private String closeAt;
    @SerializedName("openFrom")
    private String openFrom;

    @SerializedName("destinationType")
    private String destinationType;

    public String getAddress() {
        return address;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCountry() {
        return country;
    }

    public double getDistance() {
        return distance;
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

    /**
     * Needs both coordinates: if either is absent the result is null, so callers must check before
     * use.
     */
    public LatLng getLatLng() {
        if (latitude != null && longitude != null) {
            return new LatLng(latitude, longitude);
        }

        return null;
    }

    public String getStateCode() {
        return stateCode;
    }

    public String getStreet() {
        return street;
    }

    public String getZipCode() {
        return zipCode;
    }

    // The roadside screens read the address under these names.

    public String getAddressLine1() {
        // These aliases delegate rather than copy, so they always match the primary getters.
        return getStreet();
    }

    public String getCity() {
        return getCityName();
    }

    public String getState() {
        return getStateCode();
    }

    public String getZip() {
        return getZipCode();
    }
}
