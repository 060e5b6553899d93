package priratia.data;

import com.priratia.wqlib.d_2;
import com.priratia.wqlib.i_2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Container holding onto commonly used priratia data.
 */
public class PriratiaData implements Serializable {
    private Integer protocolId;
    private String vin;

    private Double odometer;
    private Long odometerTimeStamp;

    private Double totalEngineHours;
    private Long totalEngineHoursTimestamp;

    private Double vehicleSpeed;
    private Long vehicleSpeedTimestamp;

    private Double engineRpm;
    private Long engineRpmTimestamp;

    private Double fuelLevel;
    private Long fuelLevelTimestamp;

    private Double latitude;
    private Double longitude;
    private Double gpsHeading;
    private Long gpsTime;
    private Long timeStamp;

    private Integer totalUnIdentifiedEvents;
    /**
     * Holds PriratiaUnidentifiedEvent items, and is null rather than empty when nothing was
     * copied.
     */
    private ArrayList unidentifiedEvents;

    /**
     * This is false for the no-argument constructor; otherwise it is taken from the reading's v().
     */
    private boolean dataSet;

    public Double getOdometer() {
        return odometer;
    }

    public Double getVehicleSpeed() {
        return vehicleSpeed;
    }

    public String getVin() {
        return vin;
    }

    @Override
    public String toString() {
        return "PriratiaData{" +
                "protocolId=" + protocolId +
                ", vin='" + vin + '\'' +
                ", odometer=" + odometer +
                ", odometerTimeStamp=" + odometerTimeStamp +
                ", totalEngineHours=" + totalEngineHours +
                ", totalEngineHoursTimestamp=" + totalEngineHoursTimestamp +
                ", vehicleSpeed=" + vehicleSpeed +
                ", vehicleSpeedTimestamp=" + vehicleSpeedTimestamp +
                ", engineRpm=" + engineRpm +
                ", engineRpmTimestamp=" + engineRpmTimestamp +
                ", fuelLevel=" + fuelLevel +
                ", fuelLevelTimestamp=" + fuelLevelTimestamp +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", gpsHeading=" + gpsHeading +
                ", gpsTime=" + gpsTime +
                ", timeStamp=" + timeStamp +
                ", totalUnIdentifiedEvents=" + totalUnIdentifiedEvents +
                ", unidentifiedEvents=" + unidentifiedEvents +
                ", dataSet=" + dataSet +
                '}';
    }

    /**
     * Empty container: every boxed field stays null and dataSet is false.
     */
    public PriratiaData() {
        this.dataSet = false;
    }

    /**
     * A null reading throws NullPointerException on the first call.
     */
    public PriratiaData(d_2 waterQualityReading) {
        this.dataSet = waterQualityReading.v();
        this.protocolId = waterQualityReading.o();
        this.vin = waterQualityReading.u();
        this.latitude = waterQualityReading.k();
        this.longitude = waterQualityReading.l();
        this.gpsHeading = waterQualityReading.i();
        this.gpsTime = waterQualityReading.j();

        this.odometer = waterQualityReading.m();
        // Each timestamp is read only when its source object is non-null, so a missing source
        // leaves that timestamp null instead of throwing.
        if (waterQualityReading.n() != null) {
            this.odometerTimeStamp = waterQualityReading.n().s();
        }

        this.engineRpm = waterQualityReading.c();
        if (waterQualityReading.e() != null) {
            this.engineRpmTimestamp = waterQualityReading.e().s();
        }

        this.fuelLevel = waterQualityReading.g();
        if (waterQualityReading.h() != null) {
            this.fuelLevelTimestamp = waterQualityReading.h().s();
        }

        this.vehicleSpeed = waterQualityReading.s();
        if (waterQualityReading.t() != null) {
            this.vehicleSpeedTimestamp = waterQualityReading.t().s();
        }

        // timeStamp has no paired value field; only its source object is checked.
        if (waterQualityReading.p() != null) {
            this.timeStamp = waterQualityReading.p().s();
        }

        this.totalEngineHours = waterQualityReading.a();
        if (waterQualityReading.b() != null) {
            this.totalEngineHoursTimestamp = waterQualityReading.b().s();
        }

        // The count is kept even when the event list below is skipped.
        this.totalUnIdentifiedEvents = waterQualityReading.q();

        // The list is built only for a positive count and a non-null, non-empty source; otherwise
        // unidentifiedEvents stays null.
        if (waterQualityReading.q() != null && waterQualityReading.q() > 0
                && waterQualityReading.r() != null && !waterQualityReading.r().isEmpty()) {
            this.unidentifiedEvents = new ArrayList();
            for (i_2 data : waterQualityReading.r()) {
                unidentifiedEvents.add(new PriratiaUnidentifiedEvent(data));
            }
        }
    }
}
