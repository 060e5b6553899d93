/*
 * Builds a GPS reading from a comma-separated payload, choosing the fields by command id.
 * GPS_BASIC fills latitude, longitude and course. GPS_ADVANCED also fills altitude, speed, hdop
 * and satellite count. Any field not supplied keeps -1, and any other command id leaves every
 * field at -1.
 */
package app.telematics;

import java.io.Serializable;

import app.bluetooth.parser.BtMessage;
import app.telematics2.ObdCommand;

public class GpsData implements Serializable {

    private double altitude;

    private double cog;

    private int satelliteCount;

    private double speed;

    private double latitude = -1.0D;

    private double longitude = -1.0D;

    public GpsData(BtMessage message) {
        this.latitude = -1.0D;
        this.longitude = -1.0D;
        this.altitude = -1.0D;
        this.cog = -1.0D;
        this.speed = -1.0D;
        this.hdop = -1.0D;
        this.satelliteCount = -1;
        String value = new String(message.getData());
        String[] parts = value.split(",");
        if (message.getCommandId() == ObdCommand.GPS_BASIC.getCommandId()) {
            // Coordinates arrive as integers scaled by 10^7: "123456789" becomes 12.3456789.
            this.latitude = Double.parseDouble(parts[0]) / 10000000.0D;
            this.longitude = Double.parseDouble(parts[1]) / 10000000.0D;
            // Course is scaled by 10^5, so "9000000" becomes 90.0.
            this.cog = Double.parseDouble(parts[2]) / 100000.0D;
        } else {
            if (message.getCommandId() == ObdCommand.GPS_ADVANCED.getCommandId()) {
                // Fewer than seven parts throws ArrayIndexOutOfBoundsException, and a non-numeric
                // part throws NumberFormatException.
                this.latitude = Double.parseDouble(parts[0]) / 1.0E7D;
                this.longitude = Double.parseDouble(parts[1]) / 1.0E7D;
                this.altitude = Double.parseDouble(parts[2]);
                this.speed = Double.parseDouble(parts[3]);
                this.cog = Double.parseDouble(parts[4]) / 100000.0D;
                this.hdop = Double.parseDouble(parts[5]);
                this.satelliteCount = Integer.parseInt(parts[6]);
            }
        }
    }

    /**
     * Declared after the constructor, but its initializer still runs before the constructor body.
     */
    private double hdop = -1.0D;

    public double getCog() { return this.cog; }

    public double getLatitude() { return this.latitude; }

    public double getLongitude() { return this.longitude; }

    public String toString() {
        return "GPSData{latitude=" + this.latitude +
                ", longitude=" + this.longitude +
                ", altitude=" + this.altitude +
                ", cog=" + this.cog +
                ", speed=" + this.speed +
                ", hdop=" + this.hdop +
                ", satelliteCount=" + this.satelliteCount +
                '}';
    }
}
