/*
 * Summarises a finished trip on top of the shared EventInfo fields: distance, fuel and air
 * consumed, trip and idle time, speeds, overspeeding and critical speed counts and durations, hard
 * acceleration and braking counts, and cumulative running and idle times. Each value has only a
 * setter, and the class derives no figure from another.
 */
package events;

public class TripEndEvent extends EventInfo {
    /**
     * distanceTravelled, fuelConsumed and consumedAir are doubles, and every other figure is an
     * int.
     */
    private double distanceTravelled;
    private double fuelConsumed;
    /**
     * Kept apart from cumulativeRunningTime, just as tripIdleTime is kept apart from
     * cumulativeIdleTime, and each field has its own setter and label.
     */
    private int tripDuration;
    private int tripIdleTime;
    /**
     * The count and the duration are set separately, and so are the critical speed count and
     * duration, so nothing ties a zero count to a zero duration.
     */
    private int overSpeedingCount;
    private int overSpeedingDuration;
    private int maxSpeed;
    private int averageSpeed;
    private int hardAccelerationCount;
    private int hardBreakingCount;
    private int cumulativeRunningTime;
    private int cumulativeIdleTime;
    private int criticalSpeedEventCounts;
    private int criticalSpeedDuration;
    private double consumedAir;

    public void setAverageSpeed(int averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setConsumedAir(double consumedAir) {
        this.consumedAir = consumedAir;
    }

    public void setCriticalSpeedDuration(int criticalSpeedDuration) {
        this.criticalSpeedDuration = criticalSpeedDuration;
    }

    public void setCriticalSpeedEventCounts(int criticalSpeedEventCounts) {
        this.criticalSpeedEventCounts = criticalSpeedEventCounts;
    }

    public void setCumulativeIdleTime(int cumulativeIdleTime) {
        this.cumulativeIdleTime = cumulativeIdleTime;
    }

    public void setCumulativeRunningTime(int cumulativeRunningTime) {
        this.cumulativeRunningTime = cumulativeRunningTime;
    }

    public void setDistanceTravelled(double distanceTravelled) {
        this.distanceTravelled = distanceTravelled;
    }

    public void setFuelConsumed(double fuelConsumed) {
        this.fuelConsumed = fuelConsumed;
    }

    public void setHardAccelerationCount(int hardAccelerationCount) {
        this.hardAccelerationCount = hardAccelerationCount;
    }

    /**
     * Prints the counts first and consumedAir last, which differs from the declaration order, then
     * the inherited text; the remaining setters follow this method.
     */
    public String toString() {
        return "TripEndEvent{hardAccelerationCount=" + this.hardAccelerationCount + ", hardBreakingCount=" + this.hardBreakingCount + ", overSpeedingCount=" + this.overSpeedingCount + ", overSpeedingDuration=" + this.overSpeedingDuration + ", tripDuration=" + this.tripDuration + ", tripIdleTime=" + this.tripIdleTime + ", maxSpeed=" + this.maxSpeed + ", averageSpeed=" + this.averageSpeed + ", distanceTravelled=" + this.distanceTravelled + ", fuelConsumed=" + this.fuelConsumed + ", cumulativeRunningTime=" + this.cumulativeRunningTime + ", cumulativeIdleTime=" + this.cumulativeIdleTime + ", criticalSpeedEventCounts=" + this.criticalSpeedEventCounts + ", criticalSpeedDuration=" + this.criticalSpeedDuration + ", consumedAir=" + this.consumedAir + "} " + super.toString();
    }

    public void setHardBreakingCount(int hardBreakingCount) {
        this.hardBreakingCount = hardBreakingCount;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setOverSpeedingCount(int overSpeedingCount) {
        this.overSpeedingCount = overSpeedingCount;
    }

    public void setOverSpeedingDuration(int overSpeedingDuration) {
        this.overSpeedingDuration = overSpeedingDuration;
    }

    public void setTripDuration(int tripDuration) {
        this.tripDuration = tripDuration;
    }

    public void setTripIdleTime(int tripIdleTime) {
        this.tripIdleTime = tripIdleTime;
    }
}
