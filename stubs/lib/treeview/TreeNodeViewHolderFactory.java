/*
 * Stand-in (stubs/lib) for the tree-view library's holder factory (see tree/TreeManager).
 */
package treeview;

import android.view.View;

public abstract class TreeNodeViewHolderFactory {

    public abstract TreeNodeViewHolder createViewHolder(View itemView, int layoutId);
}
