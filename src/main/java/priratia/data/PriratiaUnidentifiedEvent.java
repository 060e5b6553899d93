/*
 * Serializable record of one sample, copied field by field from a ReadingData into a reason, a
 * timestamp, five numeric values and a sample time.
 */
package priratia.data;

import com.priratia.wqlib.ReadingData;

import java.io.Serializable;

/**
 * Priratia Unidentified event representation.
 */
public class PriratiaUnidentifiedEvent implements Serializable {
    private Integer reason;

    private Long timestamp;

    private Double totalEngineHours;

    private Double vehicleSpeed;

    private Double odometer;

    private Double latitude;
    private Double longitude;
    private Long gpsTimeStamp;

    /**
     * The five Double fields start at 0.0; reason, timestamp and gpsTimeStamp stay null.
     */
    public PriratiaUnidentifiedEvent() {
        totalEngineHours = vehicleSpeed = odometer = latitude = longitude = 0.0;
    }

    @Override
    public String toString() {
        return "PriratiaUnidentifiedEvent{" +
                "reason=" + reason +
                ", timestamp=" + timestamp +
                ", totalEngineHours=" + totalEngineHours +
                ", vehicleSpeed=" + vehicleSpeed +
                ", odometer=" + odometer +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", gpsTimeStamp=" + gpsTimeStamp +
                '}';
    }

    /**
     * The first through fifth values go to totalEngineHours, vehicleSpeed, odometer, latitude and
     * longitude in that order; the code becomes reason and the sample time gpsTimeStamp.
     */
    public PriratiaUnidentifiedEvent(ReadingData readingData) {
        // The zero defaults are set first and then replaced by the getters' values.
        totalEngineHours = vehicleSpeed = odometer = latitude = longitude = 0.0;
        this.reason = readingData.getCode();
        this.timestamp = readingData.getTimeStamp();
        this.totalEngineHours = readingData.getFirstValue();
        this.vehicleSpeed = readingData.getSecondValue();
        this.odometer = readingData.getThirdValue();
        this.latitude = readingData.getFourthValue();
        this.longitude = readingData.getFifthValue();
        this.gpsTimeStamp = readingData.getSampleTime();
    }
}
