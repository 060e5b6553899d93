/*
 * Shows the group hierarchy from the local database as an expandable tree and lets the user pick
 * one group; picking stores its ID in preferences and navigates back. On resume, the fragment
 * either starts a background task that builds the whole TreeNode tree, or re-attaches the tree
 * view that is already built. Each edit in the search box queues a TreeManager search on a
 * single-thread executor, and the result is applied on the main thread once no later search is
 * still pending. The initial selection comes from the SELECTED_GROUP_ID argument.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation.obd;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import app.BaseApplication;
import app.AppNavigator;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;

import tree.TreeNode;
import tree.TreeManager;

import treeview.BaseTreeNodeViewHolder;
import treeview.TreeNodeViewHolder;
import treeview.TreeNodeViewHolderFactory;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GroupSelectionFragment extends FleetBaseFragment {

    private LinearLayout treeContainer;

    private EmptyDataLayout emptyDataLayout;

    private View contentContainer;

    private View searchProgressBar;

    private TextView noSearchResultView;

    private TreeManager treeManager;

    private TreeNode rootNode;

    private View treeView;

    /**
     * Read from the arguments in onCreate. During the tree build it marks the matching node as
     * selected, and onReturnedToForeground writes it back to preferences.
     */
    private String selectedGroupId;

    private ExecutorService searchExecutor;

    /**
     * Counts searches queued but not yet applied. It is only changed on the main thread:
     * incremented in searchGroups and decremented in the posted callback. For example, typing "ab"
     * quickly queues two searches; the first callback drops the count from 2 to 1 and changes
     * nothing, and the second drops it to 0 and updates the screen.
     */
    private int pendingSearchCount = 0;

    private GroupLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, selectedGroupId stays null.
        if (getArguments() != null) {
            selectedGroupId = getArguments().getString("SELECTED_GROUP_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_live_maps_group_filter, container, false);
        // The button row of the shared filter layout is hidden; a choice here is committed by
        // onSelectionChanged instead.
        layout.findViewById(R.id.lm_group_filter_btn_layout).setVisibility(View.GONE);
        emptyDataLayout = layout.findViewById(R.id.lm_group_filter_nodata);
        contentContainer = layout.findViewById(R.id.lm_group_filter_view_container);
        treeContainer = layout.findViewById(R.id.lm_group_filter_tree_container);

        emptyDataLayout.setup(R.drawable.score_ic_no_score, R.string.lm_loading_groups);
        noSearchResultView = layout.findViewById(R.id.lm_group_filter_no_search_result);
        final EditText searchEditText = layout.findViewById(R.id.lm_group_filter_search_edit_text);
        searchProgressBar = layout.findViewById(R.id.lm_group_filter_search_progress_bar);
        searchProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally empty; consumes clicks on the progress bar
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit runs a search with the trimmed text, including an edit that empties
                // the box; "  north " searches "north".
                searchGroups(s.toString().trim());
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard, because the text watcher has already
                // started the search. Returning true marks the action as handled, while other
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppNavigator.getInstance().hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        return layout;
    }

    @Override
    public void initViews() {
    }

    @Override
    public String getFragmentTag() {
        return "GroupSelectionFragment";
    }

    @Override
    public String getSectionName() {
        return "Installation";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the tree view so onResume can add it to the next container. Shutting the
        // executor down lets searchGroups create a fresh one later.
        treeContainer.removeAllViews();
        if (searchExecutor != null) {
            searchExecutor.shutdown();
            searchExecutor = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set data.
        if (rootNode == null || treeManager == null) {
            // When no tree is present and a load task is still pending or running, no second task
            // is started and the state is only logged. Otherwise, including after a finished or
            // cancelled task, a new load begins.
            if (loadTask != null && !loadTask.isCancelled()
                    && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                FileLogger.error("GroupFilterFragment",
                        "Some error occurred. AsyncTask is not null and not cancelled but no data is present.");
            } else {
                loadTask = new GroupLoadTask();
                loadTask.execute();
            }
        } else {
            // The tree is already built, so only the view is handled: it is created if absent, or
            // detached from treeContainer if still attached, because Android rejects adding a view
            // that already has a parent.
            if (treeView == null) {
                treeView = treeManager.createView(3);
                treeManager.initialize();
            } else if (treeView.getParent() != null) {
                treeContainer.removeAllViews();
            }
            treeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            treeContainer.addView(treeView);
            emptyDataLayout.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * AsyncTask to load the group tree and to construct tree.
     *
     */
    private class GroupLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Content stays hidden behind the loading indicator until onPostExecute attaches the
            // tree.
            contentContainer.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.VISIBLE);
            emptyDataLayout.showLoading(R.string.lm_loading_groups, true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(Void... param) {
            // Only top-level groups (null PARENT_ID) are queried here, sorted by name; descendants
            // are fetched recursively by buildGroupNode. rootNode is written on the background
            // thread and read in onPostExecute.
            ArrayList<GroupInfo> result = DatabaseManager.getInstance()
                    .query(GroupInfo.class, "PARENT_ID is null", "GROUP_NAME ASC");

            // Prepare data
            rootNode = TreeNode.createRoot();

            for (GroupInfo groupInfo : result) {
                rootNode.addChild(buildGroupNode(groupInfo, 0));
            }
            return null;
        }

        /**
         * Builds the subtree depth-first, running one query for each group that reports child
         * groups. Levels count from 0 at the top: a top-level group A with child B gives A level 0
         * and B level 1.
         */
        private TreeNode buildGroupNode(GroupInfo group, int level) {
            TreeNode node = new TreeNode(group);
            node.setLevel(level);
            // A node starts selected when no group ID was passed, or when its ID equals the passed
            // one.
            if (AppUtils.isBlankString(selectedGroupId) || selectedGroupId.equals(group.groupId)) {
                node.setSelected(true);
            }
            // Leaf groups skip the child query entirely.
            if (group.hasChildGroups()) {
                // Get the child groups

                ArrayList<GroupInfo> childGroupList = DatabaseManager.getInstance()
                        .query(GroupInfo.class, "PARENT_ID ='" + group.groupId + "'", "GROUP_NAME ASC");
                for (GroupInfo childGroup : childGroupList) {
                    node.addChild(buildGroupNode(childGroup, level + 1));
                }
            }
            return node;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // If the fragment has been detached, no views are touched and treeManager stays null.
            // The next onResume then finds no data and this finished task, so it starts a new
            // load.
            if (getActivity() == null) {
                return;
            }
            treeManager = new TreeManager(rootNode, getContext(), new GroupNodeViewHolderFactory());
            treeView = treeManager.createView(3);
            treeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            treeContainer.addView(treeView);

            emptyDataLayout.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
            treeManager.expandToLevel(0);
        }
    }

    /**
     * Appends the name in bold and objectInfo in normal style, with no separator between them; a
     * blank part is skipped. For example, ("Depot", "") yields "Depot", all bold.
     */
    private static SpannableStringBuilder buildLabel(String name, String objectInfo) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!AppUtils.isBlankString(name)) {
            StyleSpan nameBolded = new StyleSpan(Typeface.BOLD);
            SpannableString spannableString = new SpannableString(name);
            spannableString.setSpan(nameBolded, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
        }
        if (!AppUtils.isBlankString(objectInfo)) {
            StyleSpan normalStyle = new StyleSpan(Typeface.NORMAL);
            SpannableString spannableString = new SpannableString(objectInfo);
            spannableString.setSpan(normalStyle, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
        }
        return builder;
    }

    /**
     * Ignores layoutId and returns a GroupNodeViewHolder for every node.
     */
    private class GroupNodeViewHolderFactory extends TreeNodeViewHolderFactory {

        @Override
        public TreeNodeViewHolder createViewHolder(View itemView, int layoutId) {
            return new GroupNodeViewHolder(itemView);
        }
    }

    private class GroupNodeViewHolder extends BaseTreeNodeViewHolder {

        private final View nodeContainer;

        private final TextView nameView;

        private final ImageView arrowView;

        private final ImageView typeView;

        GroupNodeViewHolder(View view) {
            super(view);
            nodeContainer = view.findViewById(R.id.node_container);
            nameView = view.findViewById(R.id.node_name_view);
            arrowView = view.findViewById(R.id.arrow_img);
            typeView = view.findViewById(R.id.type_img);
        }

        @Override
        public void bindNode(TreeNode node) {
            int padding = GroupSelectionFragment.this.getContext().getResources().getDimensionPixelSize(R.dimen.tree_view_15dp);
            // Indentation grows with depth: left padding = padding × (level + 1). With padding 40
            // px, a level-2 node gets 40 + 80 = 120 px.
            int paddingLeft = padding + (node.getLevel() * padding);
            nodeContainer.setPadding(paddingLeft, nodeContainer.getPaddingTop(), nodeContainer.getPaddingRight(),
                    nodeContainer.getPaddingBottom());

            typeView.setImageResource(R.drawable.lm_filter_group);
            nameView.setText(buildLabel(((GroupInfo) node.getData()).groupName, ""));
            // Each bind sets the group icon and tints it with the accent colour.
            ColorStateList stateList = androidx.appcompat.content.res.AppCompatResources.getColorStateList(BaseApplication.getAppContext(), R.color.color_accent);
            ImageViewCompat.setImageTintList(typeView, stateList);

            // The angle is set from the node's state on every bind and matches the end angles that
            // animateArrow animates to over 200 ms.
            arrowView.setRotation(node.isExpanded() ? 90f : 0f);

            if (node.hasChildren()) {
                arrowView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the arrow's space, so leaf names stay aligned
                // with siblings that show an arrow.
                arrowView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getLayoutResource() {
            return R.layout.installation_group_cell;
        }

        @Override
        public void animateArrow(TreeNode node, boolean shouldExpand) {
            if (shouldExpand) {
                arrowView.animate().rotation(90f).setDuration(200).start();
            } else {
                arrowView.animate().rotation(0f).setDuration(200).start();
            }
        }

        @Override
        public int getCheckboxId() {
            return R.id.group_tv_checkbox;
        }

        @Override
        public void onSelectionChanged(TreeNode node, boolean isSelected) {
            // Only a selection commits: the group ID is saved under the installation preference
            // key and the screen is left. A deselection does nothing.
            if (isSelected) {
                AppPreferences.getInstance()
                        .putString("APP_INSTALLATION_SELECTED_GROUP_ID", ((GroupInfo) node.getData()).groupId);
                AppNavigator.getInstance().goBack();
            }
        }
    }

    /**
     * Called on the main thread by the text watcher. The executor is created lazily, and again
     * after onDestroyView shuts it down. Because it has one thread, searches run in the order they
     * were typed.
     */
    private void searchGroups(final String query) {
        if (searchExecutor == null) {
            searchExecutor = Executors.newSingleThreadExecutor();
        }
        pendingSearchCount++;
        searchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The search runs on the executor thread; its match count decides below whether
                // the tree or the no-result message is shown.
                final int resultCount = GroupSelectionFragment.this.treeManager.search(query);
                AppNavigator.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        pendingSearchCount--;

                        if (pendingSearchCount == 0) {
                            // The tree is refreshed only for the last pending search. A count of 0
                            // swaps the tree container for the no-result message.
                            treeManager.refresh();
                            if (resultCount == 0) {
                                treeContainer.setVisibility(View.GONE);
                                noSearchResultView.setVisibility(View.VISIBLE);
                            } else {
                                noSearchResultView.setVisibility(View.GONE);
                                treeContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.obd_installation_details_group);
    }

    @Override
    public void onReturnedToForeground() {
        // Stores the selected group ID in preferences.
        AppPreferences.getInstance().putString("APP_INSTALLATION_SELECTED_GROUP_ID", selectedGroupId);
        super.onReturnedToForeground();
    }
}
