/*
 * Records a device connection change on top of the shared EventInfo fields: a numeric type, its
 * own time, time zone offset and odometer, firmware and configuration versions, and two flags.
 * Values come in only through setters and leave only through toString.
 */
package events;

import java.util.Date;

public class ConnectionEvent extends EventInfo {
    private int connectEventType;
    /**
     * Held apart from the inherited eventTime, so setting one never changes the other, and
     * toString prints both.
     */
    private Date connectEventTime;
    private int eventTimeZoneOffset;
    private String firmwareVersion;
    private String configVersion;
    private boolean vehicleOdometerFlag;
    private boolean keyOnDisconnect;
    /**
     * Kept separate from the inherited odometer, just as eventTimeZoneOffset is kept separate from
     * timeZoneOffset, and toString prints both copies.
     */
    private int eventOdometer;

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public void setConnectEventType(int connectEventType) {
        this.connectEventType = connectEventType;
    }

    public void setConnectEventTime(Date connectEventTime) {
        this.connectEventTime = connectEventTime;
    }

    public void setEventOdometer(int eventOdometer) {
        this.eventOdometer = eventOdometer;
    }

    public void setEventTimeZoneOffset(int eventTimeZoneOffset) {
        this.eventTimeZoneOffset = eventTimeZoneOffset;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setKeyOnDisconnect(boolean keyOnDisconnect) {
        this.keyOnDisconnect = keyOnDisconnect;
    }

    public void setVehicleOdometerFlag(boolean vehicleOdometerFlag) {
        this.vehicleOdometerFlag = vehicleOdometerFlag;
    }

    /**
     * vehicleOdometerFlag is printed under the label vehicleOdometer, and the version strings are
     * printed in quotes, so a null version shows as 'null'.
     */
    @Override // events.EventInfo
    public String toString() {
        return "ConnectionEvent{connectEventType=" + this.connectEventType + ", connectEventTime=" + this.connectEventTime + ", eventTimeZoneOffset=" + this.eventTimeZoneOffset + ", firmwareVersion='" + this.firmwareVersion + "', configVersion='" + this.configVersion + "', vehicleOdometer=" + this.vehicleOdometerFlag + ", keyOnDisconnect=" + this.keyOnDisconnect + ", eventOdometer=" + this.eventOdometer + "} " + super.toString();
    }
}
