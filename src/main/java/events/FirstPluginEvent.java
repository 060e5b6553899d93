/*
 * Records the first plug-in of a device on top of the shared EventInfo fields: the VIN, firmware
 * and configuration versions, an odometer and a flag.
 */
package events;

public class FirstPluginEvent extends EventInfo {
    private String cfgVersion;
    private String vin;
    private String firmwareVersion;
    private boolean vehicleOdometerFlag;
    /**
     * Shadows the private odometer in EventInfo. setOdometer writes here, even when it is called
     * through an EventInfo reference, so the odometer printed by super.toString() keeps its
     * default of 0.
     */
    private int odometer;

    public void setCfgVersion(String cfgVersion) {
        this.cfgVersion = cfgVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override // events.EventInfo
    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setVehicleOdometerFlag(boolean vehicleOdometerFlag) {
        this.vehicleOdometerFlag = vehicleOdometerFlag;
    }

    @Override // events.EventInfo
    public String toString() {
        return "FirstPluginEvent{VIN='" + this.vin + "', firmwareVersion='" + this.firmwareVersion + "', cfgVersion='" + this.cfgVersion + "', vehicleOdometer=" + this.vehicleOdometerFlag + ", odometer=" + this.odometer + "} " + super.toString();
    }
}
