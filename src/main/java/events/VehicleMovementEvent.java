/*
 * Adds a single flag telling whether the vehicle is stopped, printed under the label isStopped.
 */
package events;

public class VehicleMovementEvent extends EventInfo {
    private boolean stopped;

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override // events.EventInfo
    public String toString() {
        return "VehicleMovementEvent{isStopped=" + this.stopped + "} " + super.toString();
    }
}
