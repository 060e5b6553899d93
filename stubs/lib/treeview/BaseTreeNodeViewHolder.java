/*
 * Stand-in (stubs/lib) for the tree-view library's base row holder (see tree/TreeManager): keeps
 * the row's view; rows without a check box or arrow leave those methods as they are.
 */
package treeview;

import android.view.View;

import tree.TreeNode;

public abstract class BaseTreeNodeViewHolder implements TreeNodeViewHolder {

    protected final View itemView;

    public BaseTreeNodeViewHolder(View itemView) {
        this.itemView = itemView;
    }

    @Override
    public int getCheckboxId() {
        return View.NO_ID;
    }

    @Override
    public void animateArrow(TreeNode node, boolean shouldExpand) {
    }

    @Override
    public void onSelectionChanged(TreeNode node, boolean isSelected) {
    }
}
