/*
 * Serializable record of device health filled through setters. It has no getters, so its contents
 * are visible only through toString. Counts default to 0 and strings to null until set.
 */
package app.telematics;

import java.io.Serializable;

public final class HealthInfo implements Serializable {

    private String firmware;
    private String config;
    private String dataPercentage;
    private int eventCounts;
    private int tripCounts;
    private String macAddress;

    public void setConfig(String config) { this.config = config; }

    public void setDataPercentage(String dataPercentage) { this.dataPercentage = dataPercentage; }

    public void setEventCounts(int eventCounts) {
        this.eventCounts = eventCounts;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setTripCounts(int tripCounts) {
        this.tripCounts = tripCounts;
    }

    public String toString() {
        // String fields are quoted; the two counts are printed bare.
        return "HealthInfo{firmware='" + this.firmware + '\'' +
                ", config='" + this.config + '\'' +
                ", dataPercentage='" + this.dataPercentage + '\'' +
                ", eventCounts=" + this.eventCounts +
                ", tripCounts=" + this.tripCounts +
                ", macAddress='" + this.macAddress + '\'' + '}';
    }
}
