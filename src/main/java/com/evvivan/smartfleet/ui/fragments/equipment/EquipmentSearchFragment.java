/*
 * Runs the equipment search screen: a home view with a search box, quick actions and recent
 * searches, and a result view with a clustered Google map above a bottom-sheet list. A suggestion
 * pick builds one location item locally, while a quick action waits for a GPS fix when location is
 * available and then fetches pages whose SearchResultHandler fills the shared equipment and
 * grouped item fields. getItemsForTab picks which list to show and sets the title and count that
 * setResultsAdapter and showResultsOnMap render. The searchActive, searchClosed and pending fields
 * coordinate location, permission, connectivity and dialog callbacks, and resetSearch clears them
 * all.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import androidx.activity.result.contract.ActivityResultContracts;
import com.daasuu.bl.ArrowDirection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import android.Manifest;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchEquipmentListCommTask;
import com.evvivan.smartfleet.dbobjects.equipments.AssetEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.equipment.EquipmentUiHelper.SortType;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.ExpandableListViewFullyExpanded;
import com.evvivan.smartfleet.ui.widget.MyMap;
import com.evvivan.smartfleet.ui.widget.TextInputAutoCompleteTextViewWithDelay;
import com.evvivan.smartfleet.utility.AssociationStatus;
import com.evvivan.smartfleet.utility.ConnectionStatus;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.daasuu.bl.BubbleLayout;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;
import app.gps.ReverseGeocoder;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Equipment Search and List view fragment with map.
 */
