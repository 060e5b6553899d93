/*
 * Handler contract with two boolean-returning methods, each taking a NodeEvent.
 */
package priratia.handler;

import androidx.compose.ui.node.j_2;

public interface PriratiaDataHandler extends j_2 {
    boolean handleData(NodeEvent data);

    boolean handleDataAlt(NodeEvent data);
}
