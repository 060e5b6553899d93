/*
 * Marks the start of a trip with the VIN, IMEI, MIL status and a trip number, on top of the shared
 * EventInfo fields, and toString prints the strings in quotes.
 */
package events;

public class TripStartEvent extends EventInfo {
    /**
     * Separate from the inherited tripNumber, and toString prints both.
     */
    private int eventTripNumber;
    private String imei;
    private int milStatus;
    private String vin;

    public void setEventTripNumber(int eventTripNumber) {
        this.eventTripNumber = eventTripNumber;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setMilStatus(int milStatus) {
        this.milStatus = milStatus;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    @Override // events.EventInfo
    public String toString() {
        return "TripStartEvent{VIN='" + this.vin + "', IMEI='" + this.imei + "', eventTripNumber=" + this.eventTripNumber + ", milStatus=" + this.milStatus + "} " + super.toString();
    }
}
