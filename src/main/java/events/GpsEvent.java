/*
 * Carries one GPS fix on top of the shared EventInfo fields: speed, course, altitude, dilution,
 * satellite count, the reason the fix was recorded, and trip figures such as distance and idling
 * time. Each value has only a setter, so it can be read back only through toString.
 */
package events;

import app.telematics2.TriggerReason;

public class GpsEvent extends EventInfo {
    private int altitude;
    private int course;
    private int dilution;
    private int satelliteCount;
    /**
     * Separate from deviceSpeed, deviceMaxSpeed and deviceAvgSpeed below, and each of them has its
     * own setter and printed label.
     */
    private int speed;
    private TriggerReason triggerReason;
    private int deviceSpeed;
    private int deviceMaxSpeed;
    private int deviceAvgSpeed;
    /**
     * This is the only fractional value in the class; every other measurement is an int.
     */
    private double tripDistance;
    private int tripIdlingTime;
    private boolean vehicleOdometerFlag;

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public void setCourse(int course) {
        this.course = course;
    }

    public void setDeviceAvgSpeed(int deviceAvgSpeed) {
        this.deviceAvgSpeed = deviceAvgSpeed;
    }

    public void setDeviceMaxSpeed(int deviceMaxSpeed) {
        this.deviceMaxSpeed = deviceMaxSpeed;
    }

    public void setDeviceSpeed(int deviceSpeed) {
        this.deviceSpeed = deviceSpeed;
    }

    public void setDilution(int dilution) {
        this.dilution = dilution;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setTriggerReason(TriggerReason triggerReason) {
        this.triggerReason = triggerReason;
    }

    /**
     * Sits between the setters, prints vehicleOdometerFlag under the label vehicleOdometer, and
     * ends with the inherited EventInfo text.
     */
    public String toString() {
        return "GPSEvent{speed=" + this.speed + ", course=" + this.course + ", satelliteCount=" + this.satelliteCount + ", triggerReason=" + this.triggerReason + ", dilution=" + this.dilution + ", altitude=" + this.altitude + ", deviceSpeed=" + this.deviceSpeed + ", deviceMaxSpeed=" + this.deviceMaxSpeed + ", deviceAvgSpeed=" + this.deviceAvgSpeed + ", tripDistance=" + this.tripDistance + ", tripIdlingTime=" + this.tripIdlingTime + ", vehicleOdometer=" + this.vehicleOdometerFlag + "} " + super.toString();
    }

    public void setTripDistance(double tripDistance) {
        this.tripDistance = tripDistance;
    }

    public void setTripIdlingTime(int tripIdlingTime) {
        this.tripIdlingTime = tripIdlingTime;
    }

    public void setVehicleOdometerFlag(boolean vehicleOdometerFlag) {
        this.vehicleOdometerFlag = vehicleOdometerFlag;
    }
}
