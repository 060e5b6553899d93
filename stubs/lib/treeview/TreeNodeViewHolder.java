/*
 * Stand-in (stubs/lib) for the tree-view library's row holder (see tree/TreeManager).
 */
package treeview;

import tree.TreeNode;

public interface TreeNodeViewHolder {

    void bindNode(TreeNode node);

    int getLayoutResource();

    int getCheckboxId();

    void animateArrow(TreeNode node, boolean shouldExpand);

    void onSelectionChanged(TreeNode node, boolean isSelected);
}
