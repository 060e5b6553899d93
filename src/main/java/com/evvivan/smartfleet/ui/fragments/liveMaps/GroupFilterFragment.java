/*
 * Shows a tree of groups from the database, optionally with each group's vehicles and assets
 * beneath it, and lets the user search it, check nodes and save the choice. onCreate reads the
 * preselected IDs and mode from the arguments, and onCreateView wires the buttons and search box.
 * onResume either reattaches a tree that was already built or starts a GroupLoader. The loader
 * builds the nodes on a background thread and posts the binding to the main thread. Searches run
 * on their own single-thread executor. Save passes the checked group and trackee IDs to the
 * listener, or two nulls when every node is checked.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.ImageViewCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeNameKeyExtractor;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.TrackeeType;
import database.DatabaseManager;

import tree.TreeNode;
import tree.TreeManager;

import treeview.TreeNodeViewHolder;
import treeview.TreeNodeViewHolderFactory;
import treeview.BaseTreeNodeViewHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Filter screen where user can filter Groups.
 *
 */
public class GroupFilterFragment extends FleetBaseFragment implements View.OnClickListener
{
	private final static String TAG = "GroupFilterFragment";

	/**
	 * Created in bindTree and then used by search, save and onResume; it is null until the first
	 * load has bound.
	 */
	private TreeManager treeAdapter;
	/**
	 * Kept when the view is destroyed, so that onResume can reattach the same tree without
	 * reloading it.
	 */
	private View treeView;

	/**
	 * Read from the arguments; when both lists are null, buildNode preselects every node.
	 */
	private ArrayList selectedGroupIds;
	private ArrayList selectedVehicleIds;

	private GroupLoader groupLoader;

	private EmptyDataLayout emptyDataLayout;
	private View contentContainer;
	private LinearLayout treeContainer;

	private View searchProgressBar;

	private GroupSelectionListener selectionListener;
	private ExecutorService searchExecutor;
	private int pendingSearchCount = 0;

	private TextView noResultView;
	/**
	 * Set in loadRootNodes to the count of every group row. Together with vehicleCount, onClick
	 * compares it with the selection size to detect that everything is selected.
	 */
	private int totalGroupCount;
	/**
	 * Incremented by buildNode for each group's trackees, so after a load it equals the number of
	 * trackee nodes in the tree. It stays 0 when showVehicles is false.
	 */
	private int vehicleCount = 0;

	/**
	 * A synthetic root from TreeNode.createRoot. It is written on the loader thread and read on
	 * the main thread after the handler post.
	 */
	private TreeNode rootNodes;

	/**
	 * Defaults to true when the arguments omit SHOW_VEHICLES. It picks the title, the count
	 * suffixes on group rows and the rule for saving.
	 */
	private boolean showVehicles = true;

	/** Interface that defines the interactions between host container and this fragment. */
	public interface GroupSelectionListener
	{
		/** Method to get called when the save button is clicked. */
		void onSelected(ArrayList<String> groupIds, ArrayList<String> vehicleIds);
	}

	/**
	 * Sets the listener to this fragment.
	 *
	 * @param selectionListener
	 * 		The listener.
	 */
	public void setSelectionListener(GroupSelectionListener selectionListener)
	{
		this.selectionListener = selectionListener;
	}

	/**
	 * Builds the whole tree on one background thread, then uses a main-looper Handler to bind the
	 * result to the views.
	 */
	private class GroupLoader
	{
		private final ExecutorService executor;
		private final Handler handler;

		private int loadCounter = 0;

		GroupLoader()
		{
			this.executor = Executors.newSingleThreadExecutor();
			this.handler = new Handler(Looper.getMainLooper());
		}