public class EquipmentSearchFragment extends FleetBaseFragment
    implements OnMapReadyCallback, GpsListener, View.OnClickListener,
    ClusterManager.OnClusterClickListener,
    EquipmentMarkerRenderer.EquipmentMarkerListener,
    ClusterManager.OnClusterItemClickListener,
    ClusterManager.OnClusterInfoWindowClickListener,
    ClusterManager.OnClusterItemInfoWindowClickListener,
    GoogleMap.InfoWindowAdapter,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnMapClickListener,
    GoogleMap.OnInfoWindowCloseListener,
    ConnectivityReceiver.ConnectivityListener, TabLayout.OnTabSelectedListener {

  /**
   * Log tag, also returned by getScreenName.
   */
  private static final String THIS_SCREEN = "EquipmentSearchFragment";

  /**
   * Both launchers are registered in the constructor because registerForActivityResult must run
   * before the fragment is created; the first serves search flows, the second the distance-sort
   * flow.
   */
  private final ActivityResultLauncher<String> locationPermissionLauncher;
  private final ActivityResultLauncher<String> backgroundPermissionLauncher;


  private MyMap mapView;

  private View actionView;

  private View mapContainer;

  private GoogleMap googleMap;

  /**
   * Created in onMapReady and set to null in onDestroyView; showResultsOnMap does no map work
   * while it is null.
   */
  private ClusterManager clusterManager;

  private View bottomSheet;

  private BottomSheetBehavior bottomSheetBehavior;

  private EquipmentSearchExpandableAdapter resultsAdapter;

  private PopupWindow sortPopup;

  private PopupWindow mapInfoPopup;

  private EquipmentMarkerRenderer clusterRenderer;

  /**
   * Marker whose info window was last built; its icon goes back to the normal descriptor when
   * another marker opens or the selection clears.
   */
  private Marker openInfoWindow;

  private View mapInfoButton;

  private FloatingActionButton reboundFab;

  private FloatingActionButton directionsFab;

  private TextView resultTitle;

  private TextView sortActionText;

  private TextView allItemsLabel;

  private TextView itemCount;

  private TextInputAutoCompleteTextViewWithDelay searchText;

  private EquipmentSearchQueryAutoCompleteAdapter suggestionAdapter;

  /**
   * Location behind the open info window; the directions button reads it, and the selectedTitle
   * observer sets it to null when the title becomes empty.
   */
  private EquipmentLocation selectedItem;

  /**
   * Set while a suggestion pick waits to be shown; onLocation and onResume check it to choose
   * between the single-item view and quick-action results.
   */
  private EtEquipment searchedEquipment;

  /**
   * Cluster item whose coordinates matched selectedTitle in the last map refresh, or null;
   * onEquipmentMarkerRendered zooms to it.
   */
  private EquipmentClusterItem selectedClusterItem;

  private EmptyDataLayout emptyDataLayout;

  private NestedScrollView listScrollView;

  private ExpandableListViewFullyExpanded expandableList;
  private View recentSearchesLabel;
  private RecyclerView recentSearchesList;
  private RecentSearchAdapter recentSearchesAdapter;
  /**
   * Search strings loaded from the APP_EQUIPMENT_RECENT_SEARCHES JSON preference, newest first.
   */
  private ArrayList recentSearches;
  private ProgressBar progressBar;
  private View searchBox;
  private RecyclerView quickActionsList;
  // Location the distances of the current results were calculated from.
  private Location sortLocation;
  // Last location received from GPS.
  Location currentLocation;
  /**
   * Static, so every instance of this fragment shares it; it guards clearing and refilling the map
   * and recomputing distances.
   */
  private static final Object resultsLock = new Object();
  /**
   * True from initializeNewSearch until resetSearch, meaning the result view rather than the home
   * view is open; onViewCreated, onResume and onConnectivityChanged use it.
   */
  private boolean searchActiveFlag = false;
  /**
   * Group and child of the last opened list row, -1 when none; a non-negative group makes
   * onViewCreated expand the sheet and restore savedScrollY.
   */
  private final int[] expandedPosition = { -1, -1 };
  private final Handler mainHandler = new Handler();
  private int savedScrollY;
  /**
   * Counts how many points already sat on each exact LatLng, for offsetOverlappingPoint; cleared
   * on every map refresh.
   */
  private HashMap locationCounts;
  /**
   * Holds the coordinate string of the selected location; the observer set in onCreateView enables
   * directions and restores the marker icon from it.
   */
  private final MutableLiveData selectedTitle = new MutableLiveData(null); // keeps title of selected marker
  private TabLayout nearMeTabs;
  /**
   * Rebuilt on each map refresh; adjustMapBounds animates the camera to it.
   */
  private LatLngBounds.Builder boundsBuilder;
  private Marker myLocationMarker;
  /**
   * Order matters: positions 0, 1 and 2 are the tab types passed to searchByTab and
   * fetchEquipment, and getItemsForTab puts entries 1 and 2 in the title.
   */
  private final List quickActionLabels = Arrays.asList(BaseApplication.getAppContext().getString(R.string.et_search_action_eq_near_me), BaseApplication.getAppContext().getString(R.string.et_search_action_eq_with_trailer), BaseApplication.getAppContext().getString(R.string.et_search_action_eq_dropped));
  ArrayList trailerEquipment; // Current Trailer equipment as returned by server
  ArrayList droppedEquipment; // Current Dropped equipment as returned by server
  List allItems; // All grouped locations to be displayed
  /**
   * Maps each displayed location item to the equipment that shares it; built by
   * SearchResultHandler and searchByEquipment and handed to the list adapter.
   */
  HashMap itemGroups;
  List trailerItems; // Grouped trailer locations to be displayed
  List droppedItems; // Grouped dropped locations to be displayed
  int totalCount; // Total results returned by server
  /**
   * -1 means no quick action is waiting.
   */
  private int pendingSearchType = -1; // Quick action search waiting for a location (near me, with trailer, dropped)
  private String resultTitleText;
  /**
   * Set by resetSearch and cleared when a search shows results; fetchEquipment and
   * SearchResultHandler stop while it is true.
   */
  boolean searchClosed;
  /**
   * Offset and tab of the last failed page, or -1; onConnectivityChanged refetches them when the
   * network returns.
   */
  int pendingPage = -1;
  int pendingType = -1;
  /**
   * While true, new quick-action or suggestion searches reschedule themselves every 2 seconds
   * instead of starting.
   */
  boolean searchActive; // to keep track of search progress.
  /**
   * Latest page request; SearchResultHandler reads its list and total from here rather than from
   * the message.
   */
  FetchEquipmentListCommTask fetchTask;
  /**
   * Quick action whose results are shown: 0, 1 or 2, or -1 for a suggestion pick or no search.
   */
  int currentTabType = -1;
  /**
   * Set by getItemsForTab and used for the list adapter and the plural item-count text.
   */
  private int resultCount;
  /**
   * Near-me sub-tab: 0 shows dropped items, 1 trailer items.
   */
  private int tabIndex = 0;
  /**
   * Set when distance sort needed phone GPS switched on; the permission flag below plays the same
   * part for a missing permission, and either makes onResume retry location and the next fix apply
   * distance sort.
   */
  private boolean phoneGpsRequestedForSorting;
  boolean gpsPermissionRequestedForSorting;
  /**
   * True once the user moved the map or zoomed into a cluster; automatic refreshes then leave the
   * camera alone and the rebound button shows.
   */
  private boolean mapBoundsPending;

  /**
   * Permission results are routed through static helpers that take the fragment explicitly.
   */
  public EquipmentSearchFragment() {
    locationPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), granted -> handleLocationPermission(this, granted));
    backgroundPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), granted -> handleBackgroundPermission(this, granted));
  }

  // Updates map with markers for all results.
  // Does not modify collapsible list.
  final void showResultsOnMap(final List results) {
    bottomSheet.setVisibility(View.VISIBLE);
    FileLogger.debug(THIS_SCREEN, "Refresh called...");
    if (isRemoving()) {
      return;
    }
    // Map and cluster work is posted through AppNavigator's runOnUiThread, so callers need not be
    // on the UI thread.
    AppNavigator.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (results != null && !results.isEmpty()) {
          FileLogger.error(THIS_SCREEN, "Filtered data : " + results.size());
        } else {
          FileLogger.error(THIS_SCREEN, "Filtered data : 0");
        }
        // The lock keeps a refresh from interleaving with recalculateDistances over the same
        // items.
        synchronized (resultsLock) {
          if (googleMap == null || clusterManager == null) {
            FileLogger.error(THIS_SCREEN, "Toggle Mode is Map but map is not yet initialised.");
            return;
          }
          // Clearing and clustering first removes the old markers even when the new list is empty.
          clusterManager.clearItems();
          clusterManager.cluster();
          // Overlap counts restart so offsets are assigned from zero for this list.
          locationCounts.clear();
          boundsBuilder = new LatLngBounds.Builder();
          selectedClusterItem = null;
          // A null or empty list leaves only the user's location marker, if any, in the bounds.
          if (results != null && !results.isEmpty()) {
            itemCount.setText(BaseApplication.getAppContext().getResources()
                .getQuantityString(R.plurals.et_cat_sub_item_text, resultCount,
                    resultCount));
            for (EquipmentLocation eq : (List<EquipmentLocation>) results) {
              // Adding stops once the fragment is paused or leaving, so the map can hold only part
              // of the list.
              if (!isResumed() || isRemoving()) {
                break;
              }
              // Items without valid coordinates stay in the list but get no marker and do not
              // widen the bounds.
              if (eq.hasValidCoordinates()) {
                offsetOverlappingPoint(eq);
                EquipmentClusterItem clusterItem = new EquipmentClusterItem(eq);
                clusterManager.addItem(clusterItem);
                boundsBuilder.include(clusterItem.getPosition());
                // A marker whose coordinate string equals selectedTitle becomes the selection
                // again after the refresh.
                if (eq.toCoordinateString() != null && eq.toCoordinateString()
                    .equals(selectedTitle.getValue())) {
                  selectedClusterItem = clusterItem;
                }
              }
            }
            // With a selection the bounds shrink to that marker; without one the stale title is
            // cleared, which disables directions.
            if (selectedClusterItem != null) {
              boundsBuilder = new LatLngBounds.Builder();
              boundsBuilder.include(selectedClusterItem.getPosition());
            } else {
              selectedTitle.setValue(null);
            }
            clusterManager.cluster();
          }

          // The user's location marker is re-created each refresh from currentLocation, using a
          // bitmap drawn from a layout, and is included in the bounds.
          if (myLocationMarker != null) {
            myLocationMarker.remove();
          }
          if (currentLocation != null) {
            LatLng currentLoc = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            myLocationMarker = googleMap.addMarker(new MarkerOptions().position(currentLoc).icon(createLocationMarkerIcon()));
            boundsBuilder.include(currentLoc);
          }
          // false: a camera the user has moved is not overridden unless a marker is selected.
          adjustMapBounds(false);
        }
      }
    });
  }

  // Load recent searches for home screen.
  private void loadRecentSearches() {
    // Reads the JSON string array written by saveRecentSearch; the list and its label are hidden
    // when nothing is stored or the list is empty.
    final String eqRecentSearchStr = AppPreferences.getInstance()
        .getString("APP_EQUIPMENT_RECENT_SEARCHES", null);
    if (eqRecentSearchStr != null) {
      final Gson eqGson = new Gson();
      recentSearches = eqGson.fromJson(eqRecentSearchStr,
          new TypeToken<ArrayList<String>>() {
          }.getType());
      recentSearchesAdapter.setItems(recentSearches);
      if (!recentSearches.isEmpty()) {
        recentSearchesList.setVisibility(View.VISIBLE);
        recentSearchesLabel.setVisibility(View.VISIBLE);
      } else {
        recentSearchesList.setVisibility(View.GONE);
        recentSearchesLabel.setVisibility(View.GONE);
      }
    } else {
      recentSearchesList.setVisibility(View.GONE);
      recentSearchesLabel.setVisibility(View.GONE);
    }
  }

  /**
   * Rebuilds the list for the given items: visibility first, then a new adapter with the stored
   * sort order, read directly with EVENT_TIME as default and without the permission check
   * loadSortOrder applies.
   */
  final void setResultsAdapter(final boolean showCountText, List itemsForTab) {
    updateResultsView(showCountText, itemsForTab);
    final AppPreferences prefs = AppPreferences.getInstance();
    final SortType sortOrder = SortType.fromOrdinal(
        prefs.getInt("EQ_SORT_BY_SEARCH",
            SortType.EVENT_TIME.ordinal()));
    resultsAdapter = new EquipmentSearchExpandableAdapter(itemsForTab, itemGroups, resultCount, sortOrder, showCountText);
    expandableList.setAdapter(resultsAdapter);
    // Expand all parents
    for (int i = 0; i < itemsForTab.size(); i++) {
      expandableList.expandGroup(i);
    }
    // Keeping the sort order visible for more than one element, but not for zero/one.
    if (itemsForTab.size() > 1) {
      sortActionText.setVisibility(View.VISIBLE);
    } else {
      sortActionText.setVisibility(View.GONE);
    }
  }

  // Shows the result list or the empty state.
  private void updateResultsView(final boolean showCountText, List itemsForTab) {
    // Null and empty lists both take the empty-state branch, whose action button resets the
    // search.
    if (itemsForTab != null && !itemsForTab.isEmpty()) {
      resultTitle.setVisibility(View.VISIBLE);
      resultTitle.setText(resultTitleText);
      listScrollView.setVisibility(View.VISIBLE);
      allItemsLabel.setVisibility(View.VISIBLE);
      if (showCountText) {
        itemCount.setVisibility(View.VISIBLE);
      } else {
        itemCount.setVisibility(View.GONE);
      }
      emptyDataLayout.setVisibility(View.GONE);
      // Peek height is set to the dp100 dimension whenever results appear; dragging the sheet
      // later switches it to eq_bottom_sheet_peek_height.
      bottomSheetBehavior.setPeekHeight(
          (int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp100));

      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    } else {
      emptyDataLayout.setVisibility(View.VISIBLE);
      emptyDataLayout.setActionButtonDefault(R.string.eq_no_search_action_button, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          resetSearch();
        }
      });
      emptyDataLayout.restoreEmptyState(true);
      resultTitle.setVisibility(View.VISIBLE);
      resultTitle.setText(resultTitleText);
      listScrollView.setVisibility(View.GONE);
      allItemsLabel.setVisibility(View.GONE);
      itemCount.setVisibility(View.GONE);
      sortActionText.setVisibility(View.GONE);
    }
  }

  // Error occurred while fetching equipment.
  final void checkNetworkForResults(final List itemsForTab, final EquipmentUiHelper.OnRetryListener listener) {
    if (itemsForTab != null && !itemsForTab.isEmpty()) {
      // There is some data from a previous successful search
      // So do not display error full screen
      if (!NetworkUtils.isOnline()) {
        AppNavigator.getInstance().showBanner(R.string.eq_live_no_network_banner_msg, AppNavigator.LIVE_BANNER);
      } else {
        AppNavigator.getInstance().showBanner(R.string.eq_live_server_err_banner_msg, AppNavigator.LIVE_BANNER);
      }
      emptyDataLayout.setVisibility(View.GONE);
      listScrollView.setVisibility(View.VISIBLE);
      sortActionText.setVisibility(View.VISIBLE);
    } else {
      // The retry listener is passed only to the no-network state; the server error state gets
      // none.
      if (!NetworkUtils.isOnline()) {
        EquipmentUiHelper.showNoNetworkState(emptyDataLayout, listener);
      } else {
        EquipmentUiHelper.showServerErrorState(emptyDataLayout);
      }
      emptyDataLayout.setVisibility(View.VISIBLE);
      listScrollView.setVisibility(View.GONE);
      sortActionText.setVisibility(View.GONE);
    }
  }

  // Triggered when search to be shown with map view.
  private void initializeNewSearch() {
    // searchActiveFlag marks the result view as open; searchActive marks work in progress until
    // results or an error arrive.
    searchActiveFlag = true;
    mapBoundsPending = false;
    searchActive = true;
    actionView.setVisibility(View.GONE);
    mapContainer.setVisibility(View.VISIBLE);
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    // loadSortOrder falls back to EVENT_TIME when distance sort lacks permission or GPS, and the
    // popup, if already built, is synced to it.
    final SortType sortOrder = loadSortOrder();
    sortActionText.setText(sortOrder.getText());
    if (sortPopup != null) {
      EquipmentUiHelper.updateSortSelection(sortPopup, sortOrder);
    }
    // startLocationUpdates runs here for its effect of registering for GPS fixes; its result is
    // only logged.
    FileLogger.debug(THIS_SCREEN, "initializeNewSearch isGpsCalled " + startLocationUpdates());
    // Lists are created once and kept across searches; resetSearch clears them instead of
    // replacing them, so SearchResultHandler can keep adding to them.
    if (trailerEquipment == null) {
      trailerEquipment = new ArrayList();
    }
    if (droppedEquipment == null) {
      droppedEquipment = new ArrayList();
    }
    if (allItems == null) {
      allItems = new ArrayList();
    }

    if (trailerItems == null) {
      trailerItems = new ArrayList();
    }


    if (droppedItems == null) {
      droppedItems = new ArrayList();
    }
    if (itemGroups == null) {
      itemGroups = new HashMap();
    }
  }

  // Fetches a page of equipment for the selected quick action.
  // Called for near me, dropped and trailer filter.
  final void fetchEquipment(final int tab, final int offset) {
    // A closed search ends the paging chain, including calls from SearchResultHandler for later
    // pages.
    if (searchClosed) {
      return;
    }
    emptyDataLayout.setVisibility(View.VISIBLE);
    listScrollView.setVisibility(View.GONE);
    // Offline: the retry button repeats this same tab and offset, and searchActive is cleared so
    // other searches are not held back.
    if (!NetworkUtils.isOnline()) {
      EquipmentUiHelper.showNoNetworkState(emptyDataLayout, new EquipmentUiHelper.OnRetryListener() {
        @Override
        public void onRetry() {
          searchActive = true;
          fetchEquipment(tab, offset);
        }
      });
      searchActive = false;
      return;
    }
    final FetchEquipmentListCommTask.EquipmentListQuery query = new FetchEquipmentListCommTask.EquipmentListQuery();
    // Pages hold 50 items, filtered to ASSOCIATED equipment.
    query.setOffset(offset).setLimit(50).setQuickFilter(AssociationStatus.ASSOCIATED);
    // Tab 1 asks for With custody and tab 2 for Dropped; tab 0 or any other value sets no custody
    // filter, and its empty message follows the near-me sub-tab.
    if (tab == 1) {
      emptyDataLayout.showLoading(R.string.eq_live_trackers_progress_msg);
      emptyDataLayout.setEmptyDataMsg(R.string.et_search_list_no_trailer_msg);
      query.setCustodyStatus(ConnectionStatus.With);
    } else if (tab == 2) {
      emptyDataLayout.showLoading(R.string.eq_search_dropped_loc_progress_msg);
      emptyDataLayout.setEmptyDataMsg(R.string.et_search_list_no_eq_msg);
      query.setCustodyStatus(ConnectionStatus.Dropped);
    } else {
      if (tabIndex == 0) {
        emptyDataLayout.setEmptyDataMsg(R.string.et_search_list_no_eq_msg);
      } else {
        emptyDataLayout.setEmptyDataMsg(R.string.et_search_list_no_trailer_msg);
      }
      emptyDataLayout.showLoading(R.string.eq_search_nearby_progress);
    }
    // Location filter is used for near me, and for every search of non admin users.
    if (currentLocation != null
        && (tab == 0
        || (!(UserManager.getUserRole() == UserType.ADMIN
        || UserManager.getUserRole() == UserType.WEB_ADMIN)))) {
      // Example: an admin on tab 1 gets no location filter, while a driver on tab 1 gets radius 5
      // around the last fix; with no fix nobody gets one.
      query.setLat(currentLocation.getLatitude());
      query.setLon(currentLocation.getLongitude());
      query.setRadius(5);
    }

    // The handler captures tab and offset so it can request the next page or retry this one.
    query.setSort("lastContactedTime").setOrder("ASC");
    fetchTask = new FetchEquipmentListCommTask(query, new SearchResultHandler(this, tab, offset));
    CommunicationService.getInstance().enqueue(fetchTask);
  }


  // Shows the single equipment picked from the search suggestions on map and list.
  private void showCollapsedResults() {
    // Map and list both use type -1, which returns allItems and sets resultCount to 1, matching
    // the single item searchByEquipment added.
    searchClosed = false;
    searchActive = false;
    showResultsOnMap(getItemsForTab(-1));
    setResultsAdapter(false, getItemsForTab(-1));
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    // searched equipment has been shown
    searchedEquipment = null;
  }

  // Starts the pending quick action search from the first page.
  private void retryNearbySearch() {
    searchClosed = false;
    searchActive = true;
    // pendingSearchType is cleared after starting, so later fixes do not restart the search.
    fetchEquipment(pendingSearchType, 0);
    pendingSearchType = -1;
  }

  // Calculate distance from sort location for all elements present
  // at time of calling. Excludes those added in future.
  private void recalculateDistances() {
    // sortLocation is a copy of the fix, so later changes to currentLocation leave the reference
    // point alone; once it is set, onLocation stops recalculating.
    synchronized (resultsLock) {
      if (currentLocation != null && allItems != null) {
        sortLocation = new Location(currentLocation);
        for (EquipmentLocation eq : (List<EquipmentLocation>) allItems) {
          if (eq.hasValidCoordinates()) {
            eq.setDistance(Utils.getDistance(sortLocation.getLatitude(), sortLocation.getLongitude(), eq.getLatitude(), eq.getLongitude()));
          }
        }
      }
    }
  }

  // Called when info icon in map action is clicked. Shows the map info popup.
  private void showMapInfoPopup() {
    // The popup is built once and reused.
    if (mapInfoPopup == null) {
      mapInfoPopup = EquipmentUiHelper.createMapInfoPopup(getActivity());
    }
    mapInfoPopup.showAsDropDown(mapInfoButton, 0, 0, Gravity.RIGHT);
    UiUtils.dimBehind(mapInfoPopup);
  }

  /**
   * Moves a repeated term to the front, or inserts a new one at the front and drops the last
   * beyond five. Example: five stored plus a new term grows to six, then the sixth is removed; a
   * term already at index 3 moves to index 0 and the size stays the same.
   */
  private void saveRecentSearch(final String eqSearch) {
    final String eqRecentSearchStr = AppPreferences.getInstance()
        .getString("APP_EQUIPMENT_RECENT_SEARCHES", null);
    final Gson eqGson = new Gson();
    if (eqRecentSearchStr == null) {
      recentSearches = new ArrayList();
    } else {
      recentSearches = eqGson.fromJson(eqRecentSearchStr,
          new TypeToken<ArrayList<String>>() {
          }.getType());
    }
    // Gson returns null for a stored JSON null, so an empty list is used then.
    if (recentSearches == null) {
      recentSearches = new ArrayList();
    }
    // i ends at the first equal entry, or at the size when none matches.
    int i = 0;
    for (String prevEqSearch : (ArrayList<String>) recentSearches) {
      if (prevEqSearch != null && prevEqSearch.equals(eqSearch)) {
        break;
      }
      i++;
    }
    if (i < recentSearches.size()) {
      final String existingSearch = (String) recentSearches.remove(i);
      recentSearches.add(0, existingSearch);
    } else {
      recentSearches.add(0, eqSearch);
      if (recentSearches.size() > 5) {
        recentSearches.remove(recentSearches.size() - 1);
      }
    }
    final String recentSearchesJson = eqGson.toJson(recentSearches);
    AppPreferences.getInstance()
        .putString("APP_EQUIPMENT_RECENT_SEARCHES",
            recentSearchesJson);
    // A size of 1 means the list was empty before, when the list and label were hidden, so they
    // are shown now.
    if (recentSearches.size() == 1) {
      recentSearchesList.setVisibility(View.VISIBLE);
      recentSearchesLabel.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onInfoWindowClose(final Marker marker) {

  }

  @Override
  public void onEquipmentMarkerRendered(EquipmentClusterItem item, final Marker mapMarker) {
    // Zoom to the selected marker once it is rendered
    if (selectedTitle.getValue() != null) {
      // Only the marker of the item matched in showResultsOnMap opens its info window; 200 pixels
      // of padding around single-point bounds centres the camera on it.
      if (selectedClusterItem != null && selectedClusterItem.equals(item) && mapMarker != null) {
        mapMarker.showInfoWindow();
        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(item.getPosition());
        LatLngBounds bounds = builder.build();
        // Bounds animation can throw when the map has no size yet; the error is only logged.
        try {
          googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
        } catch (Exception e) {
          FileLogger.debug(THIS_SCREEN, "Exception is :" + e.getMessage());
        }
      }
    }
  }

  /**
   * Used only when getInfoWindow returns null; returning null here too leaves the map's default
   * window.
   */
  @Override
  public View getInfoContents(Marker mapMarker) {
    return null;
  }

  /**
   * Builds the custom view used as the info window of a marker.
   */
  @Override
  public View getInfoWindow(Marker mapMarker) {
    // Null for markers that are not single cluster items, leaving them to the map's default
    // handling.
    if (getActivity() == null || clusterRenderer == null) {
      return null;
    }
    if (clusterRenderer.getClusterItem(mapMarker) == null) {
      return null;
    }
    // The previously opened marker gets its normal icon back before this marker becomes the
    // selection.
    if (openInfoWindow != null && selectedItem != null) {
      openInfoWindow.setIcon(clusterRenderer.getEquipmentDescriptor(selectedItem));
    }
    openInfoWindow = mapMarker;
    selectedItem = ((EquipmentClusterItem) clusterRenderer.getClusterItem(mapMarker)).getEquipmentLocation();
    // Publishing the coordinate string enables the directions button through the observer set in
    // onCreateView.
    selectedTitle.setValue(selectedItem.toCoordinateString());
    BubbleLayout layout = (BubbleLayout) LayoutInflater.from(getActivity())
        .inflate(R.layout.eq_live_maps_info_window, null);
    layout.setArrowDirection(ArrowDirection.BOTTOM_CENTER);

    final TextView deviceNameView = (TextView) layout
        .findViewById(R.id.eq_map_info_trailer_name);

    final TextView addressView = (TextView) layout
        .findViewById(R.id.eq_map_info_address);

    final TextView dateTimeView = (TextView) layout
        .findViewById(R.id.eq_map_info_date_time);

    // When isStale() is true the item is cast to AssetEquipment and labelled with its asset name,
    // or -- when empty; otherwise the dropped-location label and icon are used.
    if (selectedItem.isStale()) {
      openInfoWindow.setIcon(clusterRenderer.getSelectedEquipmentDescriptor(selectedItem));
      AssetEquipment assetEquipment = (AssetEquipment) selectedItem;
      if (Utils.isNullOrEmpty(assetEquipment.getAssetName())) {
        deviceNameView.setText("--");
      } else {
        deviceNameView.setText(assetEquipment.getAssetName());
      }
      deviceNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_asset_trailer_ic, 0, 0, 0);
    } else {
      openInfoWindow.setIcon(clusterRenderer.getSelectedEquipmentDescriptor(selectedItem));
      deviceNameView.setText(R.string.equipment_map_info_dropped_loc);
      deviceNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_dropped_loc_ic, 0, 0, 0);
    }

    // A missing contact time shows --.
    final Long lastContacted = selectedItem.getLastContactedTimeMillis();
    if (lastContacted != null) {
      dateTimeView.setVisibility(View.VISIBLE);
      dateTimeView.setText(Utils.formatDateTime(lastContacted, true, " "));
    } else {
      dateTimeView.setText("--");
    }
    String address = selectedItem.getAddress();
    if (!Utils.isNullOrEmpty(address)) {
      addressView.setText(address);
    } else {
      addressView.setText("--");
      // Without an address the window first shows --; the reverse-geocoding result is saved on the
      // item so later windows skip the lookup, and the window is reopened because the map draws it
      // as a snapshot, so changing the TextView alone would not update it.
      if (selectedItem.hasValidCoordinates()) {
        final EquipmentLocation item = selectedItem;
        ReverseGeocoder.getInstance().reverseGeocode(item.getLatitude(),
            item.getLongitude(), new ReverseGeocoder.AddressCallback() {
              @Override
              public void onAddressResolved(final GpsAddress result) {
                AppNavigator.getInstance().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // The result is dropped once the fragment is detached or no longer resumed.
                    if (result != null && getActivity() != null && isResumed()) {
                      final String resolvedAddress = result.getFormattedAddress();
                      item.setAddress(resolvedAddress);
                      addressView.setText(resolvedAddress);
                      // Reopen the shown info window so that it shows the address.
                      if (openInfoWindow != null && openInfoWindow.isInfoWindowShown()) {
                        FileLogger.debug(THIS_SCREEN, "Reopening the info window.");
                        openInfoWindow.hideInfoWindow();
                        openInfoWindow.showInfoWindow();
                      }
                    }
                  }
                });
              }
            });
      } else {
        addressView.setText("--");
      }
    }
    return layout;
  }

  @Override
  public void onMapReady(final GoogleMap googleMap) {

    // Setup runs only for the first map; later callbacks are ignored until onDestroyView sets
    // googleMap to null.
    if (this.googleMap == null) {
      this.googleMap = googleMap;
      if (getActivity() == null) {
        return;
      }
      this.googleMap.getUiSettings().setCompassEnabled(false);
      this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
      this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
      this.googleMap.getUiSettings().setZoomControlsEnabled(false);
      this.googleMap.getUiSettings().setMapToolbarEnabled(false);
      this.googleMap.clear();
      // Markers were just cleared, so overlap counts restart too.
      locationCounts.clear();
      clusterManager = new ClusterManager(getActivity(), this.googleMap);
      DisplayMetrics displayMetrics = new DisplayMetrics();

      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      int screenWidth = displayMetrics.widthPixels;
      int screenHeight = displayMetrics.heightPixels;

      // The view-based algorithm uses the screen size in pixels to decide which region to cluster.
      clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm(screenWidth, screenHeight));

      clusterRenderer = new EquipmentMarkerRenderer(getContext(), this.googleMap, clusterManager, this);
      clusterManager.setRenderer(clusterRenderer);
      clusterManager.setOnClusterClickListener(this);
      clusterManager.setOnClusterItemClickListener(this);
      clusterManager.setOnClusterInfoWindowClickListener(this);
      clusterManager.setOnClusterItemInfoWindowClickListener(this);
      // The cluster manager's MarkerManager dispatches info windows, clicks and camera idle
      // events; its marker collection uses this fragment as info window adapter, and camera idle
      // re-clusters after a zoom.
      clusterManager.getMarkerCollection().setInfoWindowAdapter(this);
      this.googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
      this.googleMap.setOnMarkerClickListener(clusterManager);
      this.googleMap.setOnInfoWindowClickListener(clusterManager);
      this.googleMap.setOnCameraIdleListener(clusterManager);
      this.googleMap.setOnCameraMoveStartedListener(this);
      this.googleMap.setOnCameraMoveListener(this);
      this.googleMap.setOnInfoWindowCloseListener(this);
      this.googleMap.setOnMapClickListener(this);
      if (AppPreferences.getInstance()
          .getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      } else {
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      }
      // A missing style resource or parse failure is logged and the map keeps its default style.
      try {
        // Customise the styling of the base map using a JSON object
        final boolean success = this.googleMap.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(BaseApplication.getAppContext(), Utils.getMapStyleResource()));
        if (!success) {
          FileLogger.error(THIS_SCREEN, "Style parsing failed.");
        }
      } catch (Resources.NotFoundException e) {
        FileLogger.error(THIS_SCREEN, "Can't find style.", e);
      }
    }
  }

  @Override
  public boolean onClusterClick(Cluster cluster) {
    // Zooming into a cluster clears the selection and counts as a user move, so refreshes leave
    // the camera until the rebound button is used; returning true stops the default cluster click
    // handling.
    selectedTitle.setValue(null);
    mapBoundsPending = true;
    reboundFab.show();
    LatLngBounds.Builder builder = LatLngBounds.builder();
    for (EquipmentClusterItem item : (Collection<EquipmentClusterItem>) cluster.getItems()) {
      // Extend the LatLngBounds to include the location of the item
      builder.include(item.getPosition());
    }
    LatLngBounds bounds = builder.build();
    try {
      // Animate camera to the bounds
      googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
    } catch (Exception e) {
      FileLogger.debug(THIS_SCREEN, "Exception is :" + e.getMessage());
    }
    return true;
  }

  @Override
  public String getScreenName() {
    return THIS_SCREEN;
  }

  @Override
  public void onCameraMove() {

  }

  // Camera moved by a user gesture.
  @Override
  public void onCameraMoveStarted(int reason) {
    // Only gestures count, so animations from adjustMapBounds never show the rebound button, and
    // it appears only when there are results or a fix to return to.
    if (reason == REASON_GESTURE) {
      if ((allItems != null && !allItems.isEmpty()) || currentLocation != null) {
        mapBoundsPending = true;
        reboundFab.show();
      }
    }
  }

  public void A1() {

  }

  @Override
  public boolean onClusterItemClick(ClusterItem clusterItem) {
    // The result of clearSelectedClusterItem, false, keeps the map's default marker click
    // handling, which opens the info window.
    return clearSelectedClusterItem((EquipmentClusterItem) clusterItem);
  }

  public boolean clearSelectedClusterItem(EquipmentClusterItem clusterItem) {
    // Forgets the selected cluster item so a refresh does not zoom back to it; the argument is not
    // read.
    selectedClusterItem = null;
    return false;
  }

  @Override
  public void onClusterItemInfoWindowClick(ClusterItem clusterItem) {
    scrollToClusterItem((EquipmentClusterItem) clusterItem);
  }

  public void scrollToClusterItem(EquipmentClusterItem clusterItem) {
    // Expands the sheet, finds the item's group in the adapter and scrolls to that group's
    // measured offset.
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    int index = resultsAdapter.indexOfGroup(clusterItem.getEquipment());
    FileLogger.debug(THIS_SCREEN, "onClusterItemInfoWindowClick index " + index);
    int scrollPos = getScrollOffsetForGroup(index);
    FileLogger.debug(THIS_SCREEN, "onClusterItemInfoWindowClick scrollPos " + scrollPos);
    listScrollView.smoothScrollTo(0, scrollPos);
  }

  @Override
  public void onClusterRendered(Cluster cluster, Marker marker) {
    // When a cluster marker still shows an info window and the selected location is inside that
    // cluster, the selection is cleared and the window hidden, since the item no longer has its
    // own marker.
    if (selectedTitle.getValue() != null) {
      if (marker != null && marker.isInfoWindowShown()) {
        for (EquipmentClusterItem item : (Collection<EquipmentClusterItem>) cluster.getItems()) {
          if (item.getEquipment().toCoordinateString().equals(selectedTitle.getValue())) {
            selectedTitle.setValue(null);
            marker.hideInfoWindow();
            return;
          }
        }
      }
    }
  }

  @Override
  public void onClusterInfoWindowClick(Cluster cluster) {
    FileLogger.debug(THIS_SCREEN, "onClusterInfoWindowClick");
  }

  @Override
  public void onCameraChanged() {

  }

  @Override
  public void onMapClick(LatLng latLng) {
    selectedTitle.setValue(null);
  }

  // Returns the scroll offset of the given group in the list.
  public int getScrollOffsetForGroup(int groupIndex) {
    // Measures groups off screen at the list's width with unlimited height, summing every group
    // and child before groupIndex, then adds one divider per preceding group. Example: groupIndex
    // 2 adds groups 0 and 1 with all their children plus two dividers; a negative index measures
    // every group and adds group count minus one dividers.
    int parentWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
        expandableList.getWidth(), View.MeasureSpec.EXACTLY);
    int parentHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
        0, View.MeasureSpec.UNSPECIFIED);

    int totalHeight = 0;
    for (int i = 0; i < resultsAdapter.getGroupCount(); i++) {
      if (i == groupIndex) {
        break;
      }
      // Fresh views are made without recycling because they are only measured, never attached.
      View groupView = resultsAdapter.getGroupView(i, true, null, expandableList);
      groupView.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
      totalHeight += groupView.getMeasuredHeight();

      // Measure child views
      for (int j = 0; j < resultsAdapter.getChildrenCount(i); j++) {
        View childView = resultsAdapter.getChildView(i, j, false, null, expandableList);
        childView.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
        totalHeight += childView.getMeasuredHeight();
      }
    }
    totalHeight += expandableList.getDividerHeight() * (groupIndex >= 0 ? groupIndex : resultsAdapter.getGroupCount() - 1);
    return totalHeight;
  }

  @Override
  public void onClick(View view) {
    // Back resets the whole search.
    if (view.getId() == R.id.eq_search_back_btn) {
      resetSearch();
    } else if (view.getId() == R.id.eq_search_close_btn) {
      // Clear the entered text before closing
      if (!TextUtils.isEmpty(searchText.getText()) && !searchText.getText().toString().trim().isEmpty()) {
        searchText.setAdapter(null);
        searchText.setText("");

      }
      progressBar.setVisibility(View.GONE);
      AppNavigator.getInstance().hideKeyboard();
      searchText.clearFocus();
    } else if (view.getId() == R.id.eq_search_map_rebound) {
      // Rebound drops the selection and the user-move state, then forces the camera back to the
      // last collected bounds.
      selectedTitle.setValue(null);
      selectedClusterItem = null;
      mapBoundsPending = false;
      if (openInfoWindow != null && openInfoWindow.isInfoWindowShown()) {
        openInfoWindow.hideInfoWindow();
      }
      adjustMapBounds(true);
    } else if (view.getId() == R.id.eq_search_map_info) {
      showMapInfoPopup();
    } else if (view.getId() == R.id.eq_search_sort_action) {
      // The sort popup is built once; its listener runs on every later selection.
      if (sortPopup == null) {
        final SortType sortOrder = loadSortOrder();
        sortPopup = EquipmentUiHelper.createSortPopup(getActivity(), sortOrder,
            new EquipmentUiHelper.OnSortSelectedListener() {
              @Override
              public void onSortSelected(SortType selectedSortOrder) {
                // Distance sort without sortLocation: with no fix and GPS off, location updates
                // start and a flag lets onResume and the next fix finish the change; otherwise a
                // missing coarse permission is requested, and with it the order is saved only if
                // it differs.
                if (selectedSortOrder == SortType.DISTANCE && (sortLocation == null)) { // Sort By Distance is true
                  if (currentLocation == null && !Utils.isGpsEnabled()) {   // No location yet and GPS is off
                    phoneGpsRequestedForSorting = true;
                    startLocationUpdates();
                  } else {
                    if (!(PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {  // Check If Permission Location is GRANTED or NOT-GRANTED
                      gpsPermissionRequestedForSorting = true;
                      EquipmentUiHelper.checkLocationPermission(backgroundPermissionLauncher);
                    } else {
                      final SortType existingSortOrder = SortType.fromOrdinal(
                          AppPreferences.getInstance().getInt("EQ_SORT_BY_SEARCH",
                              SortType.EVENT_TIME.ordinal()));
                      if (existingSortOrder != selectedSortOrder) {
                        applySortOrder(selectedSortOrder);
                      }
                    }
                  }
                } else {
                  final SortType existingSortOrder = SortType.fromOrdinal(
                      AppPreferences.getInstance().getInt("EQ_SORT_BY_SEARCH",
                          SortType.EVENT_TIME.ordinal()));
                  if (existingSortOrder != selectedSortOrder) {
                    applySortOrder(selectedSortOrder);
                  }
                }
              }
            });
      }
      // The popup is shifted left by the dp10 dimension.
      final int horizontalOffsetPx = (int) getResources().getDimension(R.dimen.dp10);
      sortPopup.showAsDropDown(sortActionText, -horizontalOffsetPx, 0);
    } else if (view.getId() == R.id.eq_search_map_directions) {
      // Directions use valid coordinates, else the address; with neither nothing starts. The
      // button is enabled only while selectedTitle holds a value, which getInfoWindow sets
      // together with selectedItem.
      if (selectedItem.hasValidCoordinates()) {
        BaseApplication.getAppContext()
            .startActivity(Utils.getNavigationIntentForLocation(selectedItem.getLatitude(),
                selectedItem.getLongitude()));
      } else if (!Utils.isNullOrEmpty(selectedItem.getAddress())) {
        BaseApplication.getAppContext().startActivity(Utils.getNavigationIntentForAddress(selectedItem.getAddress()));
      }
    }
  }

  // Save and apply sort order.
  // Called from Sort popup
  private void applySortOrder(SortType selectedSortOrder) {
    // The stored order is what later adapters built in setResultsAdapter use; the current adapter,
    // if any, is given the new order.
    sortActionText.setText(selectedSortOrder.getText());
    final AppPreferences prefs = AppPreferences.getInstance();
    prefs.putInt("EQ_SORT_BY_SEARCH", selectedSortOrder.ordinal());
    if (resultsAdapter != null) {
      resultsAdapter.setSortOrder(selectedSortOrder);
    }
  }

  /**
   * Walks the TabLayout's view tree: its first child holds one view per tab, and each TextView
   * among a tab's children gets the semi-bold font.
   */
  private void applyTabTypeface() {
    // Access the TabLayout structure
    ViewGroup tabStrip = (ViewGroup) nearMeTabs.getChildAt(0);
    int tabCount = tabStrip.getChildCount();

    Typeface customFont = FontLoader.getFont(FontFace.DM_SANS_SEMI_BOLD.getName());

    for (int i = 0; i < tabCount; i++) {
      ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(i);
      int childCount = tabView.getChildCount();
      for (int j = 0; j < childCount; j++) {
        View child = tabView.getChildAt(j);
        if (child instanceof TextView) {
          ((TextView) child).setTypeface(customFont);
        }
      }
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before onMapReady or showResultsOnMap clear it, and kept across view re-creation.
    locationCounts = new HashMap();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_equipment_search,
        container, false);
    actionView = rootView.findViewById(R.id.eq_search_action_view);
    searchBox = rootView.findViewById(R.id.eq_search_box_view);
    quickActionsList = (RecyclerView) rootView.findViewById(R.id.eq_search_quick_actions_recycler_view);
    recentSearchesLabel = rootView.findViewById(R.id.eq_search_recent_searches_label);
    recentSearchesList = (RecyclerView) rootView.findViewById(R.id.eq_search_recent_searches_recycler_view);
    mapContainer = rootView.findViewById(R.id.eq_search_map_container);
    mapView = (MyMap) rootView.findViewById(R.id.eq_search_mapview);
    nearMeTabs = rootView.findViewById(R.id.eq_near_me_tab_layout);
    applyTabTypeface();
    nearMeTabs.setVisibility(View.GONE);
    nearMeTabs.addOnTabSelectedListener(this);
    mapInfoButton = rootView.findViewById(R.id.eq_search_map_info);
    reboundFab = (FloatingActionButton) rootView.findViewById(R.id.eq_search_map_rebound);
    directionsFab = (FloatingActionButton) rootView.findViewById(R.id.eq_search_map_directions);
    // MapView needs its lifecycle calls forwarded: onCreate here, the others in the matching
    // fragment callbacks.
    mapView.onCreate(savedInstanceState);
    Utils.positionMapLogo(mapView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0);
    // The map arrives later in onMapReady, so earlier code must check googleMap.
    mapView.getMapAsync(this);

    bottomSheet = rootView.findViewById(R.id.bottom_sheet);
    emptyDataLayout = (EmptyDataLayout) rootView.findViewById(R.id.eq_search_no_data_view);
    emptyDataLayout.setup(R.drawable.et_empty_search_ic, null);

    resultTitle = (TextView) rootView.findViewById(R.id.eq_search_result_title);
    resultTitle.setVisibility(View.INVISIBLE);

    allItemsLabel = rootView.findViewById(R.id.eq_search_all_items_label);
    allItemsLabel.setVisibility(View.GONE);

    sortActionText = (TextView) rootView.findViewById(R.id.eq_search_sort_action);
    final SortType selectedSortOrder = loadSortOrder();
    sortActionText.setText(selectedSortOrder.getText());
    sortActionText.setVisibility(View.GONE);

    itemCount = (TextView) rootView.findViewById(R.id.eq_search_item_count);
    itemCount.setVisibility(View.GONE);

    listScrollView = (NestedScrollView) rootView.findViewById(R.id.eq_search_expandable_list_scroll_view);
    expandableList = (ExpandableListViewFullyExpanded) rootView.findViewById(R.id.eq_search_expandable_list);

    // Initialize the Search EditText
    progressBar = rootView.findViewById(R.id.eq_search_progress_bar);
    searchText = rootView.findViewById(R.id.eq_search_text);
    searchText.setTypeface(FontLoader.getFont(FontFace.DM_SANS.getName()));
    // Register the AutoCompleteTextView with the fragment's lifecycle
    getLifecycle().addObserver(searchText);
    searchText.setProgressBar(progressBar);
    searchText.setEmptyDataMessage(getString(R.string.et_search_no_data));
    searchText.setSearch(true);
    //handle map items and directions fab state
    selectedTitle.observe(getViewLifecycleOwner(), new Observer() {
      // A null or empty value disables directions and returns the last opened marker to its normal
      // icon; any other value enables directions.
      public void onSearchTextChanged(String searchText) {
        if (Utils.isNullOrEmpty(searchText)) {
          directionsFab.setEnabled(false);
          if (openInfoWindow != null && (clusterRenderer != null && selectedItem != null)) {
            openInfoWindow.setIcon(clusterRenderer.getEquipmentDescriptor(selectedItem));
          }
          selectedItem = null;
        } else {
          directionsFab.setEnabled(true);
        }
      }

      @Override
      public void onChanged(Object o) {
        onSearchTextChanged((String) o);
      }
    });

    rootView.findViewById(R.id.eq_search_back_btn).setOnClickListener(this);
    rootView.findViewById(R.id.eq_search_close_btn).setOnClickListener(this);
    reboundFab.setOnClickListener(this);
    mapInfoButton.setOnClickListener(this);
    sortActionText.setOnClickListener(this);
    directionsFab.setOnClickListener(this);
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    FileLogger.debug(THIS_SCREEN, "onDestoy Called.");
    // Stops GPS callbacks and queued delayed searches, then empties the grouped result lists.
    GpsRequestHelper.getInstance().removeListener(this);
    mainHandler.removeCallbacksAndMessages(null);
    if (allItems != null) {
      allItems.clear();
    }
    if (trailerItems != null) {
      trailerItems.clear();
    }
    if (droppedItems != null) {
      droppedItems.clear();
    }
    System.gc();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Popups are dismissed and the MapView destroyed; googleMap and clusterManager are set to null
    // so a re-created view gets a fresh onMapReady setup.
    mainHandler.removeCallbacksAndMessages(null);
    if (mapInfoPopup != null) {
      mapInfoPopup.dismiss();
    }
    if (sortPopup != null) {
      sortPopup.dismiss();
    }
    if (mapView != null) {
      mapView.onDestroy();
    }
    if (googleMap != null) {
      googleMap.setOnCameraMoveStartedListener(null);
      googleMap.setOnCameraMoveListener(null);
      googleMap = null;
    }
    clusterManager = null;
    mainHandler.removeCallbacksAndMessages(null);
    nearMeTabs.removeOnTabSelectedListener(this);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mapView != null) {
      mapView.onLowMemory();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Connectivity callbacks are received only while resumed.
    ConnectivityReceiver.getInstance().removeListener(this);
    if (mapView != null) {
      mapView.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    ConnectivityReceiver.getInstance().addListener(this);
    if (mapView != null) {
      mapView.onResume();
    }

    // Only an open result view acts here. After a sort-related trip to settings, location restarts
    // when GPS and permission are now available, or the popup falls back to EVENT_TIME; otherwise
    // a missing fix is requested and the map is redrawn when no suggestion, quick action or
    // request is pending.
    if (searchActiveFlag) {
      if (phoneGpsRequestedForSorting || (gpsPermissionRequestedForSorting)) {
        if (Utils.isGpsEnabled() && (PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {
          startLocationUpdates();
        } else {
          EquipmentUiHelper.updateSortSelection(sortPopup, SortType.EVENT_TIME); // SETTING DEFAULT SORT
        }
      } else {
        if (currentLocation == null
            && PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            && Utils.isGpsEnabled()) {
          startLocationUpdates();
        }
        if (searchedEquipment == null && pendingSearchType == -1 && !searchActive) {
          showResultsOnMap(getItemsForTab(currentTabType));
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView != null) {
      // Exceptions from the MapView's state saving are ignored so saving the fragment still
      // completes.
      try {
        mapView.onSaveInstanceState(outState);
      } catch (Exception ignore) {
        // ignore
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (mapView != null) {
      mapView.onStart();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mapView != null) {
      mapView.onStop();
    }
  }

  @Override

  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Picking a suggestion clears and blurs the box, cancels any queued suggestion query, records
    // the name as a recent search and shows that one equipment.
    searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object selectedItem = parent.getItemAtPosition(position);
        AppNavigator.getInstance().hideKeyboard();
        searchText.setAdapter(null);
        searchText.setText("");
        searchText.clearFocus();
        searchText.cancelPendingSearch();
        if (selectedItem instanceof EtEquipment) {
          final EtEquipment equipment = (EtEquipment) selectedItem;
          pendingSearchType = -1;
          saveRecentSearch(equipment.getName());
          searchByEquipment(equipment);
        }
      }
    });
    suggestionAdapter = new EquipmentSearchQueryAutoCompleteAdapter(this, searchText);
    // The suggestion adapter is attached only while the box has focus.
    searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          searchText.setAdapter(suggestionAdapter);
          searchBox.setSelected(true);
          searchText.setDrawableTintColor(ContextCompat.getColor(
              BaseApplication.getAppContext(), R.color.eq_edit_text_selected_color));
        } else {
          searchText.setAdapter(null);
          searchBox.setSelected(false);
          searchText.setDrawableTintColor(ContextCompat.getColor(
              BaseApplication.getAppContext(), R.color.white));
        }
      }
    });
    FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
    // Flex direction 0 and justify content 0 are the Flexbox row and flex-start values.
    layoutManager.setFlexDirection(0);
    layoutManager.setJustifyContent(0);
    quickActionsList.setLayoutManager(layoutManager);
    final SearchActionAdapter searchActionAdapter = new SearchActionAdapter(quickActionLabels);
    quickActionsList.setAdapter(searchActionAdapter);
    // The clicked position is the tab type, 0, 1 or 2 in quickActionLabels order.
    searchActionAdapter.setItemClickListener(new SearchActionAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(int position) {
        AppNavigator.getInstance().hideKeyboard();
        searchText.setAdapter(null);
        searchText.setText("");
        searchText.clearFocus();
        searchText.cancelPendingSearch();
        searchByTab(position);
      }
    });


    recentSearchesList.setLayoutManager(new LinearLayoutManager(getContext()));
    recentSearchesAdapter = new RecentSearchAdapter();
    recentSearchesList.setAdapter(recentSearchesAdapter);
    recentSearchesAdapter.setListener(new RecentSearchAdapter.RecentSearchListener() {
      @Override
      public void onItemSelected(int position) {
        // A recent search fills the box with focus and the adapter attached so suggestions load;
        // it does not search directly.
        searchText.setAdapter(suggestionAdapter);
        searchText.setText((CharSequence) recentSearches.get(position));
        searchText.requestFocus();
        searchText.setSelection(searchText.getText().length());
      }

      @Override
      public void onItemRemoved(int position) {
        removeRecentSearch(position);
      }
    });
    loadRecentSearches();


    // Groups always stay expanded.
    expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the click so no group can collapse.
        return true;
      }
    });

    expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Position and scroll are saved before navigating so onViewCreated can restore them on
        // return.
        expandedPosition[0] = groupPosition;
        expandedPosition[1] = childPosition;
        savedScrollY = listScrollView.getScrollY();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_EQUIPMENT",
            resultsAdapter.getChild(groupPosition, childPosition));
        final EquipmentDetailFragment fragment = new EquipmentDetailFragment();
        fragment.setArguments(bundle);
        AppNavigator.getInstance().navigateTo(fragment);
        return true;
      }
    });
    // BottomSheet Helps to show list of results.
    bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
    // The sheet cannot be hidden, only dragged between its states.
    bottomSheetBehavior.setHideable(false);
    bottomSheetBehavior.setDraggable(true);
    bottomSheetBehavior.addBottomSheetCallback(
        new BottomSheetBehavior.BottomSheetCallback() {
          @Override
          public void onSlide(final View view, final float v) {

          }

          @Override
          public void onStateChanged(final View view, final int newState) {
            FileLogger.debug(THIS_SCREEN, "bottomsheet onStateChanged " + newState);
            // Dragging switches the peek height from the results value to
            // eq_bottom_sheet_peek_height.
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
              bottomSheetBehavior.setPeekHeight((int) getResources().getDimension(R.dimen.eq_bottom_sheet_peek_height));
            }
          }
        });
    // Restores the former state when navigated back.
    directionsFab.setEnabled(!Utils.isNullOrEmpty((String) selectedTitle.getValue()));
    if (searchActiveFlag) { // returning to an active search
      actionView.setVisibility(View.GONE);
      mapContainer.setVisibility(View.VISIBLE);
      // The map redraw is posted one second later while the list is rebuilt at once;
      // showResultsOnMap does nothing until onMapReady has run.
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (currentTabType >= 0) {
            showResultsOnMap(getItemsForTab(currentTabType));
          } else {
            showResultsOnMap(getItemsForTab(-1));
          }
        }
      }, 1000);

      resultTitle.setText(resultTitleText);
      if (currentTabType >= 0) {
        if (currentTabType == 0) {
          nearMeTabs.setVisibility(View.VISIBLE);
          // Reselects the saved near-me sub-tab.
          TabLayout.Tab firstTab = nearMeTabs.getTabAt(tabIndex);
          Objects.requireNonNull(firstTab).select();
        } else {
          nearMeTabs.setVisibility(View.GONE);
        }
        setResultsAdapter(true, getItemsForTab(currentTabType));
      } else {
        setResultsAdapter(false, getItemsForTab(-1));
      }
      // expandedPosition is set only when a row was opened, so sheet and scroll are restored just
      // on return from the detail screen.
      if (expandedPosition[0] >= 0) {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        listScrollView.setScrollY(savedScrollY);
      }
    } else {
      actionView.setVisibility(View.VISIBLE);
      mapContainer.setVisibility(View.GONE);
    }

  }


  // Returns the items for the given quick action and sets the result title and count.
  final List getItemsForTab(int type) {
    // Type 0 follows the sub-tab: tabIndex 0 gives dropped items, 1 trailer items. resultCount
    // comes from the raw equipment list, not the grouped one, so three trailers on one spot count
    // 3 but show one row.
    if (type == 0) {
      if (tabIndex == 0) {
        resultCount = droppedEquipment.size();
        if (resultCount > 0) {
          resultTitleText = String.format(BaseApplication.getAppContext().getString(R.string.et_search_result_title),
              BaseApplication.getAppContext().getString(R.string.et_search_result_dropped_off));
        } else {
          // With zero results the eq_no_search_options format replaces the results title.
          resultTitleText = String.format(BaseApplication.getAppContext().getString(R.string.eq_no_search_options),
              BaseApplication.getAppContext().getString(R.string.et_search_result_dropped_off));
        }
        return droppedItems;
      } else {
        resultCount = trailerEquipment.size();
        if (resultCount > 0) {
          resultTitleText = String.format(BaseApplication.getAppContext().getString(R.string.et_search_result_title),
              BaseApplication.getAppContext().getString(R.string.et_search_result_with_trailer));
        } else {
          resultTitleText = String.format(BaseApplication.getAppContext().getString(R.string.eq_no_search_options),
              BaseApplication.getAppContext().getString(R.string.et_search_result_with_trailer));
        }
        return trailerItems;
      }
    }
    if (type == 1) {
      resultCount = trailerEquipment.size();
      if (resultCount > 0) {
        resultTitleText = String.format(BaseApplication.getAppContext().getString(R.string.et_search_result_title), quickActionLabels.get(1));
      } else {
        resultTitleText = String.format(BaseApplication.getAppContext().getString(R.string.eq_no_search_options), quickActionLabels.get(1));
      }
      return trailerItems;
    } else if (type == 2) {
      resultCount = droppedEquipment.size();
      if (resultCount > 0) {
        resultTitleText = String.format(BaseApplication.getAppContext().getString(R.string.et_search_result_title), quickActionLabels.get(2));
      } else {
        resultTitleText = String.format(BaseApplication.getAppContext().getString(R.string.eq_no_search_options), quickActionLabels.get(2));
      }
      return droppedItems;
    } else {
      // Any other type, including -1, means the suggestion result: allItems with a count of 1.
      resultCount = 1;
      return allItems;
    }
  }

  // Reset to initial state of view.
  final void resetSearch() {
    // GPS and queued retries stop first so no late callback starts a search while state is
    // cleared.
    GpsRequestHelper.getInstance().removeListener(this);
    mainHandler.removeCallbacksAndMessages(null);
    searchActiveFlag = false;
    if (googleMap != null) {
      googleMap.clear();
      locationCounts.clear();
    }
    if (trailerEquipment != null) {
      trailerEquipment.clear();
    }
    if (droppedEquipment != null) {
      droppedEquipment.clear();
    }
    if (allItems != null) {
      allItems.clear();
    }
    if (trailerItems != null) {
      trailerItems.clear();
    }
    if (droppedItems != null) {
      droppedItems.clear();
    }
    if (itemGroups != null) {
      itemGroups.clear();
    }

    // Back to the home view with every result widget hidden.
    actionView.setVisibility(View.VISIBLE);
    mapContainer.setVisibility(View.GONE);
    listScrollView.setVisibility(View.GONE);
    sortActionText.setVisibility(View.GONE);
    itemCount.setVisibility(View.GONE);
    nearMeTabs.setVisibility(View.GONE);
    resultTitle.setVisibility(View.INVISIBLE);
    allItemsLabel.setVisibility(View.GONE);
    pendingSearchType = -1;
    pendingPage = -1;
    pendingType = -1;
    currentTabType = -1;

    // The tab listener is removed before selecting tab 0 so the reset does not run onTabSelected;
    // searchByTab adds it again for near me.
    nearMeTabs.removeOnTabSelectedListener(this);
    tabIndex = 0;
    TabLayout.Tab firstTab = nearMeTabs.getTabAt(0);
    Objects.requireNonNull(firstTab).select();
    searchedEquipment = null;
    // searchClosed makes any page response still arriving, and fetchEquipment, stop.
    searchClosed = true;
    searchActive = false;
    // Clearing location means the next search waits for a fresh fix.
    currentLocation = null;
    sortLocation = null;
    gpsPermissionRequestedForSorting = false;
    phoneGpsRequestedForSorting = false;
    loadRecentSearches();
    if (!Utils.isNullOrEmpty(searchText.getText().toString())) {
      searchText.setAdapter(null);
      searchText.setText("");
    }
  }

  private void removeRecentSearch(int position) {
    // Writes the current recentSearches list back to preferences and hides the section when the
    // list is empty.
    final Gson eqGson = new Gson();
    final String recentSearchesJson = eqGson.toJson(recentSearches);
    AppPreferences.getInstance().putString("APP_EQUIPMENT_RECENT_SEARCHES", recentSearchesJson);
    if (recentSearches.isEmpty()) {
      recentSearchesList.setVisibility(View.GONE);
      recentSearchesLabel.setVisibility(View.GONE);
    }
  }

  // Called when user selects a suggestion from search drop down menu.
  // This shows only that match which user selected.
  private void searchByEquipment(final EtEquipment activeEquipment) {
    // While another request runs, this retries every 2 seconds behind a finding-location spinner
    // until searchActive clears.
    if (searchActive) {
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          searchByEquipment(activeEquipment);
        }
      }, 2000);
      emptyDataLayout.setVisibility(View.VISIBLE);
      emptyDataLayout.showLoading(R.string.eq_live_finding_loc_msg);
      return;
    }
    initializeNewSearch();
    resultTitleText = String.format(getString(R.string.et_search_result_title), activeEquipment.getName());
    searchedEquipment = activeEquipment;
    pendingSearchType = -1;
    EquipmentLocation trailer;
    // Equipment in With custody becomes an AssetEquipment item, anything else a plain
    // EquipmentLocation, grouped with only itself.
    if (activeEquipment.getCustodyStatus() == ConnectionStatus.With) {
      trailer = new AssetEquipment();
      ((AssetEquipment) trailer).updateFrom(activeEquipment);
    } else {
      trailer = new EquipmentLocation();
      trailer.populateFrom(activeEquipment);
    }
    allItems.add(trailer);
    itemGroups.put(trailer, Collections.singletonList(activeEquipment));
    totalCount = 1;
    // When checkLocationPermission returns false or GPS is off the result shows now; otherwise
    // onLocation shows it once a fix arrives, through searchedEquipment.
    if (!EquipmentUiHelper.checkLocationPermission(locationPermissionLauncher) || !Utils.isGpsEnabled()) {
      showCollapsedResults();
    }
  }


  // Starts a quick action search once no other search is running.
  private void searchByTab(final int type) {
    // currentTabType and tab visibility are set before the busy check, so a retried call finds
    // them already set.
    currentTabType = type;
    if (type == 0) {
      nearMeTabs.setVisibility(View.VISIBLE);
      nearMeTabs.addOnTabSelectedListener(this);
    } else {
      nearMeTabs.setVisibility(View.GONE);
    }
    if (searchActive) {
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          searchByTab(type);
        }
      }, 2000);
      emptyDataLayout.setVisibility(View.VISIBLE);
      emptyDataLayout.showLoading(R.string.eq_live_finding_loc_msg);
      return;
    }
    initializeNewSearch();
    pendingSearchType = type;
    searchedEquipment = null;
    // Without permission or GPS, non-driver with-trailer and dropped searches fetch at once, while
    // near me and every driver search show an error chosen by whether GPS is off; with both
    // available, onLocation starts the fetch.
    if (!EquipmentUiHelper.checkLocationPermission(locationPermissionLauncher) || !Utils.isGpsEnabled()) {
      if (type != 0 && UserManager.getUserRole() != UserType.DRIVER) {
        retryNearbySearch();
      } else {
        searchClosed = false;
        searchActive = false;
        emptyDataLayout.setErrorImage(R.drawable.nodata_ic_err);
        emptyDataLayout.setActionButtonDefault(R.string.eq_no_search_action_button, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            resetSearch();
          }
        });
        if (!Utils.isGpsEnabled()) {
          emptyDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.phone_loc_not_found_err_title));
        } else {
          emptyDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.gps_not_found_err_title));
        }
      }
    }


  }

  // Moves the camera to the collected bounds, unless the user moved the map and no marker is selected.
  private void adjustMapBounds(boolean firstUpdate) {
    if (boundsBuilder != null && googleMap != null && isResumed() && !isRemoving()) {
      // firstUpdate true forces the move; false skips it after a user move unless a marker is
      // selected.
      if (!firstUpdate && mapBoundsPending && selectedTitle.getValue() == null) {
        return;
      }
      mapBoundsPending = false;
      try {
        // The rebound button hides unless a selection exists among more than one item.
        if (selectedTitle.getValue() == null || clusterManager.getAlgorithm().getItems().size() <= 1) {
          reboundFab.hide();
        }
        // build() throws when nothing was included, as with an empty result and no fix; that and
        // layout errors are only logged.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200));
      } catch (Exception e) {
        FileLogger.error(THIS_SCREEN, "Error while adjusting map bounds.");
      }
    }
  }

  // Workaround solution for items on the exact same coordinate
  // Called for all equipment with location shown on map
  // Offsets the point by a multiple of 0.00002 degrees
  // Try to get rid of overlaping points
  private void offsetOverlappingPoint(EquipmentLocation eq) {
    double lat = eq.getLatitude();
    double lng = eq.getLongitude();
    LatLng key = new LatLng(lat, lng);
    // The first item on a spot keeps its coordinates; each later one gets an override. Example:
    // the second has count 1 and tier 1 and moves 2e-05 in latitude; the seventh has count 6, tier
    // 2, and moves 4e-05 in both.
    if (!locationCounts.containsKey(key)) {
      locationCounts.put(key, 0);
    } else {
      int count = (int) locationCounts.get(key);
      count++;
      int tier = (count / 6) + 1;// tier increases on each cycle of 6 points allotment.
      switch (count % 6) { // cycles between 0 to 5
        case 0:
          lat += tier * 2e-05F;
          lng += tier * 2e-05F;
          break;
        case 1:
          lat += tier * 2e-05F;
          break;
        case 2:
          lng += tier * 2e-05F;
          break;
        case 3:
          lat -= tier * 2e-05F;
          lng -= tier * 2e-05F;
          break;
        case 4:
          lat -= tier * 2e-05F;
          break;
        case 5:
          lng -= tier * 2e-05F;
          break;
      }
      eq.setLatitudeOverride(lat);
      eq.setLongitudeOverride(lng);
      locationCounts.put(key, count);
    }

  }

  @Override
  public void onLocation(final Location loc) {
    // Null fixes are ignored and the listener stays registered.
    if (loc == null) {
      return;
    }
    AppNavigator.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (getActivity() == null || isRemoving()) {
          return;
        }
        currentLocation = loc;
        // If consuming this point for calculating current nearby area, trigger search.
        if (pendingSearchType >= 0) {
          retryNearbySearch();
        } else if (searchedEquipment != null) {
          showCollapsedResults();
        } else if (!searchActive && sortLocation == null) { // only consuming location for calculating distance for filtered list.
          recalculateDistances();
          showResultsOnMap(getItemsForTab(currentTabType));
          // Update list if it is sorted by distance.
          FileLogger.debug(THIS_SCREEN, "onGpsPointReceived isPhoneGpsRequestedForSorting " + phoneGpsRequestedForSorting);
          FileLogger.debug(THIS_SCREEN, "onGpsPointReceived isGpsPermissionRequestedForSorting " + gpsPermissionRequestedForSorting);
          // Distance sort is applied and the list view refreshed only when it was waiting for GPS
          // or permission.
          if (phoneGpsRequestedForSorting || gpsPermissionRequestedForSorting) {
            applySortOrder(SortType.DISTANCE);
            phoneGpsRequestedForSorting = false;
            gpsPermissionRequestedForSorting = false;
            updateResultsView(true, getItemsForTab(currentTabType));
          }
        }
      }
    });
    // The listener is removed after the first non-null fix is posted, so each startLocationUpdates
    // call needs one fix.
    GpsRequestHelper.getInstance().removeListener(this);
  }

  @Override
  public void onError(final String error) {
  }


  // Returns true if the location request has been started, else false
  private boolean startLocationUpdates() {
    // Offline with nothing shown: the no-network state offers a retry that tries again, and no
    // listener is added.
    if (!NetworkUtils.isOnline() && (allItems == null || allItems.isEmpty())) {
      EquipmentUiHelper.showNoNetworkState(emptyDataLayout, new EquipmentUiHelper.OnRetryListener() {
        @Override
        public void onRetry() {
          searchActive = true;
          startLocationUpdates();
        }
      });
      searchActive = false;
      return false;
    }
    // The spinner shows only when GPS and permission are both available; the listener is added in
    // both cases.
    if (Utils.isGpsEnabled() && (PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {
      listScrollView.setVisibility(View.GONE);
      emptyDataLayout.setVisibility(View.VISIBLE);
      emptyDataLayout.showLoading(R.string.eq_live_finding_loc_msg);
    }
    GpsRequestHelper.getInstance().addListener(this);
    return true;
  }

  // Switches the near me results between dropped and trailer equipment.
  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    int position = tab.getPosition();
    switch (position) {
      case 0:
        tabIndex = 0;
        emptyDataLayout.setEmptyDataMsg(R.string.et_search_list_no_eq_msg);
        break;
      case 1:
        tabIndex = 1;
        emptyDataLayout.setEmptyDataMsg(R.string.et_search_list_no_trailer_msg);
        break;
    }
    // While a request runs only the sub-tab and empty message change; list and map keep their
    // content.
    if (searchActive) {
      return;
    }
    // Type 0 resolves through tabIndex, so this shows the chosen sub-tab; an empty one expands the
    // sheet to show the empty state.
    List target = getItemsForTab(0);
    if (target == null || target.isEmpty()) {
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
    setResultsAdapter(true, target);
    showResultsOnMap(getItemsForTab(0));
    // Forces the camera to the new bounds even after a user move.
    adjustMapBounds(true);
  }


  @Override
  public void onTabReselected(TabLayout.Tab tab) {
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {
  }


  @Override
  public String getCategoryName() {
    return "Equipment";
  }

  @Override
  protected String getScreenTitle() {
    return BaseApplication.getAppContext().getString(R.string.et_equipment_search);
  }

  @Override
  public void onConnectivityChanged(final boolean isConnected) {
    // retry last failed request.
    if (isConnected && searchActiveFlag) {
      // On reconnect with the result view open, a missing fix is requested again and a failed page
      // is refetched from its stored offset.
      if (PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
          && Utils.isGpsEnabled()) {
        if (currentLocation == null) {
          searchActive = true;
          startLocationUpdates();
        }
      }
      if (pendingPage >= 0) {
        fetchEquipment(pendingType, pendingPage);
      }
    }
  }

  private static void handleLocationPermission(EquipmentSearchFragment fragment, Boolean isGranted) {
    fragment.onLocationPermissionResult(isGranted);
  }

  private static void handleBackgroundPermission(EquipmentSearchFragment fragment, Boolean isGranted) {
    fragment.onBackgroundLocationPermissionResult(isGranted);
  }

  private void onLocationPermissionResult(Boolean isGranted) {
    // Granted starts location; when denied and no rationale would be shown, a dialog offers app
    // settings or resetting a near-me search.
    if (isGranted) {
      startLocationUpdates();
    } else {
      if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        EquipmentUiHelper.showGpsNotFoundDialog(new DenyLocationListener(this), new ResetSearchListener(this));
      }
    }
  }

  private void onBackgroundLocationPermissionResult(Boolean isGranted) {
    // For distance sort: on denial the dialog's buttons set or clear
    // gpsPermissionRequestedForSorting, and the popup reverts to EVENT_TIME.
    if (isGranted) {
      startLocationUpdates();
    } else {
      if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        EquipmentUiHelper.showGpsNotFoundDialog(new EnableGpsSortListener(this), new DeclineGpsSortListener(this));
      }
      EquipmentUiHelper.updateSortSelection(sortPopup, SortType.EVENT_TIME);
    }
  }

  // Get sorting preference only if user has given location permission previously.
  private SortType loadSortOrder() {
    final AppPreferences prefs = AppPreferences.getInstance();
    SortType sort_order = SortType.fromOrdinal(prefs.
        getInt("EQ_SORT_BY_SEARCH",
            SortType.EVENT_TIME.ordinal()));
    // If user has not given location permission previously and
    // earlier sort setting was distance, set it to default order.
    if (sort_order == SortType.DISTANCE && (!(
        (PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) || !Utils.isGpsEnabled())) {
      sort_order = SortType.EVENT_TIME;
    }
    return sort_order;
  }

  public static Bitmap captureViewBitmap(View view) {
    // Measures the view at its natural size, lays it out at the origin and draws it into an
    // ARGB_8888 bitmap; a zero width or height makes createBitmap throw.
    view.measure(
        View.MeasureSpec.UNSPECIFIED,
        View.MeasureSpec.UNSPECIFIED
    );
    Bitmap bitmap = Bitmap.createBitmap(
        view.getMeasuredWidth(),
        view.getMeasuredHeight(),
        Bitmap.Config.ARGB_8888
    );
    Canvas canvas = new Canvas(bitmap);
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    view.draw(canvas);
    return bitmap;
  }

  private BitmapDescriptor createLocationMarkerIcon() {
    // Inflated without a parent, so the root's layout params are not applied before measuring.
    View myLocationMarker = LayoutInflater.from(getContext()).inflate(R.layout.et_my_loc_map_marker, null, false);
    Bitmap bitmap = captureViewBitmap(myLocationMarker);
    return BitmapDescriptorFactory.fromBitmap(bitmap);
  }

}
