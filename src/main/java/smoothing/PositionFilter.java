/*
 * Splits packed 2D positions into two one-axis filters that share a mode fixed when the object is
 * built. It also holds state that CurveFitting reads and writes between samples: a running limit
 * position and the time of the last sample. limitVelocity asks each axis for its velocity and
 * packs the two results.
 */
package smoothing;

import geometry.Vector2Math;

import logging.Logger;

import velocity.Velocity;
import velocity.VelocityPacker;

public final class PositionFilter {
    private long lastTimestamp;
    /**
     * Must stay above xFilter and yFilter, because fields initialise in textual order and moving
     * it below would hand them a null mode.
     */
    private final AxisFilter.FilterMode mode = CurveFitting.getEnabled() ? AxisFilter.FilterMode.Impulse : AxisFilter.FilterMode.Lsq2;
    private long limit = Vector2Math.Companion.getZero();
    private final AxisFilter xFilter = new AxisFilter(false, this.mode, 1, null);
    private final AxisFilter yFilter = new AxisFilter(false, this.mode, 1, null);

    public final void addSample(long time, long position) {
        this.xFilter.addDataPoint(time, Vector2Math.getX(position));
        this.yFilter.addDataPoint(time, Vector2Math.getY(position));
    }

    public final long getLastTimestamp() {
        return this.lastTimestamp;
    }

    public final long getLimit() {
        return this.limit;
    }

    public final long limitVelocity(long maximumVelocity) {
        if (!(Velocity.getX(maximumVelocity) > 0.0f && Velocity.getY(maximumVelocity) > 0.0f)) {
            Logger.reportInvalidValue("maximumVelocity should be a positive value. You specified=" + Velocity.format(maximumVelocity));
        }
        return VelocityPacker.pack(this.xFilter.computeVelocity(Velocity.getX(maximumVelocity)), this.yFilter.computeVelocity(Velocity.getY(maximumVelocity)));
    }

    /**
     * Clears both axis filters and the last timestamp but leaves limit alone; the legacy path sets
     * limit itself before calling this.
     */
    public final void reset() {
        this.xFilter.resetTracking();
        this.yFilter.resetTracking();
        this.lastTimestamp = 0L;
    }

    public final void setLastTimestamp(long timestamp) {
        this.lastTimestamp = timestamp;
    }

    public final void setLimit(long limit) {
        this.limit = limit;
    }
}
