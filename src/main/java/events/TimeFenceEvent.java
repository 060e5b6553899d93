/*
 * Records a time fence event, with its enum type and the distance travelled as an int, on top of
 * the shared EventInfo fields. toString prints the type before the distance.
 */
package events;

import app.telematics2.TimefenceEventType;

public class TimeFenceEvent extends EventInfo {
    private int distanceTravelled;
    private TimefenceEventType timeFenceEventType;

    public void setDistanceTravelled(int distanceTravelled) {
        this.distanceTravelled = distanceTravelled;
    }

    public void setTimeFenceEventType(TimefenceEventType timeFenceEventType) {
        this.timeFenceEventType = timeFenceEventType;
    }

    @Override // events.EventInfo
    public String toString() {
        return "TimeFenceEvent{timeFenceEventType=" + this.timeFenceEventType + ", distanceTravelled=" + this.distanceTravelled + "} " + super.toString();
    }
}