		/**
		 * Works recursively: the group node comes first, then its trackees sorted by name, then
		 * its child groups ordered by name, each one level deeper. For example, a level-0 group
		 * with two vehicles and one subgroup gets children at level 1 in the order vehicle,
		 * vehicle, subgroup, and the subgroup's own trackees sit at level 2.
		 */
		private TreeNode buildNode(GroupInfo group, int level)
		{
			TreeNode node = new TreeNode(group);
			node.setLevel(level);

			// A group is preselected when no selection was passed at all, or when the passed group
			// list contains its ID. A non-null vehicle list with a null group list leaves every
			// group unchecked.
			if ((selectedGroupIds == null && selectedVehicleIds == null)
					|| (selectedGroupIds != null && selectedGroupIds.contains(group.groupId)))
			{
				node.setSelected(true);
			}

			if (showVehicles)
			{
				// Vehicles and assets are merged into one list so that they sort together by name
				// instead of appearing as two blocks.
				List<Trackee> trackees = new ArrayList<>();
				trackees.addAll(DatabaseManager.getInstance().query(VehicleRecord.class, "GROUP_ID='" + group.groupId + "'"));
				trackees.addAll(DatabaseManager.getInstance().query(Asset.class, "GROUP_ID='" + group.groupId + "'"));

				trackees = trackees.stream().sorted(
						Comparator.comparing(new TrackeeNameKeyExtractor())).collect(Collectors.toList());

				if (!trackees.isEmpty())
				{
					vehicleCount += trackees.size();
					for (Trackee trackee : trackees)
					{
						TreeNode trackeeNode = new TreeNode(trackee);
						trackeeNode.setLevel(level + 1);
						if ((selectedGroupIds == null && selectedVehicleIds == null)
								|| (selectedVehicleIds != null && selectedVehicleIds.contains(trackee.getTrackeeId())))
						{
							trackeeNode.setSelected(true);
						}
						node.addChild(trackeeNode);
					}
				}
			}

			// Child groups are only queried when the group reports that it has any, which avoids
			// an empty query for each leaf group.
			if (group.hasChildGroups())
			{
				ArrayList<GroupInfo> groupList = DatabaseManager.getInstance().queryOrdered(GroupInfo.class,
						"PARENT_ID ='" + group.groupId + "'",
						"GROUP_NAME ASC");

				for (GroupInfo ch : groupList)
				{
					node.addChild(buildNode(ch, level + 1));
				}
			}

			return node;
		}

		/**
		 * Runs on the executor thread, so all of these database queries stay off the main thread.
		 * Top-level groups are the rows whose PARENT_ID is null.
		 */
		private void loadRootNodes()
		{
			totalGroupCount = DatabaseManager.getInstance().count(GroupInfo.class, null);
			ArrayList<GroupInfo> roots = DatabaseManager.getInstance().queryOrdered(GroupInfo.class, "PARENT_ID is null",
					"GROUP_NAME ASC");

			rootNodes = TreeNode.createRoot();
			for (GroupInfo g : roots)
			{
				rootNodes.addChild(buildNode(g, 0));
			}

			// Posted because bindTree touches views, which must happen on the main thread.
			handler.post(this::bindTree);
		}

		private void bindTree()
		{
			// The fragment may have been detached, or its view destroyed, while loading ran, so
			// there are no views to bind.
			if (getActivity() == null || getView() == null)
			{
				return;
			}

			// The factory receives showVehicles, so group rows show vehicle counts only in vehicle
			// mode.
			treeAdapter = new TreeManager(rootNodes,
					AppNavigator.getCurrent().getHostActivity(),
					new GroupNodeHolderFactory(showVehicles));

			// Selection mode depends on whether associated group selection is disabled
			if (AppSettings.getInstance().getBoolean("disable.associated.group.selection", false))
			{
				treeView = treeAdapter.createView(1);
			}
			else
			{
				treeView = treeAdapter.createView(2);
			}

			treeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Clears the container first so that a tree bound earlier is not stacked under the new
			// one.
			treeContainer.removeAllViews();
			treeContainer.addView(treeView);

			treeAdapter.refresh();
			// Switches from the loading state to the content and hides the search progress bar.
			emptyDataLayout.setVisibility(View.GONE);
			contentContainer.setVisibility(View.VISIBLE);
			searchProgressBar.setVisibility(View.GONE);
		}

