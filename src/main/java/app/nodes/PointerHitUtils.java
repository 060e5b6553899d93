/*
 * Static helpers for pointer hit testing. contains checks a packed position against a node's
 * on-screen rectangle. dispatch sends a pointer event and then an exit to a target. traverse
 * visits a node and continues past it only when the visitor asks to. Each public method delegates
 * to a private one of the same purpose.
 */
package app.nodes;

import androidx.compose.ui.layout.l_2;
import androidx.compose.ui.layout.m_2;
import androidx.compose.ui.node.a2;
import androidx.compose.ui.node.k_2;
import androidx.compose.ui.node.y1_2;
import androidx.compose.ui.node.z1_2;

import geometry.Vector2Math;

import kotlin.jvm.functions.Function1;

import sizes.PackedSize;

public abstract class PointerHitUtils {
    public static final boolean contains(HitTestNode node, long position) {
        return isInsideBounds(node, position);
    }

    public static final void dispatch(HitTestTarget hitTestTarget, ClusterRenderer clusterRenderer) {
        dispatchPair(hitTestTarget, clusterRenderer);
    }

    public static final void traverse(z1_2 traversable, Function1<? super z1_2, ? extends y1_2> block) {
        traverseLayer(traversable, block);
    }

    // True when the position lies within the attached node's bounds in root coordinates.
    private static final boolean isInsideBounds(HitTestNode node, long position) {
        if (!node.getNode().c1()) {
            return false;
        }
        // Returns false early unless both the node check and the coordinates check pass, so the
        // size and position below are read only when both pass.
        l_2 coordinates = k_2.j(node).t();
        if (!coordinates.d()) {
            return false;
        }
        long size = coordinates.k();
        int width = PackedSize.getWidth(size);
        int height = PackedSize.getHeight(size);
        long rootPosition = m_2.e(coordinates);
        float left = Vector2Math.getX(rootPosition);
        float top = Vector2Math.getY(rootPosition);
        // All four edges are inclusive. Example: with left 10 and width 20, x values 10 and 30
        // count as inside, and 30.5 does not.
        float bottom = height + top;
        float x = Vector2Math.getX(position);
        if (left <= x && x <= left + width) {
            float y = Vector2Math.getY(position);
            if (top <= y && y <= bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pointer event is delivered before the exit, in that order.
     */
    private static final void dispatchPair(HitTestTarget hitTestTarget, ClusterRenderer clusterRenderer) {
        hitTestTarget.dispatchPointerEvent(clusterRenderer);
        hitTestTarget.dispatchExit(clusterRenderer);
    }

    private static final void traverseLayer(z1_2 traversable, Function1<? super z1_2, ? extends y1_2> block) {
        // Any result other than ContinueTraversal stops the walk at this node.
        if (block.invoke(traversable) != y1_2.ContinueTraversal) {
            return;
        }
        a2.d(traversable, block);
    }
}
