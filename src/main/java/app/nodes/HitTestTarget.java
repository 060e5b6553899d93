/*
 * Callbacks a pointer hit target receives with a ClusterRenderer, plus a test of whether the
 * pointer lies on it.
 */
package app.nodes;

public interface HitTestTarget {
    boolean containsPointer(ClusterRenderer clusterRenderer);

    void dispatchCancel(ClusterRenderer clusterRenderer);

    void dispatchEnter(ClusterRenderer clusterRenderer);

    void dispatchExit(ClusterRenderer clusterRenderer);

    void dispatchMove(ClusterRenderer clusterRenderer);

    void dispatchPointerEvent(ClusterRenderer clusterRenderer);
}
