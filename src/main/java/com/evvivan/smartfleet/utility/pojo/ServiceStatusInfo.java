package com.evvivan.smartfleet.utility.pojo;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * The latest status of a roadside request: its id, the status text shown to the user and where
 * the provider is. Kept inside {@link RoadsideAssistanceData}, so it is Serializable and keeps
 * the position as plain numbers.
 */
public class ServiceStatusInfo implements Serializable {

    private String requestId;
    private String text;
    private double latitude;
    private double longitude;

    public String getRequestId() {
        return requestId;
    }

    public String getText() {
        return text;
    }

    public LatLng getLocation() {
        return new LatLng(latitude, longitude);
    }
}
