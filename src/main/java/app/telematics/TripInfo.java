/*
 * Parses a trip from four comma-separated fields: trip number, start time, miles and duration.
 */
package app.telematics;

import java.io.Serializable;
import java.util.Date;

import app.bluetooth.parser.BtMessage;

public class TripInfo implements Serializable {

    private final double miles;

    private final long duration;

    private final Date startTime;

    private final String tripNumber;

    public TripInfo(BtMessage message) {
        String[] parts = new String(message.getData()).split(",");
        this.tripNumber = parts[0];
        // Start arrives in seconds and is converted to milliseconds for Date, so "1000" becomes
        // 1000000 ms.
        this.startTime = new Date(Long.parseLong(parts[1]) * 1000L);
        this.miles = Double.parseDouble(parts[2]);
        this.duration = Long.parseLong(parts[3]);
    }

    public String toString() {
        return "TripInfo{tripNumber='" + this.tripNumber + '\'' +
                ", startTime=" + this.startTime +
                ", miles=" + this.miles +
                ", duration=" + this.duration +
                '}';
    }
}
