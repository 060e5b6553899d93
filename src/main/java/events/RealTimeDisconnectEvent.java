/*
 * Reports a disconnection as it happens: the VIN, whether the key was on, and the distance from
 * the last known location. It also holds two odometer readings, one calculated and one from the
 * vehicle, plus a flag that says whether the vehicle reading exists.
 */
package events;

public class RealTimeDisconnectEvent extends EventInfo {
    private int calculatedOdometer;
    private int distanceFromLastKnownLocation;
    private boolean keyOn;
    /**
     * Stays 0 unless it is set, and vehicleOdometerValueAvailable is set on its own without being
     * checked against this value.
     */
    private int vehicleOdometer;
    private String vin;
    private boolean vehicleOdometerValueAvailable;

    public void setCalculatedOdometer(int calculatedOdometer) {
        this.calculatedOdometer = calculatedOdometer;
    }

    public void setDistanceFromLastKnownLocation(int distanceFromLastKnownLocation) {
        this.distanceFromLastKnownLocation = distanceFromLastKnownLocation;
    }

    public void setKeyOn(boolean keyOn) {
        this.keyOn = keyOn;
    }

    public void setVehicleOdometer(int vehicleOdometer) {
        this.vehicleOdometer = vehicleOdometer;
    }

    public void setVehicleOdometerValueAvailable(boolean vehicleOdometerValueAvailable) {
        this.vehicleOdometerValueAvailable = vehicleOdometerValueAvailable;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    /**
     * keyOn is printed under the label isKeyOn.
     */
    @Override // events.EventInfo
    public String toString() {
        return "RealTimeDisconnectEvent{vin='" + this.vin + "', vehicleOdometerValueAvailable=" + this.vehicleOdometerValueAvailable + ", isKeyOn=" + this.keyOn + ", calculatedOdometer=" + this.calculatedOdometer + ", vehicleOdometer=" + this.vehicleOdometer + ", distanceFromLastKnownLocation=" + this.distanceFromLastKnownLocation + "} " + super.toString();
    }
}
