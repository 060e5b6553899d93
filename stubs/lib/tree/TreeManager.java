/*
 * Stand-in (stubs/lib) for the tree-view library's manager (see tree/TreeNode): shows the visible
 * nodes of a tree in a RecyclerView, one row per node from the factory's view holders. A tap on a
 * row with children expands or collapses it; a tap on a leaf row, or on the row's check box,
 * selects the node. search(text) keeps the nodes whose text contains it (and their ancestors).
 */
package tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import treeview.TreeNodeViewHolder;
import treeview.TreeNodeViewHolderFactory;

public class TreeManager {

    private final TreeNode root;
    private final Context context;
    private final TreeNodeViewHolderFactory factory;
    private final List<TreeNode> visible = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private boolean searching;

    public TreeManager(TreeNode root, Context context, TreeNodeViewHolderFactory factory) {
        this.root = root;
        this.context = context;
        this.factory = factory;
    }

    /**
     * The tree's view; the argument is the number of view types the caller expects (unused).
     */
    public View createView(int viewTypeCount) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        initialize();
        return recyclerView;
    }

    public void initialize() {
        refresh();
    }

    public void expandToLevel(int level) {
        expandToLevel(root, level);
        refresh();
    }

    private void expandToLevel(TreeNode node, int level) {
        for (TreeNode child : node.getChildren()) {
            child.setExpanded(child.getLevel() < level);
            expandToLevel(child, level);
        }
    }

    /**
     * Marks the nodes matching the text (case-insensitive, on the node data's text) and their
     * ancestors; an empty text shows all again. Returns the number of matching nodes.
     */
    public int search(String text) {
        String query = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        searching = !query.isEmpty();
        return mark(root, query);
    }

    private int mark(TreeNode node, String query) {
        int count = 0;
        boolean childMatched = false;
        for (TreeNode child : node.getChildren()) {
            int childCount = mark(child, query);
            count += childCount;
            childMatched |= child.isMatched();
        }
        boolean self = node.getData() != null && (query.isEmpty()
                || String.valueOf(node.getData()).toLowerCase(Locale.getDefault()).contains(query));
        if (self) {
            count++;
        }
        node.setMatched(self || childMatched || node.getData() == null);
        return count;
    }

    /** The selected nodes, in tree order. */
    public List<TreeNode> getSelectedNodes() {
        List<TreeNode> out = new ArrayList<>();
        collectSelected(root, out);
        return out;
    }

    private void collectSelected(TreeNode node, List<TreeNode> out) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected()) {
                out.add(child);
            }
            collectSelected(child, out);
        }
    }

    public void selectAll() {
        setAllSelected(root, true);
        refresh();
    }

    public void deselectAll() {
        setAllSelected(root, false);
        refresh();
    }

    private void setAllSelected(TreeNode node, boolean selected) {
        for (TreeNode child : node.getChildren()) {
            child.setSelected(selected);
            setAllSelected(child, selected);
        }
    }

    public boolean isAllSelected() {
        return allSelectedAre(root, true);
    }

    public boolean isAllDeselected() {
        return allSelectedAre(root, false);
    }

    private boolean allSelectedAre(TreeNode node, boolean selected) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected() != selected || !allSelectedAre(child, selected)) {
                return false;
            }
        }
        return true;
    }

    public void refresh() {
        visible.clear();
        collect(root);
        adapter.notifyDataSetChanged();
    }

    private void collect(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            if (!child.isMatched()) {
                continue;
            }
            visible.add(child);
            if (child.isExpanded() || searching) {
                collect(child);
            }
        }
    }

    private void select(TreeNode node, TreeNodeViewHolder holder) {
        boolean selected = !node.isSelected();
        node.setSelected(selected);
        holder.onSelectionChanged(node, selected);
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.Row> {

        class Row extends RecyclerView.ViewHolder {
            final TreeNodeViewHolder holder;

            Row(View itemView, TreeNodeViewHolder holder) {
                super(itemView);
                this.holder = holder;
            }
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout comes from the factory's own holder, so a throwaway one is asked first.
            TreeNodeViewHolder probe = factory.createViewHolder(new View(parent.getContext()), 0);
            int layout = probe.getLayoutResource();
            View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new Row(itemView, factory.createViewHolder(itemView, layout));
        }

        @Override
        public void onBindViewHolder(final Row row, int position) {
            final TreeNode node = visible.get(position);
            row.holder.bindNode(node);
            View checkbox = row.itemView.findViewById(row.holder.getCheckboxId());
            if (checkbox instanceof CompoundButton) {
                ((CompoundButton) checkbox).setOnCheckedChangeListener(null);
                ((CompoundButton) checkbox).setChecked(node.isSelected());
                checkbox.setOnClickListener(v -> select(node, row.holder));
            }
            row.itemView.setOnClickListener(v -> {
                if (node.hasChildren()) {
                    boolean expand = !node.isExpanded();
                    node.setExpanded(expand);
                    row.holder.animateArrow(node, expand);
                    refresh();
                } else {
                    select(node, row.holder);
                }
            });
        }

        @Override
        public int getItemCount() {
            return visible.size();
        }
    }
}