		/**
		 * Shows the loading state on the main thread before the executor is given the work, so the
		 * user sees it while the queries run.
		 */
		private void loadInBackground()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					contentContainer.setVisibility(View.GONE);
					emptyDataLayout.setVisibility(View.VISIBLE);
					emptyDataLayout.setLoading(R.string.lm_loading_groups, true);
					executor.execute(() -> loadRootNodes());
				}
			});
		}

		void start()
		{
			loadInBackground();
		}

		void shutdown()
		{
			// This interrupts a running load. A bind that was already posted still reaches
			// bindTree, which then returns because there is no activity or view.
			executor.shutdownNow();
		}
	}

	/**
	 * Method to build a text with a bold part followed by a normal part.
	 *
	 * @param boldText
	 * 		The part of text which needs to be in Bold.
	 * @param normalText
	 * 		The remaining normal part of text.
	 *
	 * @return The StringBuilder. Return empty StringBuilder in case of 2 strings are null or blank.
	 */
	private static SpannableStringBuilder buildBoldTitle(String boldText, String normalText)
	{
		SpannableStringBuilder title = new SpannableStringBuilder();
		if (!AppUtils.isBlankString(boldText))
		{
			StyleSpan bstyle = new StyleSpan(android.graphics.Typeface.BOLD);
			SpannableString styledText = new SpannableString(boldText);
			styledText.setSpan(bstyle, 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			title.append(styledText);
		}
		if (!AppUtils.isBlankString(normalText))
		{
			StyleSpan nstyle = new StyleSpan(android.graphics.Typeface.NORMAL);
			SpannableString styledText = new SpannableString(normalText);
			styledText.setSpan(nstyle, 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			title.append(styledText);
		}
		return title;
	}

	@Override
	public String getScreenName()
	{
		return TAG;
	}

	@Override
	public void initViews()
	{
		// do nothing here. onCreateView should have done proper stuff.
	}

	@Override
	protected String getScreenTitle()
	{
		if (showVehicles)
		{
			return BaseApplication.getAppContext().getString(R.string.lm_filter_title_vehicle_selection);
		}
		else
		{
			return BaseApplication.getAppContext().getString(R.string.lm_filter_title_group_selection);
		}
	}

	@Override
	public String getParentScreenName()
	{
		return "LiveStatus";
	}

	/**
	 * Passes showVehicles to each holder as its checkable flag. The layout argument is not used.
	 */
	private static class GroupNodeHolderFactory extends TreeNodeViewHolderFactory
	{
		private final boolean showVehicles;

		GroupNodeHolderFactory(boolean showVehicles)
		{
			this.showVehicles = showVehicles;
		}

		@Override
		public TreeNodeViewHolder createViewHolder(View view, int layout)
		{
			return new GroupNodeHolder(view, showVehicles);
		}
	}

	private static class GroupNodeHolder extends BaseTreeNodeViewHolder
	{
		private final View itemView;

		private final View nodeContainer;
		private final TextView nameView;
		private final ImageView arrowView;
		private final ImageView typeView;
		private final boolean checkable;

		 GroupNodeHolder(View itemView, boolean checkableIcon)
		{
			super(itemView);
			this.itemView = itemView;
			this.nodeContainer = itemView.findViewById(R.id.node_container);
			this.nameView = itemView.findViewById(R.id.node_name_view);
			this.arrowView = itemView.findViewById(R.id.arrow_img);
			this.typeView = itemView.findViewById(R.id.type_img);
			this.checkable = checkableIcon;
		}

		/**
		 * Counts Trackee children directly, and when includeSubGroups is set, adds the counts of
		 * GroupInfo children recursively. For example, a group with two trackees and a subgroup
		 * holding three gives 5. A null node or a node without children gives 0.
		 */
		private int countVehicles(TreeNode node, boolean includeSubGroups)
		{
			int count = 0;
			if (node == null || !node.hasChildren())
			{
				return count;
			}

			for (TreeNode child : node.getChildren())
			{
				if (child.getData() instanceof Trackee)
				{
					++count;
				}
				else if (child.getData() instanceof GroupInfo && includeSubGroups)
				{
					count += countVehicles(child, includeSubGroups);
				}
			}

			return count;
		}

		@Override
		public int getCheckboxId()
		{
			return R.id.group_tv_checkbox;
		}

		@Override
		public void bindNode(TreeNode node)
		{
			// Indents by one base unit per level plus one, so level 0 gets 1× the base and level 2
			// gets 3×.
			int baseIndent = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.tree_view_15dp);
			int left = baseIndent + (baseIndent * node.getLevel());
			nodeContainer.setPadding(left,
					nodeContainer.getPaddingTop(),
					nodeContainer.getPaddingRight(),
					nodeContainer.getPaddingBottom());

			if (node.getData() instanceof GroupInfo)
			{
				typeView.setImageResource(R.drawable.lm_filter_group);
				// In vehicle mode, group rows show a total that includes subgroups. A group with
				// no children shows " (0)" without walking the tree. In group mode only the name
				// is shown.
				if (checkable)
				{
					if (node.hasChildren())
					{
						nameView.setText(buildBoldTitle(((GroupInfo) node.getData()).groupName,
								" (" + countVehicles(node, true) + ")"));
					}
					else
					{
						nameView.setText(buildBoldTitle(((GroupInfo) node.getData()).groupName, " (0)"));
					}
				}
				else
				{
					nameView.setText(buildBoldTitle(((GroupInfo) node.getData()).groupName, null));
				}
			}
			else if (node.getData() instanceof Trackee)
			{
				nameView.setText(((Trackee) node.getData()).getTrackeeName());
				// Assets get their own icon; every other trackee type gets the car icon.
				if (((Trackee) node.getData()).getTrackeeTypeId() == TrackeeType.ASSET.getTypeConstant())
				{
					typeView.setImageResource(R.drawable.lm_filter_asset);
				}
				else
				{
					typeView.setImageResource(R.drawable.lm_filter_car);
				}
			}

			ColorStateList csl = AppCompatResources.getColorStateList(BaseApplication.getAppContext(), R.color.color_accent);
			ImageViewCompat.setImageTintList(typeView, csl);
			// Uses the same 90 and 0 degree angles as animateArrow, so a rebound row matches the
			// animated state. INVISIBLE rather than GONE keeps the arrow's space, so names stay
			// aligned.
			arrowView.setRotation(node.isExpanded() ? 90f : 0f);
			if (node.hasChildren())
			{
				arrowView.setVisibility(View.VISIBLE);
			}
			else
			{
				arrowView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public int getLayoutResource()
		{
			return R.layout.group_treeview_cell;
		}

		@Override
		public void animateArrow(TreeNode item, boolean expanded)
		{
			if (expanded)
			{
				// Animates over 200 ms to the same angles that bindNode sets directly.
				arrowView.animate().rotation(90f).setDuration(200).start();
			}
			else
			{
				arrowView.animate().rotation(0f).setDuration(200).start();
			}
		}

		@Override
		public void onSelectionChanged(TreeNode item, boolean selected)
		{
			// Nothing to do here
		}
	}

	/**
	 * The count of pending searches is raised here on the main thread and lowered on the main
	 * thread once each search finishes, so only the last search in a burst touches the views. For
	 * example, typing two characters quickly queues two searches and the count reaches 2. The
	 * first result brings it to 1 and is ignored. The second brings it to 0 and applies its own
	 * match count.
	 */
	private void applySearch(final String searchText)
	{
		if (searchExecutor == null)
		{
			// Created on first use and shut down in onDestroyView, so a new view gets a new
			// executor.
			searchExecutor = Executors.newSingleThreadExecutor();
		}

		++pendingSearchCount;
		searchExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The search runs on the executor thread; only the refresh and the visibility
				// changes go back to the UI thread.
				final int matchCount = treeAdapter.search(searchText);

				AppNavigator.getCurrent().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						--pendingSearchCount;
						// Only the latest search updates the views
						if (pendingSearchCount == 0)
						{
							treeAdapter.refresh();

							// With zero matches the tree is hidden and the no-result message is
							// shown in its place.
							if (matchCount == 0)
							{
								treeContainer.setVisibility(View.GONE);
								noResultView.setVisibility(View.VISIBLE);
							}
							else
							{
								noResultView.setVisibility(View.GONE);
								treeContainer.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.lm_group_filter_btn_cancel)
		{
			// Cancel closes the screen without notifying the listener.
			AppNavigator.getCurrent().dismissFragment();
		}
		else if (v.getId() == R.id.lm_group_filter_btn_save)
		{
			List<TreeNode> selectedItems = treeAdapter.getSelectedNodes();
			// An empty selection shows a mode-specific error and leaves the screen open.
			if (selectedItems == null || selectedItems.isEmpty())
			{
				if (showVehicles)
				{
					AppNavigator.getCurrent()
							.showErrorDialog(R.string.error, R.string.lm_filter_group_zero_select_error);
				}
				else
				{
					AppNavigator.getCurrent()
							.showErrorDialog(R.string.error, R.string.lm_filter_group_zero_select_group_error);
				}

				return;
			}

			// All selected?
			if (selectedItems.size() == totalGroupCount + vehicleCount)
			{
				if (selectionListener != null)
				{
					selectionListener.onSelected(null, null);
				}
			}
			else
			{
				ArrayList<String> gids = new ArrayList<>();
				ArrayList<String> vids = new ArrayList<>();
				// Splits the checked nodes into group IDs and trackee IDs by the type of each
				// node's data.
				for (int i = 0; i < selectedItems.size(); ++i)
				{
					if (selectedItems.get(i).getData() instanceof GroupInfo)
					{
						gids.add(((GroupInfo) selectedItems.get(i).getData()).groupId);
					}
					else if (selectedItems.get(i).getData() instanceof Trackee)
					{
						vids.add(((Trackee) selectedItems.get(i).getData()).getTrackeeId());
					}
				}

				// Vehicle mode needs at least one trackee checked, and group mode needs at least
				// one group. Otherwise an error is shown and the screen stays open.
				if (showVehicles)
				{
					if (vids.isEmpty())
					{
						AppNavigator.getCurrent()
								.showErrorDialog(R.string.error, R.string.lm_filter_group_zero_select_error);
						return;
					}
				}
				else
				{
					if (gids.isEmpty())
					{
						AppNavigator.getCurrent()
								.showErrorDialog(R.string.error, R.string.lm_filter_group_zero_select_group_error);
						return;
					}
				}

				if (selectionListener != null)
				{
					selectionListener.onSelected(gids, vids);
				}
			}

			// Reached after the listener has been told in either branch. The error paths return
			// before this point.
			AppNavigator.getCurrent().dismissFragment();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without arguments both lists stay null, so everything starts checked and vehicles are
		// shown.
		Bundle args = getArguments();
		if (args != null)
		{
			selectedGroupIds = args.getStringArrayList("SELECTED_GROUP_LIST");
			selectedVehicleIds = args.getStringArrayList("SELECTED_VEHICLE_LIST");
			showVehicles = args.getBoolean("SHOW_VEHICLES", true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_live_maps_group_filter, container, false);

		emptyDataLayout = v.findViewById(R.id.lm_group_filter_nodata);
		contentContainer = v.findViewById(R.id.lm_group_filter_view_container);
		treeContainer = v.findViewById(R.id.lm_group_filter_tree_container);
		noResultView = v.findViewById(R.id.lm_group_filter_no_search_result);

		// The placeholder starts in the loading state; the loader later swaps it for the content.
		emptyDataLayout.setup(R.drawable.score_ic_no_score, R.string.lm_loading_groups);

		v.findViewById(R.id.lm_group_filter_btn_cancel).setOnClickListener(this);

		v.findViewById(R.id.lm_group_filter_btn_save).setOnClickListener(this);

		final EditText searchEdit = v.findViewById(R.id.lm_group_filter_search_edit_text);
		searchProgressBar = v.findViewById(R.id.lm_group_filter_search_progress_bar);
		// Consume clicks on the progress bar so that the views behind it do not receive them
		searchProgressBar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { /* NOP */ }
		});

		// Every edit starts a search with the trimmed text, including empty text after the box is
		// cleared.
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				applySearch(s.toString().trim());
			}
		});

		// The search key only hides the keyboard, because searching already happens as the text
		// changes. Returning true consumes that action.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					AppNavigator.getCurrent().hideKeyboard();
					return true;
				}
				return false;
			}
		});

		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The loader and the search executor belong to this view instance and are recreated by
		// onResume and applySearch.
		if (groupLoader != null)
		{
			groupLoader.shutdown();
			groupLoader = null;
		}

		if (searchExecutor != null)
		{
			searchExecutor.shutdown();
			searchExecutor = null;
		}

		// Detaches the kept treeView from the old container so that onResume can add it to the new
		// one.
		treeContainer.removeAllViews();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A tree that was already loaded is reused. Its view is recreated only if it was never
		// made, and it is removed from its current parent first because a view cannot be added
		// while it still has one.
		if (rootNodes != null && treeAdapter != null)
		{
			if (treeView == null)
			{
				if (AppSettings.getInstance().getBoolean("disable.associated.group.selection", false))
				{
					treeView = treeAdapter.createView(1);
				}
				else
				{
					treeView = treeAdapter.createView(2);
				}

				treeAdapter.refresh();
			}
			else if (treeView.getParent() != null)
			{
				treeContainer.removeAllViews();
			}

			treeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			treeContainer.addView(treeView);
			emptyDataLayout.setVisibility(View.GONE);
			contentContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			// No tree is present yet, so a load is started unless a loader already exists. In that
			// case no second loader is started and the state is logged.
			if (groupLoader == null)
			{
				groupLoader = new GroupLoader();
				groupLoader.start();
			}
			else
			{
				FileLogger.error(TAG, "Some error occurred. AsyncTask is not null and not cancelled but no data is present.");
			}
		}
	}
}
