/*
 * Holds one trip as received through Gson, together with display helpers that read the user's unit
 * choices from SettingsCache on each call. Distance and the two speeds are stored in
 * kilometre-based units and fuel in gallons; the getters convert them to the selected unit, or
 * return 0 for a unit they do not recognise. getEfficiency divides the converted distance by the
 * converted fuel, and getIdleSeconds totals the idle periods packed into one string. Start and end
 * points count as usable based on fix quality and non-zero coordinates, and equality rests on four
 * identifying strings.
 */
package com.evvivan.smartfleet.dbobjects;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Trip {

    @SerializedName("id")
    public String     tripId;

    @SerializedName("vehicleId")
    public String     vehicleId;

    @SerializedName("serialNum")
    public String     serialNumber;

    @SerializedName("vehicleName")
    public String     vehicleName;

    @SerializedName("tsTime")
    public long       tripStartTime;

    @SerializedName("tsLat")
    public double     tripStartLatitude;

    @SerializedName("tsLon")
    public double     tripStartLongitude;

    @SerializedName("tsFixQuality")
    public int        tripStartFixQuality;

    @SerializedName("tsAddress")
    public String     tripStartAddress;

    @SerializedName("teTime")
    public long       tripEndTime;

    @SerializedName("teLat")
    public double     tripEndLatitude;

    @SerializedName("teLon")
    public double     tripEndLongitude;

    @SerializedName("teFixQuality")
    public int        tripEndFixQuality;

    @SerializedName("teAddress")
    public String     tripEndAddress;

    @SerializedName("distanceTravelled")
    public double     tripDistance;

    @SerializedName("overSpeedCount")
    public int        overSpeedCount;

    @SerializedName("hardBreakingCount")
    public int        hardBreakingCount;

    @SerializedName("hardCoreBrakeCount")
    public int        hardCoreBrakingCount;

    @SerializedName("hardAccelerationCount")
    public int        hardAccelerationCount;

    @SerializedName("idlingCount")
    public int        idlingCount;

    @SerializedName("corneringEventCount")
    public int        corneringEventCount;
    
    @SerializedName("collisionDetectionCount")
    public int        collisionDetectionCount;
    
    @SerializedName("mobileEventCallReceived")
    public int        mobileEventCallReceived;
    
    @SerializedName("mobileEventCallMade")
    public int        mobileEventCallMade;
    
    @SerializedName("mobileEventCallReceivedHeadset")
    public int        mobileEventCallReceivedHeadset;
    
    @SerializedName("mobileEventCallMadeHeadset")
    public int        mobileEventCallMadeHeadset;
    
    @SerializedName("mobileEventSMSsent")
    public int        mobileEventSmsSent;

    @SerializedName("fuelConsumed")
    public double     fuelConsumed;

    @SerializedName("tripIdleTime")
    public String     tripIdleTime;

    @SerializedName("maxSpeed")
    public double     maxSpeed;

    @SerializedName("avgSpeed")
    public double     avgSpeed;

    @SerializedName("tags")
    public ArrayList<Tag> tags;

    public List       items;

    private String    notes;

    public boolean    flagged;

    /**
     * Null until setTripEvents or setEvents stores a list; getEvents and getTripEvents return that
     * same reference.
     */
    private ArrayList tripEvents = null;

    @SerializedName("polyline")
    public String     polyline;

    @SerializedName("driverId")
    public String     driverId;

    @SerializedName("mobileEventCallMadeDuration")
    public long       callMadeDuration;

    @SerializedName("mobileEventCallReceivedDuration")
    public long       callReceivedDuration;

    /** Keys of the trips merged into this one, joined with "#". */
    public String     tripKeys;

    /** Route points fetched for the map (FetchTripGpsCommTask), kept once loaded. */
    public List       gpsPoints;

    /** True once the polyline holds the route snapped to roads. */
    public boolean    snappedToRoad;
    
    @SerializedName("tsLandmarkName")
    public String     tsLandmarkName;
    
    @SerializedName("teLandmarkName")
    public String     teLandmarkName;
    
    @SerializedName("driverSeatBeltPercentage")
    public Integer    driverSeatBeltPercentage;
    
    /**
     * Starts at -1 until setRank assigns a value.
     */
    private int rank = -1;

    /**
     * Turns any unparsable piece into 0 instead of throwing, so one bad idle segment cannot abort
     * the whole total.
     */
    private int parseIntSafely(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * tripIdleTime holds '#'-separated hh:mm:ss periods. For example, "00:01:30#01:00:05" gives 90
     * + 3605 = 3695 seconds, and a blank string yields 0.
     */
    public int getIdleSeconds() {
        int seconds = 0;

        if (Utils.isBlankString(tripIdleTime)) {
            return seconds;
        }

        String[] durations = tripIdleTime.split("#");

        for (String duration : durations) {
            // should return [hh, mm, ss]
            String[] times = duration.split(":");
            // A segment that does not split into exactly three parts is skipped entirely rather
            // than partly counted.
            if (times.length == 3) {
                seconds += parseIntSafely(times[2]) + (parseIntSafely(times[1]) * 60) + (parseIntSafely(times[0]) * 60 * 60);
            }
        }

        return seconds;
    }

    public double getDistance() {
        // Defaults to MILES when no unit is stored, and the comparison ignores case.
        String selectedUnit = SettingsCache.getInstance().getString("distance", "MILES");

        if ("MILES".equalsIgnoreCase(selectedUnit)) {
            // KM returns tripDistance unchanged, so the stored value is in kilometres; for MILES,
            // 100 becomes about 62.14.
            return tripDistance * 0.62137119223733;
        } else if ("KM".equalsIgnoreCase(selectedUnit)) {
            return tripDistance;
        }

        // Any other stored unit gives 0 rather than an unconverted value.
        return 0;
    }

    /**
     * Follows the same unit rules as getDistance, with the speed setting defaulting to MPH;
     * getAverageSpeed repeats them for avgSpeed.
     */
    public double getMaxSpeed() {
        String selectedUnit = SettingsCache.getInstance().getString("speed", "MPH");

        if ("MPH".equalsIgnoreCase(selectedUnit)) {
            return maxSpeed * 0.62137119223733;
        } else if ("KPH".equalsIgnoreCase(selectedUnit)) {
            return maxSpeed;
        }

        return 0;
    }

    public double getFuelConsumed() {
        // Fuel is stored in gallons, which is also the default unit. LITERS scales it, so 2
        // becomes 7.57082, and an unknown unit gives 0.
        String selectedUnit = SettingsCache.getInstance().getString("fuel", "GALLONS");

        if ("LITERS".equalsIgnoreCase(selectedUnit)) {
            return fuelConsumed * 3.78541;
        } else if ("GALLONS".equalsIgnoreCase(selectedUnit)) {
            return fuelConsumed;
        }

        return 0;
    }

    public double getAverageSpeed() {
        String selectedUnit = SettingsCache.getInstance().getString("speed", "MPH");

        if ("MPH".equalsIgnoreCase(selectedUnit)) {
            return avgSpeed * 0.62137119223733;
        } else if ("KPH".equalsIgnoreCase(selectedUnit)) {
            return avgSpeed;
        }

        return 0;
    }

    /**
     * Both parts follow the current settings, so the ratio is in the selected distance unit per
     * selected fuel unit, such as miles per gallon by default. If either call throws, the catch
     * logs the error and returns 0.
     */
    public double getEfficiency() {
        try {
            double distance = getDistance();
            double fuel = getFuelConsumed();
            return distance / fuel;
        } catch (Exception e) {
            FileLogger.error("Trip", "Error while getting efficiency", e);
            return 0;
        }
    }
    
    public void setTripEvents(ArrayList tripEvents) {
		this.tripEvents = tripEvents;
	}
    
    public ArrayList getTripEvents() {
		return tripEvents;
	}

    public int getRank() {
        return rank;
    }

    public void setRank(int newRank) {
        rank = newRank;
    }

    /**
     * A coordinate of exactly 0 counts as missing, and a fix quality other than 0 or 1 rejects the
     * point whatever its coordinates.
     */
    public boolean isTripStartValid() {
        return (tripStartFixQuality == 0 || tripStartFixQuality == 1)
                && tripStartLatitude != 0
                && tripStartLongitude != 0;
    }

    /**
     * The end point accepts fix quality 0 or 1, like the start.
     */
    public boolean isTripEndValid() {
        return (tripEndFixQuality == 0 || tripEndFixQuality == 1)
                && tripEndLatitude != 0
                && tripEndLongitude != 0;
    }


    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Compares tripId, vehicleId, serialNumber and vehicleName, the same fields that hashCode
     * combines, so equal trips hash alike. All four must be non-null on this object, or the call
     * throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        Trip trip = (Trip) o;

        if (!tripId.equals(trip.tripId)) {
            return false;
        }
        if (!vehicleId.equals(trip.vehicleId)) {
            return false;
        }
        if (!serialNumber.equals(trip.serialNumber)) {
            return false;
        }
        return vehicleName.equals(trip.vehicleName);
    }

    /**
     * Chains the four fields that equals compares, multiplying by 31 at each step; each field must
     * be non-null.
     */
    @Override
    public int hashCode() {
        int result = tripId.hashCode();
        result = (31 * result) + vehicleId.hashCode();
        result = (31 * result) + serialNumber.hashCode();
        result = (31 * result) + vehicleName.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Trip{"
                + "tripId='" + tripId + '\''
                + ", vehicleId='" + vehicleId + '\''
                + ", vehicleName='" + vehicleName + '\''
                + ", tripStartTime=" + tripStartTime
                + ", tripStartLatitude=" + tripStartLatitude
                + ", tripStartLongitude=" + tripStartLongitude
                + ", tripStartFixQuality=" + tripStartFixQuality
                + ", tripStartAddress='" + tripStartAddress + '\''
                + ", tripEndTime=" + tripEndTime
                + ", tripEndLatitude=" + tripEndLatitude
                + ", tripEndLongitude=" + tripEndLongitude
                + ", tripEndFixQuality=" + tripEndFixQuality
                + ", tripEndAddress='" + tripEndAddress + '\''
                + ", tripDistance=" + tripDistance
                + ", overSpeedCount=" + overSpeedCount
                + ", hardBrakingCount=" + hardBreakingCount
                + ", hardCoreBrakingCount=" + hardCoreBrakingCount
                + ", hardAccelerationCount=" + hardAccelerationCount
                + ", fuelConsumed=" + fuelConsumed
                + ", tripIdleTime='" + tripIdleTime + '\''
                + ", maxSpeed=" + maxSpeed
                + ", avgSpeed=" + avgSpeed
                + ", tags=" + tags
                + ", tripEvents=" + tripEvents
                + '}';
    }

    /**
     * Alias for getTripEvents, and setEvents likewise writes the same field, so either pair of
     * accessors can be used.
     */
    public ArrayList getEvents() {
        return getTripEvents();
    }

    public void setEvents(ArrayList events) {
        setTripEvents(events);
    }

    /**
     * Alias for isTripStartValid, just as hasEndLocation is for isTripEndValid.
     */
    public boolean hasStartLocation() {
        return isTripStartValid();
    }

    public boolean hasEndLocation() {
        return isTripEndValid();
    }
}
