/*
 * Describes a loss of GPS on top of the shared EventInfo fields: its start time, duration and
 * numeric type, the last known location, and an odometer reading.
 */
package events;

import java.util.Date;

import nordeno.LatLong;

public class GpsOutageEvent extends EventInfo {
    private int eventOdometer;
    /**
     * Separate from the inherited location, just as startTime is from eventTime and eventOdometer
     * is from odometer, and toString prints both sets.
     */
    private LatLong lastLocation;
    private int outageDuration;
    private int outageEventType;
    private Date startTime;

    public void setEventOdometer(int eventOdometer) {
        this.eventOdometer = eventOdometer;
    }

    public void setLastLocation(LatLong latLong) {
        this.lastLocation = latLong;
    }

    public void setOutageDuration(int outageDuration) {
        this.outageDuration = outageDuration;
    }

    public void setOutageEventType(int outageEventType) {
        this.outageEventType = outageEventType;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String toString() {
        return "GPSOutageEvent{lastLocation=" + this.lastLocation + ", startTime=" + this.startTime + ", eventOdometer=" + this.eventOdometer + ", outageEventType=" + this.outageEventType + ", outageDuration=" + this.outageDuration + "} " + super.toString();
    }
}
