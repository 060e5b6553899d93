/*
 * Gson model of a trip's driving events grouped by kind, such as hard braking, speeding, idling
 * and phone use. Each JSON key fills one list of TripEvent records, and each getter returns its
 * list as parsed.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.evvivan.smartfleet.dbobjects.TripEvent;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripEventDetailStruct implements EscapeObfuscation {

    /**
     * A list stays null when its key is absent, so callers should check each one before iterating.
     */
    @SerializedName("corneringEvent")
    private List<TripEvent> corneringEvent;

    @SerializedName("hardBraking")
    private List<TripEvent> hardBraking;

    @SerializedName("overSpeeding")
    private List<TripEvent> overSpeeding;

    @SerializedName("suddenAcceleration")
    private List<TripEvent> suddenAcceleration;

    @SerializedName("collisionEvent")
    private List<TripEvent> collisionEvent;

    @SerializedName("idling")
    private List<TripEvent> idling;

    @SerializedName("extremeBraking")
    private List<TripEvent> extremeBraking;

    @SerializedName("mobileCallMade")
    private List<TripEvent> mobileCallMade;

    @SerializedName("mobileCallReceived")
    private List<TripEvent> mobileCallReceived;

    @SerializedName("mobileSMSSent")
    private List<TripEvent> mobileSMSSent;

    /**
     * The return types are raw List: elements are TripEvent and need a cast, and the list returned
     * is the stored one.
     */
    public List getCollisionEvent() {
        return collisionEvent;
    }

    public List getCorneringEvent() {
        return corneringEvent;
    }

    public List getExtremeBraking() {
        return extremeBraking;
    }

    public List getHardBraking() {
        return hardBraking;
    }

    public List getIdling() {
        return idling;
    }

    public List getMobileCallMade() {
        return mobileCallMade;
    }

    public List getMobileCallReceived() {
        return mobileCallReceived;
    }

    public List getMobileSMSSent() {
        return mobileSMSSent;
    }

    public List getOverSpeeding() {
        return overSpeeding;
    }

    public List getSuddenAcceleration() {
        return suddenAcceleration;
    }
}
