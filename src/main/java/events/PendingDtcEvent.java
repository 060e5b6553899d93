/*
 * Holds a count and a raw list of pending diagnostic records with the shared EventInfo fields. The
 * count is set independently of the list, and the list is kept by reference.
 */
package events;

import java.util.List;

public class PendingDtcEvent extends EventInfo {
    private int dtcCount;
    private List dtcRecords;

    public int getDtcCount() {
        return this.dtcCount;
    }

    public void setDtcCount(int dtcCount) {
        this.dtcCount = dtcCount;
    }

    public void setDtcRecords(List dtcRecords) {
        this.dtcRecords = dtcRecords;
    }

    @Override // events.EventInfo
    public String toString() {
        return "PendingDTCEvent{dtcCount=" + this.dtcCount + ", dtcRecords=" + this.dtcRecords + "} " + super.toString();
    }
}
