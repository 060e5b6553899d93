/*
 * Serializable holder filled from a WaterQualityReading: the constructor copies the reading's
 * rank, site name, statistics and their times into fields with vehicle-style names, turning each
 * time object into its millisecond value. Sample readings are copied into
 * PriratiaUnidentifiedEvent objects held in unidentifiedEvents. The no-argument constructor leaves
 * every boxed field null and dataSet false, and only three getters and toString expose the values.
 */
package priratia.data;

import com.priratia.wqlib.ReadingData;
import com.priratia.wqlib.WaterQualityReading;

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
     * Copied from the reading's isModified flag; false for an instance built with the no-argument
     * constructor.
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

    public PriratiaData() {
        this.dataSet = false;
    }

    /**
     * Each statistic maps to one field: sum to odometer, max to engineRpm, min to fuelLevel, last
     * to vehicleSpeed, avg to totalEngineHours, std dev to latitude, variance to longitude and
     * range to gpsHeading. The reading is dereferenced at once, so it must be non-null.
     */
    public PriratiaData(WaterQualityReading waterQualityReading) {
        this.dataSet = waterQualityReading.isModified();
        this.protocolId = waterQualityReading.getRank();
        this.vin = waterQualityReading.getSiteName();
        this.latitude = waterQualityReading.getStdDev();
        this.longitude = waterQualityReading.getVariance();
        this.gpsHeading = waterQualityReading.getRange();
        this.gpsTime = waterQualityReading.getElapsedMillis();

        this.odometer = waterQualityReading.getSumValue();
        // A time is converted only when present; a null time leaves the matching timestamp field
        // null while its value is still copied.
        if (waterQualityReading.getSumTime() != null) {
            this.odometerTimeStamp = waterQualityReading.getSumTime().getMillis();
        }

        this.engineRpm = waterQualityReading.getMaxValue();
        if (waterQualityReading.getMaxTime() != null) {
            this.engineRpmTimestamp = waterQualityReading.getMaxTime().getMillis();
        }

        this.fuelLevel = waterQualityReading.getMinValue();
        if (waterQualityReading.getMinTime() != null) {
            this.fuelLevelTimestamp = waterQualityReading.getMinTime().getMillis();
        }

        this.vehicleSpeed = waterQualityReading.getLastValue();
        if (waterQualityReading.getLastTime() != null) {
            this.vehicleSpeedTimestamp = waterQualityReading.getLastTime().getMillis();
        }

        // timeStamp takes the reading's start time, which has no value field of its own.
        if (waterQualityReading.getStartTime() != null) {
            this.timeStamp = waterQualityReading.getStartTime().getMillis();
        }

        this.totalEngineHours = waterQualityReading.getAvgValue();
        if (waterQualityReading.getAvgTime() != null) {
            this.totalEngineHoursTimestamp = waterQualityReading.getAvgTime().getMillis();
        }

        // The count is stored as given, even when no samples are copied below.
        this.totalUnIdentifiedEvents = waterQualityReading.getCount();

        // The list is built only when the count is positive and samples exist; otherwise
        // unidentifiedEvents stays null. The count only gates the copy and does not limit it:
        // count 3 with five samples yields five events.
        if (waterQualityReading.getCount() != null && waterQualityReading.getCount() > 0
                && waterQualityReading.getSamples() != null && !waterQualityReading.getSamples().isEmpty()) {
            this.unidentifiedEvents = new ArrayList();
            for (Object data : waterQualityReading.getSamples()) {
                // Each sample is cast to ReadingData, so any other element type throws
                // ClassCastException.
                unidentifiedEvents.add(new PriratiaUnidentifiedEvent((ReadingData) data));
            }
        }
    }
}
