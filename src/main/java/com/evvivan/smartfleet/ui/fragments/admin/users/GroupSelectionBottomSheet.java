/*
 * Shows a bottom-sheet dialog that lists groups as a tree, filters it by typed text and, in apply
 * mode, reports the checked groups to a listener. Callers set apply mode, the listener and the
 * preselected groups before the view is created. onViewCreated wires the views and starts a
 * background load that builds the tree recursively from the database, then installs the tree view
 * on the main thread. Each text change queues a tree search on a single-thread executor, and only
 * the last outstanding search updates the visible state.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users;

import androidx.appcompat.content.res.AppCompatResources;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.ImageViewCompat;

import app.AppNavigator;
import app.BaseApplication;
import app.timezone.GroupIdFunction;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UiUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import database.DatabaseManager;

import tree.TreeManager;
import tree.TreeNode;

import treeview.BaseTreeNodeViewHolder;
import treeview.TreeNodeViewHolder;
import treeview.TreeNodeViewHolderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GroupSelectionBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener
{
	/**
	 * Ids of the groups that start checked; null when setSelectedGroups got an empty or null list.
	 */
	private List preselectedGroups;
	/**
	 * Maps each group id from GroupIdFunction to the item passed in. buildNode removes every id it
	 * finds in the tree, so after loading it holds only preselected entries that matched no node.
	 */
	private Map selectedGroupMap;

	private TextView doneButton;
	private View buttonContainer;

	private TextView noResultView;
	private View loadingContainer, dataContainer;
	private View treeView;

	private ExecutorService executor;
	private EditText searchEditText;

	private GroupSelectionListener listener;

	private TreeNode rootNode;

	private TreeManager treeAdapter;
	private LinearLayout treeContainer;

	/**
	 * Searches queued but not yet reported on the main thread. Only the callback that brings this
	 * back to zero touches the UI, so results for text the user has already typed over are never
	 * shown.
	 */
	private int pendingSearches = 0;

	/**
	 * When true, cells show checkboxes and the done button reads Apply and returns the selection.
	 * When false, the done button only dismisses.
	 */
	private boolean applyMode;

	/**
	 * Builds the node for one group and, recursively, all its descendants. It runs one query per
	 * group that has children, with children sorted by name. Root groups get level 0, their
	 * children 1, grandchildren 2. It runs on the loader's background thread.
	 */
	private TreeNode buildNode(GroupInfo group, int level)
	{
		TreeNode node = new TreeNode(group);
		node.setLevel(level);

		// Selection is decided by comparing group ids, not GroupInfo objects.
		node.setSelected(preselectedGroups != null && preselectedGroups.contains(group.groupId));
		if(node.isSelected() && selectedGroupMap != null)
		{
			selectedGroupMap.remove(group.groupId);
		}

		if(group.hasChildGroups())
		{
			DatabaseManager dbm = DatabaseManager.getInstance();
			String groupId = group.groupId;
			// Children are the rows whose PARENT_ID equals this group's id.
			ArrayList<GroupInfo> childrenGroupInfo = dbm.query(GroupInfo.class, "PARENT_ID ='" + groupId + "'", "GROUP_NAME ASC");

			for(GroupInfo child : childrenGroupInfo)
			{
				node.addChild(buildNode(child, level + 1));
			}
		}

		return node;
	}

	private int getScreenHeight()
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) requireContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	/**
	 * Uses its own single-thread executor, separate from the search executor field. shutdown right
	 * after execute still lets the queued load finish, after which the thread ends.
	 */
	private void loadRootGroups()
	{
		Handler handler = new Handler(Looper.getMainLooper()); // To post back to main thread

		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<GroupInfo> rootGroupList = DatabaseManager.getInstance().query(GroupInfo.class, "PARENT_ID is null", "GROUP_NAME ASC");

				rootNode = TreeNode.createRoot();
				for(GroupInfo group : rootGroupList)
				{
					rootNode.addChild(buildNode(group, 0));
				}

				// Return result back to the main thread
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						treeAdapter = new TreeManager(rootNode, AppNavigator.getInstance().getCurrentActivity(), new GroupNodeViewHolderFactory(applyMode));
						// The setting selects the createView argument: 1 when associated group
						// selection is disabled, otherwise 2.
						if(AppSettings.getInstance().getBoolean("disable.associated.group.selection", false))
						{
							treeView = treeAdapter.createView(1);
						}
						else
						{
							treeView = treeAdapter.createView(2);
						}
						treeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						treeContainer.removeAllViews();
						treeContainer.addView(treeView);
						// Integer.MAX_VALUE opens every level, so the whole tree starts expanded.
						treeAdapter.expandToLevel(Integer.MAX_VALUE);
						loadingContainer.setVisibility(View.GONE);
						dataContainer.setVisibility(View.VISIBLE);
						noResultView.setVisibility(View.GONE);
						if(applyMode)
						{
							doneButton.setText(R.string.apply);
							buttonContainer.setVisibility(View.VISIBLE);
						}
						else
						{
							doneButton.setText(R.string.done);
							buttonContainer.setVisibility(View.GONE);
						}
					}
				});
			}
		});
		executor.shutdown();
	}

	/**
	 * Runs one tree search per call on a single shared thread, so queries run in the order they
	 * were typed. The executor is created lazily and recreated after onDestroyView nulls it.
	 */
	private void searchGroups(final String query)
	{
		if(executor == null)
		{
			executor = Executors.newSingleThreadExecutor();
		}

		// Incremented on the main thread before queuing and decremented in the UI callback. Typing
		// "ab" queues two searches: after the first finishes the counter is 1 and nothing changes;
		// after the second it reaches 0, and the count for "ab" decides what is shown.
		pendingSearches++;
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{

				final int count = treeAdapter.search(query);

				AppNavigator.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						pendingSearches--;
						if(pendingSearches == 0)
						{
							treeAdapter.refresh();
							dataContainer.setVisibility(View.VISIBLE);
							// When there are zero matches, the no-result text shows and the
							// buttons hide in either mode.
							if(count == 0)
							{
								noResultView.setVisibility(View.VISIBLE);
								buttonContainer.setVisibility(View.GONE);
							}
							else
							{
								noResultView.setVisibility(View.GONE);
								if(applyMode)
								{
									buttonContainer.setVisibility(View.VISIBLE);
								}
								else
								{
									buttonContainer.setVisibility(View.GONE);
								}
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Makes the sheet frame transparent, gives it 4dp side margins, sets its height to 90% of the
	 * screen and opens it fully expanded. It returns early if the frame is not found.
	 */
	private void configureBottomSheet(BottomSheetDialog dialog)
	{
		FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
		if(bottomSheet == null)
		{
			return;
		}

		// Remove default background
		bottomSheet.setBackgroundColor(Color.TRANSPARENT);

		// Add horizontal margin to the sheet
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
		params.setMargins(UiUtils.dpToPx(4), 0, UiUtils.dpToPx(4), 0);
		bottomSheet.setLayoutParams(params);

		BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);

		ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
		// Multiplying before dividing keeps integer precision: a 2400px screen gives 2400*90/100 =
		// 2160px.
		layoutParams.height = getScreenHeight() * 90 / 100; // 90% of the screen height
		bottomSheet.setLayoutParams(layoutParams);

		BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
		// With skipCollapsed and hideable both set, dragging down hides the sheet instead of
		// stopping at the collapsed height.
		behavior.setSkipCollapsed(true);
		behavior.setHideable(true);
		behavior.setDraggable(true);
		behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	public Map getSelectedGroupMap()
	{
		return selectedGroupMap;
	}

	public void setApplyMode(boolean applyMode)
	{
		this.applyMode = applyMode;
	}

	public void setListener(GroupSelectionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Must be called before the view loads, because buildNode reads both fields. Two items with
	 * the same id make Collectors.toMap throw IllegalStateException.
	 */
	public void setSelectedGroups(List selectedGroups)
	{
		if(selectedGroups != null && !selectedGroups.isEmpty())
		{
			this.preselectedGroups = (List) selectedGroups.stream()
					.map(new GroupIdFunction())
					.collect(Collectors.toList());
			this.selectedGroupMap = (Map) selectedGroups
					.stream()
					.collect(Collectors.toMap(new GroupIdFunction(), Function.identity()));
		}
		else
		{
			this.preselectedGroups = null;
			this.selectedGroupMap = null;
		}

	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.admin_group_selection_btn_done)
		{
			if(applyMode)
			{
				List selectionList = treeAdapter.getSelectedNodes();
				if(selectionList != null)
				{
					// Nothing is checked and no unmatched preselection remains. This path alerts
					// and also dismisses.
					if(selectionList.isEmpty() && ((selectedGroupMap == null) || selectedGroupMap.isEmpty()))
					{
						AppNavigator.getInstance().showAlert(R.string.error, R.string.lm_filter_group_zero_select_group_error);
						dismiss();
						return;
					}
					List<GroupInfo> groupList = new ArrayList<>();
					// Only nodes whose data is a GroupInfo are passed on.
					for(int i = 0; i < selectionList.size(); i++)
					{
						if(((TreeNode) selectionList.get(i)).getData() instanceof GroupInfo)
						{
							groupList.add((GroupInfo) ((TreeNode) selectionList.get(i)).getData());
						}
					}
					// Nodes were checked, but none held a GroupInfo. Here the alert shows and the
					// sheet stays open.
					if(groupList.isEmpty() && ((selectedGroupMap == null) || selectedGroupMap.isEmpty()))
					{
						AppNavigator.getInstance().showAlert(R.string.error, R.string.lm_filter_group_zero_select_group_error);
						return;
					}
					if(listener != null)
					{
						// The listener receives only groups checked in the tree; leftover entries
						// remain available through getSelectedGroupMap.
						listener.onGroupsSelected(groupList);
					}
				}
				else
				{
					AppNavigator.getInstance().showAlert(R.string.error, R.string.lm_filter_group_zero_select_group_error);
				}
			}
			dismiss();
		}
		else if(v.getId() == R.id.admin_group_selection_btn_unselect_all)
		{
			// Clearing the text fires afterTextChanged, which queues an empty search before the
			// bulk deselect.
			searchEditText.setText("");
			if(!treeAdapter.isAllDeselected())
			{
				treeAdapter.deselectAll();
			}
		}
		else if(v.getId() == R.id.admin_group_selection_btn_select_all)
		{
			searchEditText.setText("");
			if(!treeAdapter.isAllSelected())
			{
				treeAdapter.selectAll();
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.admin_group_selection_bottomsheet, container, false);
	}

	@Override
	public void onDestroyView()
	{
		// Queued searches still run, but no new ones can be added. Setting the field to null lets
		// searchGroups build a new executor if the view is created again.
		if(executor != null)
		{
			executor.shutdown();
			executor = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Runs on every dismissal, including the dismiss calls in onClick.
		if(listener != null)
		{
			listener.onSheetDismissed();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		loadingContainer = view.findViewById(R.id.admin_group_selection_loading_container);
		dataContainer = view.findViewById(R.id.admin_group_selection_data_container);
		noResultView = view.findViewById(R.id.admin_group_selection_no_search_result);
		buttonContainer = view.findViewById(R.id.admin_group_selection_btn_container);
		treeContainer = view.findViewById(R.id.admin_group_selection_tree_container);
		doneButton = view.findViewById(R.id.admin_group_selection_btn_done);

		searchEditText = view.findViewById(R.id.admin_group_selection_search_edit_text);
		searchEditText.setTypeface(AppNavigator.getInstance().getTypeface());

		View childGroupToggle = view.findViewById(R.id.admin_group_selection_btn_unselect_all);
		childGroupToggle.setOnClickListener(this);
		View parentGroupToggle = view.findViewById(R.id.admin_group_selection_btn_select_all);
		parentGroupToggle.setOnClickListener(this);

		doneButton.setOnClickListener(this);

		dataContainer.setVisibility(View.GONE);
		noResultView.setVisibility(View.GONE);
		loadingContainer.setVisibility(View.VISIBLE);

		searchEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit, including clearing the field, starts a search with the trimmed text.
				searchGroups(s.toString().trim());
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Searching already happens as the text changes, so the search key only hides the
				// keyboard and consumes the event.
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					AppNavigator.getInstance().hideKeyboard();
					return true ;
				}
				return false ;
			}
		});

		loadRootGroups();
	}

	// Customizes the sheet layout once the dialog is shown
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The design_bottom_sheet frame is looked up in onShow, once the dialog is showing.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				configureBottomSheet((BottomSheetDialog) dialog);
				if(listener != null)
				{
					listener.onSheetReady();
				}
			}
		});
		return dialog;
	}

	private static class GroupNodeViewHolderFactory extends TreeNodeViewHolderFactory
	{
		private final boolean checkable;

		public GroupNodeViewHolderFactory(boolean checkable)
		{
			this.checkable = checkable;
		}

		@Override
		public TreeNodeViewHolder createViewHolder(View view, int level)
		{
			// Every level gets the same holder type, with the factory's checkable flag.
			return new GroupNodeViewHolder(view, checkable);
		}
	}

	private static class GroupNodeViewHolder extends BaseTreeNodeViewHolder
	{
		private final boolean checkable;
		private final View nodeContainer;
		private final TextView nameView;
		private final ImageView arrowImg, typeImg;
		private final CheckBox checkBox;

		GroupNodeViewHolder(View view, boolean checkable)
		{
			super(view);

			this.checkable = checkable;

			nodeContainer = view.findViewById(R.id.node_container);
			nameView = view.findViewById(R.id.node_name_view);
			arrowImg = view.findViewById(R.id.arrow_img);
			typeImg = view.findViewById(R.id.type_img);
			checkBox = view.findViewById(R.id.group_tv_checkbox);
		}

		@Override
		public void bindNode(TreeNode group)
		{
			int backgroundPadding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.tree_view_15dp);
			// The indent grows by one padding step per level: with a 15dp step, level 0 gets 15dp
			// and level 2 gets 45dp.
			int leftPadding = backgroundPadding + (backgroundPadding * group.getLevel());
			nodeContainer.setPadding(leftPadding, nodeContainer.getPaddingTop(), nodeContainer.getPaddingRight(), nodeContainer.getPaddingBottom());
			typeImg.setImageResource(R.drawable.lm_filter_group);
			nameView.setText(((GroupInfo) group.getData()).groupName, null);
			ColorStateList colorStateList = AppCompatResources.getColorStateList(BaseApplication.getAppContext(), R.color.color_accent);
			ImageViewCompat.setImageTintList(typeImg, colorStateList);

			// The arrow sits at 0 degrees when collapsed and 90 when expanded. animateArrow moves
			// between the same angles over 200 ms.
			arrowImg.setRotation(group.isExpanded() ? 90f : 0f);
			if(group.hasChildren())
			{
				arrowImg.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the arrow's space, so leaf names line up with sibling names that
				// have arrows.
				arrowImg.setVisibility(View.INVISIBLE);
			}
			if(checkable)
			{
				checkBox.setVisibility(View.VISIBLE);
			}
			else
			{
				checkBox.setVisibility(View.GONE);
			}
		}

		@Override
		public int getLayoutResource()
		{
			return R.layout.group_treeview_cell;
		}

		@Override
		public void animateArrow(TreeNode treeNode, boolean expanded)
		{
			if(expanded)
			{
				arrowImg.animate().rotation(90f).setDuration(200).start();
			}
			else
			{
				arrowImg.animate().rotation(0f).setDuration(200).start();
			}
		}

		@Override
		public int getCheckboxId()
		{
			return R.id.group_tv_checkbox;
		}
	}

	/**
	 * The sheet calls onSheetReady once it is shown and configured, onGroupsSelected when Apply
	 * succeeds, and onSheetDismissed after any dismissal.
	 */
	public interface GroupSelectionListener
	{
		void onSheetReady();

		void onGroupsSelected(List<GroupInfo> groupsList);

		void onSheetDismissed();
	}
}
