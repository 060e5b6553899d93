/*
 * Holds a MIL status, a count and a raw list of diagnostic records for one event. The count is set
 * on its own and is not taken from the list size, so the two can differ, and the list is kept by
 * reference.
 */
package events;

import java.util.List;

public class DtcEvent extends EventInfo {
    private int milStatus;
    private int dtcCount;
    private List dtcRecords;

    public int getDtcCount() {
        return this.dtcCount;
    }

    public void setDtcCount(int dTCCount) {
        this.dtcCount = dTCCount;
    }

    public void setDtcRecords(List dTCRecordList) {
        this.dtcRecords = dTCRecordList;
    }

    public void setMilStatus(int milStatus) {
        this.milStatus = milStatus;
    }

    public String toString() {
        return "DTCEvent{milStatus=" + this.milStatus + ", dtcCount=" + this.dtcCount + ", dtcRecords=" + this.dtcRecords + "} " + super.toString();
    }
}
