/*
 * Shows equipment grouped by category. At the top level selectedCategory is null, and the list
 * holds the root categories, with a root entry first and an uncategorised entry last when any
 * exist. Opening a category lists it, its sub-categories and then its equipment. Categories are
 * read from the local database through loadCategories, while category pages are also fetched from
 * the server 50 at a time. Equipment comes only from the server, 50 per page, and the next page is
 * requested when scrolling reaches the last row. Two pseudo categories with fixed ids select
 * uncategorised and unassociated equipment. Response handlers read and write the package-private
 * fields directly.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.equipments.EtCategoryListCommTask;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchEquipmentListCommTask;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchEquipmentListCommTask.EquipmentListQuery;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentState;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.equipment.create.CreateEquipmentFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AssociationStatus;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.UserType;
import database.DatabaseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The fragment for equipment category list
 */
public class EquipmentCategoryFragment extends FleetBaseFragment implements EquipmentCategoryAdapter.CategoryClickListener,
																			ConnectivityReceiver.ConnectivityListener, View.OnClickListener, ClassCallback {
	/**
	 * Category list adapter
	 */
	EquipmentCategoryAdapter categoryAdapter;

	/**
	 * Selected category
	 */
	EquipmentCategory selectedCategory;

	/**
	 * The connections for category list
	 */
	EtCategoryListCommTask categoryListTask;

	/**
	 * The connections for equipment list
	 */
	FetchEquipmentListCommTask equipmentListTask;

	/**
	 * The current category list
	 */
	List categoryList;

	/**
	 * The current equipment list
	 */
	List equipmentList;
	/**
	 * Cached equipment of the two pseudo categories. Each aliases equipmentList from the load that
	 * filled it. The counts start from the server's total and drop as refreshCategoryList prunes
	 * rows.
	 */
	List unassociatedEquipments;
	List uncategorizedEquipments;
	int unassociatedCount;
	int uncategorizedCount;

	private RecyclerView categoryRecyclerView;

	private LinearLayoutManager linearLayoutManager;

	private TextView nestingLevelView;

	/**
	 * Maps category name to category, in the order the user opened them, starting with the root
	 * entry. The keys joined with " > " give nestingPath, and the path is walked back by name.
	 */
	private LinkedHashMap categoryStack;

	private String nestingPath;

	private RadioGroup filterGroup;

	/**
	 * Stays -1 until the filter radio group reports a choice; onCreateView checks the all filter
	 * only in that case.
	 */
	private int filterCheckedId = -1;

	private View addEquipmentButtonLayout;

	/**
	 * Set while category pages are being fetched; refreshCategoryList keeps the list visible
	 * during loading even when it is empty.
	 */
	boolean categoryLoading;

	/**
	 * Guards loadEquipmentPage so only one equipment request is outstanding. Navigation clears it
	 * so a load for the new category is not blocked by one for the old.
	 */
	boolean equipmentLoading;

	private EquipmentCategory rootCategory;
	private EquipmentCategory unassociatedCategory;
	private EquipmentCategory uncategorizedCategory;

	/**
	 * scrollToLast asks the next equipment page to restore the position saved in onPause, and
	 * scrollToTop asks for a jump to the top. loadEquipmentListData consumes and clears both.
	 */
	private boolean scrollToTop;
	private boolean scrollToLast;
	private int savedScrollPosition;
	private int scrollOffset;
	private String createdEquipmentName;

	View dataContainer;
	View noDataContainer;
	View noDataNoCreateContainer;
	EmptyDataLayout emptyView;

	/**
	 * -1 means no failed load; otherwise this holds the offset of the last failed page, which
	 * onConnectivityChanged reads.
	 */
	int categoryRetryOffset = -1;
	int equipmentRetryOffset = -1;

	/**
	 * Clickable segment of the nesting path that jumps back to the category with that name.
	 */
	public class NestingSpan extends ClickableSpan {

		String categoryName;

		public NestingSpan(String category) {
			categoryName = category;
		}

		@Override
		public void onClick(View widget) {

			EquipmentCategory nestedCat = (EquipmentCategory) categoryStack.get(categoryName);
			Iterator iterator = categoryStack.keySet().iterator();

			// Advance the iterator past the clicked name, then remove every later entry, so the
			// stack ends at the clicked category. Clicking the root leaves one entry, which
			// navigateToCategory treats as the top level.
			while (iterator.hasNext()) {
				String catName = (String) iterator.next();
				if (!catName.equals(categoryName)) {
					continue;
				}

				break;
			}

			while (iterator.hasNext()) {
				iterator.next();
				iterator.remove();
			}
			navigateToCategory(nestedCat);
		}
	}

	@Override
	public void onCategoryClick(EquipmentCategory category) {
		selectedCategory = category;

		// The stack is created when the first category is opened, with the root entry first so the
		// path always starts from it.
		if (categoryStack == null) {
			categoryStack = new LinkedHashMap();
			categoryStack.put(getRootCategory().getName(), getRootCategory());
		}

		// A name already in the map keeps its place and only has its value replaced, as a
		// LinkedHashMap does for existing keys.
		categoryStack.put(category.getName(), category);
		nestingPath = (String) categoryStack.keySet().stream()
				.collect(Collectors.joining(" > "));

		// Drop the previous category's equipment and allow a new load at once;
		// EquipmentListResponseHandler discards results that arrive for the old selection.
		equipmentList = null;

		scrollToTop = true;
		equipmentLoading = false;

		initViews();
	}

	/**
	 * Records the name for the success banner shown on the next onResume, and clears every
	 * equipment cache so the lists are fetched again.
	 */
	public void onEquipmentCreated(String createdEquipmentName) {
		FileLogger.debug("EquipmentCategoryFragment", "setEquipmentCreated eqNameCreated " + createdEquipmentName);
		this.createdEquipmentName = createdEquipmentName;
		equipmentList = null;
		unassociatedEquipments = null;
		uncategorizedEquipments = null;
		unassociatedCount = 0;
		uncategorizedCount = 0;
	}

	/**
	 * Pushes categoryList into the adapter. When isUpdate is true it also refreshes the equipment
	 * part: the pseudo categories prune their cached lists or load their first page, and a real
	 * category loads its first page or re-appends its cached list. Runs on the main thread after
	 * the database query of loadCategories.
	 */
	final void refreshCategoryList(boolean isUpdate) {
		// Hide everything only when there is nothing to show and nothing still coming; otherwise
		// the list stays visible.
		if (categoryList.isEmpty() && !isUpdate && !categoryLoading) {
			// category list is empty, hide the list and the empty view
			emptyView.resetEmptyState();
			emptyView.setVisibility(View.GONE);
			categoryRecyclerView.setVisibility(View.GONE);
		} else {
			categoryRecyclerView.setVisibility(View.VISIBLE);
			emptyView.resetEmptyState();
			emptyView.setVisibility(View.GONE);
			// The parent id passed is null at the top level.
			categoryAdapter.replaceItems(selectedCategory == null ? null : selectedCategory.getCategoryId(),
					categoryList);
			if (selectedCategory == null && scrollToTop) {
				categoryRecyclerView.smoothScrollToPosition(0);
				scrollToTop = false;
			}
		}

		if (isUpdate) {
			if (selectedCategory != null && selectedCategory.equals(getUnassociatedCategory())) {
				if (unassociatedEquipments == null) {
					loadEquipmentPage(0);
				} else {
					// Modify the unassociated equipment list
					String equipmentId = null;
					// Rows that now have a BLE id, and enabled rows, leave the unassociated list,
					// each lowering the count. The id of the last enabled row removed is kept, so
					// the same equipment also leaves the uncategorised cache.
					Iterator<EtEquipment> iterator = unassociatedEquipments.iterator();
					while (iterator.hasNext()) {
						EtEquipment eq = iterator.next();
						if (!AppUtils.isBlankString(eq.getBleId())) {
							iterator.remove();
							unassociatedCount--;
						} else {
							if (eq.isEnabled()) {
								equipmentId = eq.getEquipmentId();
								iterator.remove();
								unassociatedCount--;
							}
						}
					}

					if (!AppUtils.isBlankString(equipmentId) && uncategorizedEquipments != null) {
						iterator = uncategorizedEquipments.iterator();
						while (iterator.hasNext()) {
							EtEquipment eq = iterator.next();
							if (equipmentId.equals(eq.getEquipmentId())) {
								iterator.remove();
								uncategorizedCount--;
							}
						}
					}

					categoryAdapter.setUncategorizedItemCount(unassociatedCount);
					loadEquipmentListData(unassociatedEquipments);
					// With only the pseudo category listed and both caches empty, initViews runs
					// again so it can choose the screen for the new state.
					if (categoryList.size() == 1 && unassociatedCount == 0 && uncategorizedCount == 0) {
						initViews();
					}
				}
			} else if (selectedCategory != null && selectedCategory.equals(getUncategorizedCategory())) {
				if (uncategorizedEquipments == null) {
					loadEquipmentPage(0);
				} else {
					// Modify the uncategorized equipment list
					String equipmentId = null;
					// Mirror of the unassociated case: rows that now have a category id, and
					// enabled rows, leave the uncategorised list. The last enabled one is also
					// removed from the unassociated cache.
					Iterator<EtEquipment> iterator = uncategorizedEquipments.iterator();
					while (iterator.hasNext()) {
						EtEquipment eq = iterator.next();
						if (!AppUtils.isBlankString(eq.getCategoryId())) {
							iterator.remove();
							uncategorizedCount--;
						} else {
							if (eq.isEnabled()) {
								equipmentId = eq.getEquipmentId();
								iterator.remove();
								uncategorizedCount--;
							}
						}
					}

					if (!AppUtils.isBlankString(equipmentId) && unassociatedEquipments != null) {
						iterator = unassociatedEquipments.iterator();
						while (iterator.hasNext()) {
							EtEquipment eq = iterator.next();
							if (equipmentId.equals(eq.getEquipmentId())) {
								iterator.remove();
								unassociatedCount--;
							}
						}
					}

					categoryAdapter.setUncategorizedItemCount(uncategorizedCount);
					loadEquipmentListData(uncategorizedEquipments);
					if (categoryList.size() == 1 && unassociatedCount == 0 && uncategorizedCount == 0) {
						initViews();
					}
				}
			} else if (equipmentList == null && (selectedCategory != null || categoryList.isEmpty())) {
				loadEquipmentPage(0);
			} else {
				// Otherwise enabled rows are dropped from the cached list before it is appended to
				// the adapter again.
				if (equipmentList != null && !equipmentList.isEmpty()) {
					Iterator<EtEquipment> iterator = equipmentList.iterator();
					while (iterator.hasNext()) {
						EtEquipment eq = iterator.next();
						if (eq.isEnabled()) {
							iterator.remove();
						}
					}
				}

				loadEquipmentListData(equipmentList);
			}
		}
	}

	@Override
	public String getLogTag() {
		return "EquipmentCategoryFragment";
	}

	@Override
	public String getAnalyticsName() {
		return "Equipment";
	}

	@Override
	public void onClass(Class clazz) {
		initViews();
	}

	/**
	 * On reconnect, categories reload from offset 0 with the list the last category task built.
	 * Equipment reloads from the failed offset, adding a progress row when that offset was a later
	 * page.
	 */
	@Override
	public void onConnectivityChanged(boolean isConnected) {
		if (isConnected) {
			if (categoryRetryOffset >= 0) {
				loadCategoryPage(0, categoryListTask.getCategoryList());
			}

			if (equipmentRetryOffset == 0) {
				loadEquipmentPage(0);
			} else if (equipmentRetryOffset > 0) {
				showLoadingAndLoadEquipment(equipmentRetryOffset);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.eq_category_list_add_eq_btn || v.getId() == R.id.eq_category_add_eq_btn) {
			CreateEquipmentFragment fragment = new CreateEquipmentFragment();
			// Only a real category is passed to the create screen; the two pseudo categories and
			// the top level open it without arguments.
			if (selectedCategory != null && selectedCategory.getCategoryId() != null && !selectedCategory.getCategoryId()
					.equals("UNCATEGORIZED_CATEGORY_ID") && !selectedCategory.getCategoryId()
					.equals("UNASSOCIATED_CATEGORY_ID")) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("ARG_CATEGORY", selectedCategory);
				fragment.setArguments(bundle);
			}
			AppNavigator.getInstance().navigateTo(fragment);
		}
	}

	/**
	 * Appends a page of equipment to the adapter and settles scrolling and the progress row. Both
	 * scroll requests are cleared even for an empty page.
	 */
	final void loadEquipmentListData(List pageItems) {
		FileLogger.debug("EquipmentCategoryFragment", "loadEquipmentListData");
		if (pageItems != null && !pageItems.isEmpty()) {
			categoryRecyclerView.setVisibility(View.VISIBLE);
			FileLogger.debug("EquipmentCategoryFragment", "loadEquipmentListData size " + pageItems.size());
			categoryAdapter.appendItems(pageItems);

			if (scrollToLast) {
				FileLogger.debug("EquipmentCategoryFragment",
						"loadEquipmentListData recyclerview itemcount "+ categoryRecyclerView.getAdapter().getItemCount());
				// If the saved row lies within two rows plus the partly hidden rows of the end,
				// the list jumps to its last row. For example, with 60 items, an offset of 1 and a
				// saved position of 58, 58 > 57, so it jumps to row 59. Otherwise it scrolls
				// smoothly back to the saved row.
				if (savedScrollPosition > categoryRecyclerView.getAdapter().getItemCount() - scrollOffset - 2) {
					categoryRecyclerView.getLayoutManager()
							.scrollToPosition(categoryRecyclerView.getAdapter().getItemCount() - 1);
				} else {
					categoryRecyclerView.smoothScrollToPosition(savedScrollPosition);
				}
			} else if (scrollToTop) {
				categoryRecyclerView.smoothScrollToPosition(0);
			}
		}
		scrollToLast = false;
		scrollToTop = false;

		// Inside a category with no equipment on this page and only one category row, the progress
		// row becomes an error; otherwise it is removed.
		if (selectedCategory != null && (pageItems == null || pageItems.isEmpty()) && categoryList != null &&
				categoryList.size() == 1) {
			categoryAdapter.showProgressError();
		} else {
			categoryAdapter.removeProgress();
		}
	}

	/**
	 * Starts one server page of 50 categories and replaces categoryListTask. The handler reads
	 * results through that field, so it sees the newest task.
	 */
	final void loadCategoryPage(int offset, List pageCategories) {
		FileLogger.debug("EquipmentCategoryFragment", "makeCategoryListCall offset " + offset);
		categoryLoading = true;
		categoryListTask = new EtCategoryListCommTask(offset, 50, pageCategories,
				new CategoryListResponseHandler(this, offset, 50, pageCategories));
		CommunicationService.getInstance().enqueue(categoryListTask);
	}

	final void loadEquipmentPage(final int offset) {
		FileLogger.debug("EquipmentCategoryFragment", "makeEquipmentListCall offset " + offset);
		// A second call while a load is outstanding does nothing.
		if (equipmentLoading) {
			return;
		}

		equipmentLoading = true;
		// Only a first page adds the loading row here; later pages get theirs from
		// showLoadingAndLoadEquipment.
		if (offset == 0) {
			categoryAdapter.addProgress(new EquipmentState(R.string.et_equipment_list_loading_msg, false));
			linearLayoutManager.scrollToPosition(categoryAdapter.getItemCount() - 1);
		}

		EquipmentListQuery equipmentQuery = new EquipmentListQuery()
				.setOffset(offset)
				.setLimit(50)
				.setSort("name")
				.setOrder("ASC");
		// The pseudo category ids become quick filters and any other id a category filter; at the
		// top level the query has no filter.
		if (selectedCategory != null && selectedCategory.getCategoryId() != null) {
			switch (selectedCategory.getCategoryId()) {
				case "UNCATEGORIZED_CATEGORY_ID":
					equipmentQuery.setQuickFilter(AssociationStatus.UNCATEGORIZED);
					break;
				case "UNASSOCIATED_CATEGORY_ID":
					equipmentQuery.setQuickFilter(AssociationStatus.UNASSOCIATED);
					break;
				default:
					equipmentQuery.setCategoryId(selectedCategory.getCategoryId());
					break;
			}
		}

		// The handler keeps this query and offset so it can discard answers that no longer match
		// the selection.
		equipmentListTask = new FetchEquipmentListCommTask(equipmentQuery,
				new EquipmentListResponseHandler(this, equipmentQuery, offset));
		CommunicationService.getInstance().enqueue(equipmentListTask);
	}

	final void loadCategories(boolean isUpdate) {
		categoryList = new ArrayList();
		// Call DB query
		String whereClause;
		// At the top level the query reads root categories. Inside a category it reads that
		// category's own row, and CategoryQueryCallback adds its sub-categories.
		if (selectedCategory == null) {
			whereClause = "PARENT_CAT_ID IS NULL";
		} else {
			// Single quotes are doubled to keep the id inside the SQL string literal.
			whereClause = "CATEGORY_ID='" + String.valueOf(selectedCategory.getCategoryId()).replace("'", "''") + "'";
		}
		DatabaseManager.getInstance()
				.queryAsync(EquipmentCategory.class, whereClause, "NAME ASC",
						new CategoryQueryCallback(this, isUpdate));
	}

	final void showLoadingAndLoadEquipment(int offset) {
		// show the loading view and initiate loading of next page
		categoryAdapter.addProgress(new EquipmentState(R.string.compare_loading_data, true));
		linearLayoutManager.scrollToPosition(categoryAdapter.getItemCount() - 1);
		loadEquipmentPage(offset);
	}

	/**
	 * A stack of one entry means only the root is left: the top level, with no path shown.
	 */
	private void navigateToCategory(EquipmentCategory category) {
		if (categoryStack.size() == 1) {
			// root category
			selectedCategory = null;
			nestingPath = null;
		} else {
			selectedCategory = category;
			nestingPath = (String) categoryStack.keySet().stream()
					.collect(Collectors.joining(" > "));
		}

		equipmentList = null;

		scrollToTop = true;
		equipmentLoading = false;

		initViews();
	}

	/**
	 * The add button needs both the EQUIPMENT_CREATE setting and an admin or web admin role.
	 */
	private void updateAddButtonVisibility() {
		if (AppSettings.getInstance().getBoolean("EQUIPMENT_CREATE", false) &&
				(UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN)) {
			addEquipmentButtonLayout.setVisibility(View.VISIBLE);
		} else {
			addEquipmentButtonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Built on first use and reused. Its null id marks the top level, and onReturnedToForeground
	 * relies on that id never matching.
	 */
	final EquipmentCategory getRootCategory() {
		if (rootCategory == null) {
			rootCategory = new EquipmentCategory();
			rootCategory.setCategoryId(null);
			rootCategory.setName(BaseApplication.getAppContext().getString(R.string.et_root_category_name));
			rootCategory.setParentCategoryId(null);
			rootCategory.setRecordStatus(1);
		}
		return rootCategory;
	}

	/**
	 * Pseudo category selected by the unassociated filter; its fixed id switches equipment loads
	 * to the unassociated quick filter.
	 */
	private EquipmentCategory getUnassociatedCategory() {
		if (unassociatedCategory == null) {
			unassociatedCategory = new EquipmentCategory();
			unassociatedCategory.setCategoryId("UNASSOCIATED_CATEGORY_ID");
			unassociatedCategory.setName(null);
			unassociatedCategory.setParentCategoryId(null);
			unassociatedCategory.setRecordStatus(1);
		}
		return unassociatedCategory;
	}

	/**
	 * Pseudo category whose fixed id switches equipment loads to the uncategorised quick filter;
	 * it is also selected when the category table is empty.
	 */
	final EquipmentCategory getUncategorizedCategory() {
		if (uncategorizedCategory == null) {
			uncategorizedCategory = new EquipmentCategory();
			uncategorizedCategory.setCategoryId("UNCATEGORIZED_CATEGORY_ID");
			uncategorizedCategory.setName(BaseApplication.getAppContext().getString(R.string.et_uncategorised_category_name));
			uncategorizedCategory.setParentCategoryId(null);
			uncategorizedCategory.setRecordStatus(1);
		}
		return uncategorizedCategory;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_eq_category, container, false);

		// The first equipment page after the view is built restores the scroll position saved in
		// onPause.
		scrollToLast = true;
		noDataNoCreateContainer = view.findViewById(R.id.eq_category_no_data_no_create_privilege_container);
		noDataNoCreateContainer.setVisibility(View.GONE);
		noDataContainer = view.findViewById(R.id.eq_category_no_data_container);
		noDataContainer.setVisibility(View.GONE);
		dataContainer = view.findViewById(R.id.eq_category_data_container);

		nestingLevelView = (TextView) view.findViewById(R.id.eq_category_nesting_level);
		filterGroup = (RadioGroup) view.findViewById(R.id.eq_category_filter_radigroup);
		if (filterCheckedId == -1) {
			filterGroup.check(R.id.eq_category_filter_all);
		}
		categoryRecyclerView = (RecyclerView) view.findViewById(R.id.eq_category_recycler_view);
		addEquipmentButtonLayout = view.findViewById(R.id.eq_category_list_add_eq_btn_layout);
		linearLayoutManager = new LinearLayoutManager(getContext());
		categoryRecyclerView.setLayoutManager(linearLayoutManager);
		emptyView = view.findViewById(R.id.eq_category_list_no_data_view);
		emptyView.setup(R.drawable.et_search_ic_big, R.string.et_category_list_empty_msg);

		categoryAdapter = new EquipmentCategoryAdapter(this);
		categoryRecyclerView.setAdapter(categoryAdapter);
		// When scrolling stops on the last row of categories plus equipment and the server reports
		// more, the next page starts at the count of loaded equipment, so offsets run 0, 50, 100.
		categoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int totalCount =
							(categoryList == null ? 0 : categoryList.size()) + (equipmentList == null ? 0 : equipmentList
									.size());

					FileLogger.debug("EquipmentCategoryFragment", "onScrollStateChanged findLastVisibleItemPosition() "
							+ linearLayoutManager.findLastVisibleItemPosition());
					if (linearLayoutManager.findLastVisibleItemPosition() == totalCount - 1) {
						if (equipmentList != null && !equipmentList.isEmpty() && equipmentListTask != null &&
								equipmentListTask.hasMore()) {
							showLoadingAndLoadEquipment(equipmentList.size());
						}
					}
				}
			}
		});


		((RadioButton) view.findViewById(R.id.eq_category_filter_all)).setTypeface(
				FontLoader.loadTypeface(FontFamily.DM_SANS.getName()));
		((RadioButton) view.findViewById(R.id.eq_category_filter_unassociated)).setTypeface(
				FontLoader.loadTypeface(FontFamily.DM_SANS.getName()));

		view.findViewById(R.id.eq_category_list_add_eq_btn).setOnClickListener(this);
		view.findViewById(R.id.eq_category_add_eq_btn).setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		ConnectivityReceiver.getInstance().removeListener(this);
		CommunicationService.getInstance().removeListener(this);

		// scrollOffset counts the partly visible rows at the bottom; loadEquipmentListData uses it
		// with the saved position.
		savedScrollPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
		scrollOffset = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findLastCompletelyVisibleItemPosition();
		FileLogger.debug("EquipmentCategoryFragment", "onPause recyclerViewScrollBarPos " + savedScrollPosition);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onClass(null) runs initViews, so the screen is rebuilt on every resume.
		onClass(null);

		ConnectivityReceiver.getInstance().addListener(this);
		CommunicationService.getInstance().addListener(this);
		if (!AppUtils.isBlankString(createdEquipmentName)) {
			// Show success banner on creating new equipment.
			dataContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppNavigator.getInstance().showBanner(R.drawable.tick_mark_green,
							getString(R.string.success) + "!", String
									.format(BaseApplication.getAppContext().getString(R.string.eq_create_success_msg),
											createdEquipmentName), null, null,
							AppNavigator.defaultIcon, 5000L);
					createdEquipmentName = null;
				}
			}, 100);
		}

		// Set here, after onCreateView has checked the all filter, so that default check does not
		// run this listener.
		filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				filterCheckedId = checkedId;
				if (checkedId == R.id.eq_category_filter_all) {
					// With no categories stored, the all filter shows uncategorised equipment
					// directly; otherwise it returns to the top level and clears the badge count.
					if (DatabaseManager.getInstance().count(EquipmentCategory.class, null) == 0) {
						selectedCategory = getUncategorizedCategory();
					} else {
						selectedCategory = null;
						categoryAdapter.setUncategorizedItemCount(0);
					}
					initViews();
				} else {
					selectedCategory = getUnassociatedCategory();
					initViews();
				}
			}
		});
	}

	@Override
	public boolean isFullScreen() {
		// Full screen inside any category except the unassociated view.
		return selectedCategory != null && !selectedCategory.equals(getUnassociatedCategory());
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.et_title);
	}

	@Override
	public void initViews() {
		updateNestingLevel();

		// No category task yet means the first run. It shows a loading state or the stored
		// categories, then always starts paging the server from 0.
		if (categoryListTask == null) {
			// fetch and load categories
			if (DatabaseManager.getInstance().count(EquipmentCategory.class, null) == 0) {
				emptyView.setVisibility(View.VISIBLE);
				emptyView.showLoading(R.string.et_category_list_loading_msg);
				filterGroup.setVisibility(View.GONE);
				nestingLevelView.setVisibility(View.GONE);
				addEquipmentButtonLayout.setVisibility(View.GONE);
			} else {
				dataContainer.setVisibility(View.VISIBLE);
				updateAddButtonVisibility();

				// load from DB
				loadCategories(false);
			}

			// load from server
			loadCategoryPage(0, new ArrayList<>());
		} else if (selectedCategory != null && (selectedCategory.getCategoryId()
				.equals("UNCATEGORIZED_CATEGORY_ID") || selectedCategory.getCategoryId()
				.equals("UNASSOCIATED_CATEGORY_ID"))) {
			// For a pseudo category with equipment or stored categories, the list is rebuilt with
			// the pseudo category first. With nothing fetched yet, its first page is fetched. With
			// an empty fetch and no categories, the no-data layout matching the user's create
			// rights is shown.
			if ((equipmentList != null && !equipmentList.isEmpty()) || DatabaseManager.getInstance()
					.count(EquipmentCategory.class, null) != 0) {
				loadCategories(true);
				// Goes to the front of the list that the database query of loadCategories fills.
				categoryList.add(0, selectedCategory);
				updateAddButtonVisibility();
			} else if (equipmentList == null) {
				loadEquipmentPage(0);
			} else {
				dataContainer.setVisibility(View.GONE);
				if (AppSettings.getInstance().getBoolean("EQUIPMENT_CREATE", false) &&
						(UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN)) {
					noDataContainer.setVisibility(View.VISIBLE);
					noDataNoCreateContainer.setVisibility(View.GONE);
				} else {
					noDataNoCreateContainer.setVisibility(View.VISIBLE);
					noDataContainer.setVisibility(View.GONE);
				}
				filterGroup.setVisibility(View.GONE);
				nestingLevelView.setVisibility(View.GONE);

				addEquipmentButtonLayout.setVisibility(View.GONE);
			}
		} else {
			// A real category or the top level reloads from the database, as an update only inside
			// a category.
			updateAddButtonVisibility();

			// load from DB
			loadCategories(selectedCategory != null);
		}
	}

	@Override
	public void onReturnedToForeground() {
		// Walks the stack in order, remembering the previous entry, and removes the selected
		// category once found; the root's null id never matches. With Root, A, B and B selected, B
		// is removed and A is opened. If the selection is absent, the last entry is opened.
		if (categoryStack != null && !categoryStack.isEmpty()) {
			// navigate to previous category
			Iterator iterator = categoryStack.values().iterator();
			EquipmentCategory prevCat = null;
			while (iterator.hasNext()) {
				EquipmentCategory category = (EquipmentCategory) iterator.next();
				if (category.getCategoryId() != null && category.equals(selectedCategory)) {
					iterator.remove();
					break;
				}

				prevCat = category;
			}
			navigateToCategory(prevCat);
		}
	}

	/**
	 * Shows either the filter bar or a clickable path, never both; the path appears only inside a
	 * category with a nesting path.
	 */
	private void updateNestingLevel() {
		if (selectedCategory == null || nestingPath == null) {
			nestingLevelView.setVisibility(View.GONE);
			filterGroup.setVisibility(View.VISIBLE);
			return;
		}

		nestingLevelView.setVisibility(View.VISIBLE);
		filterGroup.setVisibility(View.GONE);

		SpannableString spannableString = new SpannableString(nestingPath);
		int categoryStartIxd = 0;
		int categoryEndIdx;
		ForegroundColorSpan colorSpan;
		String categoryName;

		// Each segment before a ">" becomes a coloured link, leaving out the spaces around the
		// separator. For "Root > A > B", ">" at 5 gives "Root" (0 to 4). The next search from 7
		// finds 9 and gives "A", and the search from 11 finds none.
		while (true) {
			colorSpan = new ForegroundColorSpan(
					ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
			categoryEndIdx = nestingPath.indexOf(">", categoryStartIxd);
			if (categoryEndIdx <= 0) {
				break;
			}

			categoryName = nestingPath.substring(categoryStartIxd, categoryEndIdx - 1);
			spannableString.setSpan(new NestingSpan(categoryName), categoryStartIxd, categoryEndIdx - 1,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(colorSpan, categoryStartIxd, categoryEndIdx - 1,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			categoryStartIxd = categoryEndIdx + 2;
		}
		// The text after the last separator, "B" in that example, is the current category; it
		// reuses the colour span made in the loop's final pass.
		categoryName = nestingPath.substring(categoryStartIxd);
		spannableString.setSpan(new NestingSpan(categoryName), categoryStartIxd, nestingPath.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(colorSpan, categoryStartIxd, nestingPath.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		nestingLevelView.setText(spannableString, TextView.BufferType.SPANNABLE);
		nestingLevelView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
