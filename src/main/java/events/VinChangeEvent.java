/*
 * Holds the old and new VIN of a change together with the shared EventInfo fields. toString prints
 * the old one first, both in quotes.
 */
package events;

public class VinChangeEvent extends EventInfo {
    private String newVin;
    private String oldVin;

    public void setNewVin(String newVin) {
        this.newVin = newVin;
    }

    public void setOldVin(String oldVin) {
        this.oldVin = oldVin;
    }

    @Override // events.EventInfo
    public String toString() {
        return "VINChangeEvent{oldVin='" + this.oldVin + "', newVin='" + this.newVin + "'} " + super.toString();
    }
}
