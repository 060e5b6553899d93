/*
 * Base for every event type in this package, holding the fields all events share: time, type,
 * location, odometer, time zone offset and trip data. Each subclass here adds its own fields and
 * ends its toString with this class's text, so one line shows both. Only eventTime and eventType
 * can be read back, and the rest leave only through toString.
 */
package events;

import java.io.Serializable;
import java.util.Date;

import app.telematics2.BTEventId;
import app.telematics2.TripState;
import app.telematics2.TripValidity;
import app.telematics2.VehicleProtocol;

import nordeno.LatLong;

/**
 * Subclasses inherit Serializable, so serializing any event needs every non-null field value, such
 * as the LatLong, to be serializable as well.
 */
public class EventInfo implements Serializable {
    private Date eventTime;
    private BTEventId eventType;
    private TripValidity fixQuality;
    private LatLong location;
    /**
     * FirstPluginEvent overrides setOdometer with its own field, so calling that setter on a
     * FirstPluginEvent never reaches this field.
     */
    private int odometer;
    private int timeZoneOffset;
    private int tripNumber;
    private TripState tripState;
    private VehicleProtocol vehicleProtocolId;

    public Date getEventTime() {
        return this.eventTime;
    }

    public BTEventId getEventType() {
        return this.eventType;
    }

    public void setEventTime(Date date) {
        this.eventTime = date;
    }

    public void setEventType(BTEventId bTEventID) {
        this.eventType = bTEventID;
    }

    public void setFixQuality(TripValidity tripValidity) {
        this.fixQuality = tripValidity;
    }

    public void setLocation(LatLong latLong) {
        this.location = latLong;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public void setTripNumber(int tripNumber) {
        this.tripNumber = tripNumber;
    }

    public void setTripState(TripState tripState) {
        this.tripState = tripState;
    }

    public void setVehicleProtocolId(VehicleProtocol vehicleProtocolId) {
        this.vehicleProtocolId = vehicleProtocolId;
    }

    public String toString() {
        return "EventInfo{eventTime=" + this.eventTime + ", eventType=" + this.eventType + ", timeZoneOffset=" + this.timeZoneOffset + ", tripNumber=" + this.tripNumber + ", location=" + this.location + ", odometer=" + this.odometer + ", tripState=" + this.tripState + ", vehicleProtocolId=" + this.vehicleProtocolId + ", fixQuality=" + this.fixQuality + "}";
    }
}
