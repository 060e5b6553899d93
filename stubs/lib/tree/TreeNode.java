/*
 * Stand-in (stubs/lib) for the tree-view library the app's group pickers use under the package
 * names tree/treeview (no registry serves it). Written from its callers: a node of an
 * expandable, selectable tree.
 */
package tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final Object data;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private int level;
    private boolean expanded;
    private boolean selected;
    private boolean matched = true;

    public TreeNode(Object data) {
        this.data = data;
    }

    public static TreeNode createRoot() {
        TreeNode root = new TreeNode(null);
        root.level = -1;
        root.expanded = true;
        return root;
    }

    public void addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
    }

    public Object getData() {
        return data;
    }

    public TreeNode getParent() {
        return parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** False while a search hides this node. */
    public boolean isMatched() {
        return matched;
    }

    void setMatched(boolean matched) {
        this.matched = matched;
    }
}
