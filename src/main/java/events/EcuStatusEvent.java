/*
 * Marks whether data transmission from one ECU, named by its id string, has stopped, on top of the
 * shared EventInfo fields. toString prints the id in quotes under the label ecuID.
 */
package events;

public class EcuStatusEvent extends EventInfo {
    private boolean dataTransmissionStopped;
    private String ecuId;

    public void setDataTransmissionStopped(boolean dataTransmissionStopped) {
        this.dataTransmissionStopped = dataTransmissionStopped;
    }

    public void setEcuId(String ecuId) {
        this.ecuId = ecuId;
    }

    @Override // events.EventInfo
    public String toString() {
        return "ECUStatusEvent{ecuID='" + this.ecuId + "', dataTransmissionStopped=" + this.dataTransmissionStopped + "} " + super.toString();
    }
}
