/*
 * Two public entry points wrap private helpers that move an x2_2 writer and report node changes
 * through a g_2 applier. countGroupNodes resolves the anchor to a target index, calls
 * removeGroupsUntil, and seeds a count from countParentNodes. It then steps forward until the
 * value read as currentGroup reaches the target, adding to the count or resetting it. removeNodes
 * only runs removeGroupsUntil. Both helpers change the writer's position, so their calls must run
 * in the order shown.
 */
package app.slots;

import androidx.compose.runtime.d_2;
import androidx.compose.runtime.g_2;
import androidx.compose.runtime.q_2;
import androidx.compose.runtime.x2_2;

public abstract class GroupNodeUtils {
    public static final int countGroupNodes(x2_2 compositionGroup, d_2 anchor, g_2 iNodeApplier) {
        return countNodesInRange(compositionGroup, anchor, iNodeApplier);
    }

    public static final void removeNodes(x2_2 compositionGroup, g_2 iNodeApplier, int index) {
        removeGroupsUntil(compositionGroup, iNodeApplier, index);
    }

    // Walks up to the nearest enclosing node group, then counts the nodes
    // of the groups that come before the current group inside it.
    private static final int countParentNodes(x2_2 writer) {
        int currentGroup = writer.a0();
        int parent = writer.c0();
        while (parent >= 0) {
            if (writer.r0(parent)) {
                break;
            }
            parent = writer.E0(parent);
        }
        // Counting starts just past the parent found above, or at 0 when parent ended at -1.
        int group = parent + 1;
        int nodeCount = 0;
        while (group < currentGroup) {
            // A group that passes m0 is entered one index at a time, and passing r0 there resets
            // the count. Any other group adds 1 when r0 holds or C0 otherwise, and the index then
            // jumps ahead by k0.
            if (writer.m0(currentGroup, group)) {
                if (writer.r0(group)) {
                    nodeCount = 0;
                }
                group++;
            } else {
                nodeCount += writer.r0(group) ? 1 : writer.C0(group);
                group += writer.k0(group);
            }
        }
        return nodeCount;
    }

    private static final int countNodesInRange(x2_2 writer, d_2 anchor, g_2 iNodeApplier) {
        int target = writer.F(anchor);
        int currentGroup = writer.a0();
        boolean reachedTarget = true;
        // q_2.O is passed currentGroup < target here, and reachedTarget after the loop.
        q_2.O(currentGroup < target);
        removeGroupsUntil(writer, iNodeApplier, target);
        int childCount = countParentNodes(writer);
        // Advance group by group until the anchored group is the current one.
        while (writer.a0() < target) {
            if (writer.l0(target)) {
                if (writer.q0()) {
                    iNodeApplier.d(writer.A0(writer.a0()));
                    childCount = 0;
                }
                writer.g1();
            } else {
                childCount += writer.V0();
            }
        }
        if (writer.a0() != target) {
            reachedTarget = false;
        }
        q_2.O(reachedTarget);
        return childCount;
    }

    // Leaves groups until the given group index lies inside the current parent.
    private static final void removeGroupsUntil(x2_2 writer, g_2 iNodeApplier, int index) {
        // Each pass calls W0, calls the applier's g when r0 holds for c0, and then calls T,
        // repeating until n0(index) is true.
        while (!writer.n0(index)) {
            writer.W0();
            if (writer.r0(writer.c0())) {
                iNodeApplier.g();
            }
            writer.T();
        }
    }
}
