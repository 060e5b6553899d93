/*
 * Carries one accelerometer reading on top of the shared EventInfo fields: its enum type plus a
 * trigger value and a peak value, both shorts, each written only through a setter.
 */
package events;

import app.telematics2.AccelerometerEventType;

public class AccelerometerEvent extends EventInfo {
    private AccelerometerEventType accelerometerEventType;
    private short maxValue;
    private short triggerValue;

    public void setAccelerometerEventType(AccelerometerEventType accelerometerEventType) {
        this.accelerometerEventType = accelerometerEventType;
    }

    public void setMaxValue(short maxValue) {
        this.maxValue = maxValue;
    }

    public void setTriggerValue(short triggerValue) {
        this.triggerValue = triggerValue;
    }

    /**
     * The int casts widen the shorts without changing the printed decimal value, and the inherited
     * fields follow after the closing brace.
     */
    @Override // events.EventInfo
    public String toString() {
        return "AccelerometerEvent{accelerometerEventType=" + this.accelerometerEventType + ", triggerValue=" + ((int) this.triggerValue) + ", maxValue=" + ((int) this.maxValue) + "} " + super.toString();
    }
}
