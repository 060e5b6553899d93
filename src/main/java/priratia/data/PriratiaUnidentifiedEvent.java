package priratia.data;

import com.priratia.wqlib.i_2;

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
     * Measurement fields start at 0.0, while reason, timestamp and gpsTimeStamp remain null.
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

    public PriratiaUnidentifiedEvent(i_2 readingData) {
        // These 0.0 defaults are each replaced by the values read below.
        totalEngineHours = vehicleSpeed = odometer = latitude = longitude = 0.0;
        this.reason = readingData.h();
        this.timestamp = readingData.i();
        this.totalEngineHours = readingData.a();
        this.vehicleSpeed = readingData.j();
        this.odometer = readingData.g();
        this.latitude = readingData.c();
        this.longitude = readingData.e();
        this.gpsTimeStamp = readingData.b();
    }
}
