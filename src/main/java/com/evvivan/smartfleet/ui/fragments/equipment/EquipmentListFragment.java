/*
 * Shows the equipment grouped under one map item as a paged list; the item is either a stale
 * tracked asset or a dropped location. onCreate reads the item from the arguments, and initViews
 * fills the header and starts the first fetch at offset 0. Each fetch enqueues a task with its own
 * EquipmentListHandler, which reports back through showEquipmentList, showEmptyState or
 * showErrorState and sets pendingOffset. equipmentList accumulates every loaded page, and
 * scrolling to the last row requests the next page. A failed offset is refetched when connectivity
 * returns while the fragment is resumed.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchEquipmentListCommTask;
import com.evvivan.smartfleet.dbobjects.equipments.AssetEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AssociationStatus;
import com.evvivan.smartfleet.utility.ConnectionStatus;

import java.util.List;

public class EquipmentListFragment extends FleetBaseFragment implements ConnectivityReceiver.ConnectivityListener, ClassCallback {

    /**
     * The map item whose contents are listed, read from the ARGS_ITEM argument. It must be an
     * AssetEquipment whenever isStale() is true, because the code casts it.
     */
    private EquipmentLocation equipment;

    private LinearLayoutManager layoutManager;
    private EquipmentCategoryAdapter adapter;

    /**
     * Full-screen state used while nothing is loaded: loading, empty or error. It is
     * package-private so that EmptyStateCallback can reach it through the handler.
     */
    EmptyDataLayout emptyView;
    /**
     * Footer state shown while a later page is loading or after that page fails.
     */
    private EmptyDataLayout loadMoreView;

    private TextView nestingLevelText;
    private TextView categoryNameText;
    private TextView categorySubText;

    /**
     * Every item loaded so far, across all pages. It stays null until the first successful
     * response, when EquipmentListHandler creates it and appends each page to it.
     */
    List<EquipmentLocation> equipmentList;
    /**
     * The most recently enqueued task. The handler reads its results, and the scroll listener asks
     * it hasMore(). Each call to fetchEquipmentList replaces it.
     */
    FetchEquipmentListCommTask fetchTask;
    // Tracks the offset that needs to be fetched when connectivity is restored
    int pendingOffset = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // API 33 and later use the typed getSerializable overload, which replaces the
            // deprecated untyped one; older releases need the explicit cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                equipment =
                    getArguments().getSerializable("ARGS_ITEM", EquipmentLocation.class);
            } else {
                equipment = (EquipmentLocation) getArguments().getSerializable("ARGS_ITEM");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eq_list, container, false);

        nestingLevelText = view.findViewById(R.id.eq_list_nesting_level);
        categoryNameText = view.findViewById(R.id.eq_category_name);
        categorySubText = view.findViewById(R.id.eq_category_sub_text);
        // Hidden until a non-empty page arrives; showEquipmentList makes it visible then.
        categorySubText.setVisibility(View.GONE);

        RecyclerView recyclerView = view.findViewById(R.id.eq_list_recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = view.findViewById(R.id.eq_list_no_data_view);
        emptyView.setup(R.drawable.et_empty_search_ic, R.string.eq_live_no_tracker_title, R.string.eq_live_no_tracker_msg);
        loadMoreView = view.findViewById(R.id.eq_list_load_more_view);
        loadMoreView.setup(R.drawable.load_more_server_error_ic, R.string.eq_server_error_title, true);

        // The adapter starts empty, and pages are added later through appendItems.
        adapter = new EquipmentCategoryAdapter(null);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    // itemCount ends as the index of the last loaded row: 49 for 50 items, or -1
                    // when nothing is loaded.
                    int itemCount = 0;
                    if(equipmentList != null){
                        itemCount =  equipmentList.size();
                    }

                    itemCount = --itemCount ;

                    FileLogger.debug("EquipmentListFragment", "onScrollStateChanged findLastVisibleItemPosition() "
                            + layoutManager.findLastVisibleItemPosition());

                    // The next page is fetched only when the last loaded row is visible and the
                    // previous response reported more. The offset equals the loaded count, so 50
                    // rows lead to offset 50. The non-empty check stops an empty list, where both
                    // sides can be -1, from triggering a load.
                    if (layoutManager.findLastVisibleItemPosition() == itemCount) {
                        if (equipmentList != null && !equipmentList.isEmpty() && fetchTask != null
                            && fetchTask.hasMore()) {
                            showLoadingAndFetch(equipmentList.size());
                        }
                    }
                }
            }
        });

        initViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the equipment-views-enabled check on every resume.
        onClass(null);

        // Listeners are registered only between onResume and onPause, so a connectivity change
        // while paused starts no refetch.
        CommunicationService.getInstance().addListener(this);
        ConnectivityReceiver.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        CommunicationService.getInstance().removeListener(this);
        ConnectivityReceiver.getInstance().removeListener(this);
    }

    @Override
    public String getTrackingName() {
        return "EquipmentListFragment";
    }

    @Override
    public void initViews() {
        // Category Text
        if (equipment.isStale()) {
            // Stale Asset UI
            nestingLevelText.setText(R.string.equipment_list_nesting_trailer_text);
            // Stale items are cast to AssetEquipment to read the asset name, with the trailer
            // icon.
            categoryNameText.setText(((AssetEquipment) equipment).getAssetName());
            categoryNameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_asset_trailer_ic, 0, 0, 0);
        } else {
            // Dropped Location UI
            nestingLevelText.setText(R.string.equipment_list_nesting_dropped_loc_text);
            // A dropped location is titled by its short address, with the dropped-location icon.
            categoryNameText.setText(equipment.getShortAddress());
            categoryNameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_dropped_loc_ic, 0, 0, 0);
        }
        // Tints the header icon black in both variants.
        ColorStateList black = ColorStateList.valueOf(BaseApplication.getAppContext().getColor(R.color.black));
        TextViewCompat.setCompoundDrawableTintList(categoryNameText, black);

        // Sub text
        categorySubText.setText(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.et_cat_sub_item_text,
                equipment.getEquipmentCount(), equipment.getEquipmentCount()));

        // Load data if present
        if (equipmentList != null && !equipmentList.isEmpty()) {
            // Pages kept in the field from earlier, for example after the view is recreated with a
            // new adapter, are shown again and not refetched.
            showEquipmentList(equipmentList);
        } else {
            // With nothing loaded, the full-screen loader is shown and the first page is
            // requested.
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoading(R.string.et_equipment_list_loading_msg);
            fetchEquipmentList(0);
        }
    }

    /**
     * Appends only the given page to the adapter. The empty view depends on the accumulated
     * this.equipmentList, so the handler must add the page there before calling. An empty later
     * page just hides the footer and leaves the rows on screen, while an empty first page shows
     * emptyView through resetEmptyState.
     */
    final void showEquipmentList(List equipmentList) {
        // Populate the recycler view
        if (equipmentList != null && !equipmentList.isEmpty()) {
            adapter.appendItems(equipmentList);
            categorySubText.setVisibility(View.VISIBLE);
        }

        loadMoreView.setVisibility(View.GONE);
        if (this.equipmentList == null || this.equipmentList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.resetEmptyState();
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a query for up to 50 associated items starting at offset and enqueues it. The
     * response goes to a new EquipmentListHandler bound to this offset, which is how the handler
     * tells a first load (offset 0) from a later page.
     */
    final void fetchEquipmentList(final int offset) {
        FileLogger.debug("EquipmentListFragment", "makeEquipmentListCall offset " + offset);

        FetchEquipmentListCommTask.EquipmentListQuery query = new FetchEquipmentListCommTask.EquipmentListQuery()
                .setOffset(offset).setLimit(50)
                .setQuickFilter(AssociationStatus.ASSOCIATED);

        // Stale assets are looked up by tracker serial with custody With, and dropped locations by
        // the item's latitude and longitude with custody Dropped.
        if (equipment.isStale()) {
            // For stale asset, we search by correct tracker and associated tags on it
            query.setTrackerSerialNumber(((AssetEquipment) equipment).getTrackerSerialNum());
            query.setCustodyStatus(ConnectionStatus.With);
        } else {
            // For dropped locations, we search by location coordinates and only look at equipments
            query.setLat(equipment.getLatitude());
            query.setLon(equipment.getLongitude());
            query.setCustodyStatus(ConnectionStatus.Dropped);
        }

        fetchTask = new FetchEquipmentListCommTask(query, new EquipmentListHandler(this, offset));
        CommunicationService.getInstance().enqueue(fetchTask);
    }

    /**
     * Used for pages after the first, so the spinner appears in the footer instead of full-screen.
     */
    final void showLoadingAndFetch(int offset) {
        loadMoreView.showLoading(R.string.compare_loading_data);
        loadMoreView.setVisibility(View.VISIBLE);
        fetchEquipmentList(offset);
    }

    /**
     * Acts only while nothing is loaded; if rows are shown, the views are left as they are. When
     * offline, the button calls retryListener. When online, it navigates back instead.
     */
    final void showEmptyState(EquipmentUiHelper.OnRetryListener retryListener) {
        // Show empty state depending on network conditions
        if (equipmentList == null || equipmentList.isEmpty()) {
            if (!NetworkUtils.isNetworkAvailable()) {
                EquipmentUiHelper.showNoNetworkState(emptyView, retryListener);
            } else {
                EquipmentUiHelper.showErrorState(emptyView,
                        BaseApplication.getAppContext().getString(R.string.eq_back_to_live_map_btn),
                        new EquipmentUiHelper.OnErrorRetryListener() {
                            @Override
                            public void onErrorRetry() {
                                AppNavigator.getInstance().navigateBack();
                            }
                        });
            }
            emptyView.setVisibility(View.VISIBLE);
            loadMoreView.setVisibility(View.GONE);
        }
    }

    /**
     * Footer error for a failed later page. The button calls retryListener, and the image and text
     * depend on whether the network is available when the error is shown.
     */
    final void showErrorState(EquipmentUiHelper.OnRetryListener retryListener) {
        loadMoreView.setActionButtonStyled(R.string.eq_try_again_btn, R.color.eq_accent_dark_color,
                R.drawable.edit_text_rectangular_green_border_bg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (retryListener != null) {
                            retryListener.onRetry();
                        }
                    }
                });
        if (!NetworkUtils.isNetworkAvailable()) {
            loadMoreView.setErrorImage(R.drawable.load_more_network_error_ic);
            loadMoreView.showErrorText(BaseApplication.getAppContext().getString(R.string.eq_no_network_msg));
        } else {
            loadMoreView.setErrorImage(R.drawable.load_more_server_error_ic);
            loadMoreView.showErrorText(BaseApplication.getAppContext().getString(R.string.eq_server_error_title));
        }
        emptyView.setVisibility(View.GONE);
        loadMoreView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // pendingOffset is -1 when no fetch has failed; otherwise it holds the failed offset set
        // by EquipmentListHandler. It is not cleared here, only by the next successful response.
        if (isConnected && pendingOffset != -1) {
            // Offset 0 reloads the whole list, later offsets show the load-more view
            if (pendingOffset == 0) {
                fetchEquipmentList(pendingOffset);
            } else {
                showLoadingAndFetch(pendingOffset);
            }
        }
    }

    @Override
    public void onClass(Class adminStatus) {
        // Shows the feature-disabled error when equipment views are turned off, and does nothing
        // otherwise.
        if (!EquipmentUiHelper.areEquipmentViewsEnabled()) {
            EquipmentUiHelper.showFeatureDisabledError(null);
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.et_live_title);
    }

    @Override
    public String getCategoryName() {
        return "Equipment";
    }
}
