/*
 * Packs the x and y of the renderer's current event into one long.
 */
package app.nodes;

import geometry.VectorPacking;

public abstract class PositionUtils {
    public static final long getPosition(ClusterRenderer clusterRenderer) {
        return VectorPacking.pack(clusterRenderer.getEvent().getX(), clusterRenderer.getEvent().getY());
    }
}
