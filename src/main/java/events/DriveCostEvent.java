/*
 * Adds a covered distance and an elapsed time, two ints set independently, to the shared EventInfo
 * fields, and prints them before the inherited text.
 */
package events;

public class DriveCostEvent extends EventInfo {
    private int distanceCovered;
    private int timeElapsed;

    public void setDistanceCovered(int distanceCovered) {
        this.distanceCovered = distanceCovered;
    }

    public void setTimeElapsed(int timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    @Override // events.EventInfo
    public String toString() {
        return "DriveCostEvent{distanceCovered=" + this.distanceCovered + ", timeElapsed=" + this.timeElapsed + "} " + super.toString();
    }
}
