/*
 * Shows associated trackers and dropped equipment locations on a clustered Google map and in a
 * sortable bottom-sheet list. Loading begins in onResume: with location access it waits for the
 * first phone GPS fix, then pages trackers and dropped locations 50 at a time through
 * TrackerListHandler and DroppedLocationsHandler into equipmentList, guarded by the static LOCK.
 * Afterwards a socket handler pushes updates into onBleCountReceived and onEquipmentDropped, and
 * refreshMarkers rebuilds the list and markers on the UI thread. The selected item is held as its
 * coordinate string in selectedTitle, whose observer keeps the directions button, marker icon and
 * list highlight in step.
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
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;
import app.gps.ReverseGeocoder;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchDroppedLocationsCommTask;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchTrackerListCommTask;
import com.evvivan.smartfleet.dbobjects.equipments.AssetEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.MyMap;
import com.evvivan.smartfleet.utility.AssociationStatus;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.daasuu.bl.BubbleLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The class represents the equipment live map fragment.
 */
public class EquipmentLiveFragment extends FleetBaseFragment implements View.OnClickListener,
	GpsListener,
	EquipmentLiveSocketHandler.EquipmentSocketListener,
	OnMapReadyCallback,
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
	ConnectivityReceiver.ConnectivityListener {

	/**
	 * Because the lock is static, one monitor is shared by every instance of the fragment. It
	 * guards equipmentList and the refresh task across network handlers, socket callbacks and
	 * UI-thread redraws.
	 */
	static final Object LOCK = new Object();

	// Map elements
	private MyMap mapView;
	private GoogleMap googleMap;
	private ClusterManager clusterManager;
	private EquipmentMarkerRenderer clusterRenderer;
	/**
	 * Holds the coordinate string of the selected item, or null when nothing is selected. The
	 * observer set in onCreateView disables directions and clears the marker and list highlight
	 * whenever the value is blank.
	 */
	private final MutableLiveData selectedTitle = new MutableLiveData(null);
	private Marker openMarker;
	private Marker selectedMarker;
	/**
	 * Collects the positions the camera is fitted to. It is rebuilt on every marker refresh and
	 * narrowed to the selected item when one exists.
	 */
	private LatLngBounds.Builder boundsBuilder;
	/**
	 * Set to true once the user has moved the map by gesture or zoomed into a cluster, so that a
	 * refresh keeps that view instead of refitting.
	 */
	private boolean shouldFitBounds;

	// UI elements
	private FloatingActionButton directionsButton;
	private FloatingActionButton reboundButton;
	private View mapInfoButton;
	private TextView sortActionView;
	private TextView itemCountView;
	private EmptyDataLayout emptyDataLayout;
	private RecyclerView recyclerView;
	private BottomSheetBehavior bottomSheet;
	private EquipmentLiveListAdapter listAdapter;
	private PopupWindow sortPopup;
	private PopupWindow infoPopup;
	private EquipmentClusterItem selectedClusterItem;

	/**
	 * Launched only on the first resume. Its result either starts GPS updates or shows the
	 * settings dialog.
	 */
	private final ActivityResultLauncher <String > locationPermissionLauncher = registerForActivityResult(
		new ActivityResultContracts.RequestPermission(), this::onLocationPermissionResult);

	/**
	 * Launched from the sort popup when distance sort is chosen without location permission.
	 */
	private final ActivityResultLauncher <String > sortPermissionLauncher = registerForActivityResult(
		new ActivityResultContracts.RequestPermission(), this::onSortPermissionResult);

	// Task handlers
	private EquipmentLiveSocketHandler refreshTask;

	/**
	 * Set only on the first completed refresh after onCreate. Together with
	 * lastRefreshCompleteTime it drives the throttle in refreshMarkers.
	 */
	private long lastRefreshTime = 0L;
	private long lastRefreshCompleteTime = 0L;
	/**
	 * Time of the last dropped-locations request. 0 means no request has run yet.
	 * onEquipmentDropped compares against it before resyncing.
	 */
	private long lastDroppedFetchTime;
	/**
	 * Stays true until the first onResume finishes, which is the only time the startup permission
	 * request is made.
	 */
	private boolean isFirstResume;

	/**
	 * Stays null until the first tracker request. onResume and onLocation test it to decide
	 * whether loading has started, and TrackerListHandler reads the page results from it.
	 */
	FetchTrackerListCommTask trackerListCommTask;

	/**
	 * Offset of the tracker page that failed, or -1 when none has failed. onConnectivityChanged
	 * retries from this offset when the network returns.
	 */
	int trackerOffset = -1;
	/**
	 * Offset of the dropped-locations page that failed, or -1 when none has failed. It is used for
	 * the same resume-on-reconnect purpose.
	 */
	int droppedOffset = -1;

	FetchDroppedLocationsCommTask droppedLocationsCommTask;
	private EquipmentLocation selectedEquipment;
	/**
	 * Holds trackers and dropped locations together, in arrival order. The network handlers and
	 * the socket callback hold LOCK while changing it.
	 */
	List equipmentList;
	/**
	 * Maps each shared LatLng to the number of extra items already placed there. It is cleared on
	 * each refresh and read by spreadOverlappingMarker.
	 */
	private HashMap equipmentCountByLocation;
	private Location lastLocation;
	/**
	 * Set once the GPS listener is registered, so repeat requests do nothing. onPause clears it
	 * when it removes the listener.
	 */
	private boolean gpsCallMade;
	/**
	 * True while a tracker or dropped-locations page chain is running. During that time onLocation
	 * only stores new fixes instead of redrawing.
	 */
	boolean apiCallInProgress;
	// Helper fields for phone gps request
	private boolean distanceSortRequested;
	/**
	 * Set when the user goes to settings from the sort permission dialog. The next GPS fix then
	 * applies distance sort.
	 */
	boolean gpsPermissionRequested;

	/**
	 * Copy of the location that distances were last computed from. Once it is set, later GPS fixes
	 * are stored but no longer trigger a redraw.
	 */
	private Location sortLocation;

	/**
	 * Animates the camera to boundsBuilder with 200 px of padding. When fromRefresh is false, the
	 * user has moved the map and nothing is selected, the user's view is left as it is.
	 */
	private void adjustMapBounds(boolean fromRefresh) {
		// Do not adjust bounds if map is not loaded, or fragment is not resumed.
		if (boundsBuilder == null || googleMap == null || !isResumed() || isRemoving()) {
			return;
		}

		if (!fromRefresh && shouldFitBounds && selectedTitle.getValue() == null) {
			return;
		}

		shouldFitBounds = false;
		try {
			// The rebound button stays visible only while an item is selected and more than one
			// item is clustered, so the user can zoom back out.
			if (selectedTitle.getValue() == null || clusterManager.getAlgorithm().getItems().size() <= 1) {
				reboundButton.hide();
			}
			// build throws when no point was included, and newLatLngBounds without a size can fail
			// before the map is laid out. Either failure is logged instead of crashing the
			// refresh.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200));
		}
		catch (Exception e) {
			FileLogger.error("EquipmentLiveFragment", "Error while adjusting map bounds.");
		}
	}

	/**
	 * Renders the phone-location marker layout into a bitmap, because map markers take images
	 * rather than views.
	 */
	private BitmapDescriptor createMarkerIcon() {
		View markerView = LayoutInflater.from(getContext()).inflate(R.layout.et_my_loc_map_marker, null, false);
		return BitmapDescriptorFactory.fromBitmap(viewToBitmap(markerView));
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.et_live_title);
	}

	/**
	 * The preference is stored in seconds, so the default of 60 gives 60000 ms.
	 */
	private long getRefreshIntervalMillis() {
		return AppPreferences.getInstance().getInt("LIVE_MAP_REFRESH_INTERVAL", 60) * 1000L;
	}

	private EquipmentUiHelper.SortType getSavedSortOption() {
		AppPreferences preferences = AppPreferences.getInstance();
		EquipmentUiHelper.SortType defaultSort = EquipmentUiHelper.SortType.EVENT_TIME;
		EquipmentUiHelper.SortType sortType = EquipmentUiHelper.SortType.fromOrdinal(
			preferences.getInt("EQ_SORT_BY_LIVE_MAP", defaultSort.ordinal()));

		// A saved distance sort cannot work without coarse location permission and location
		// services, so event time is returned instead. The stored preference itself is not
		// changed.
		if (sortType == EquipmentUiHelper.SortType.DISTANCE && (!PermissionUtils.hasPermission(
			Manifest.permission.ACCESS_COARSE_LOCATION) || !Utils.isLocationEnabled())) {
			return defaultSort;
		}

		return sortType;
	}

	/**
	 * Shows either the list or the empty state. A false argument also collapses the bottom sheet.
	 * The item count view is hidden in both branches.
	 */
	final void updateListVisibility(boolean isEquipmentPositionChanged) {
		if (equipmentList == null || equipmentList.isEmpty()) {
			emptyDataLayout.setVisibility(View.VISIBLE);
			emptyDataLayout.resetEmptyState();
			recyclerView.setVisibility(View.GONE);
			sortActionView.setVisibility(View.GONE);
			itemCountView.setVisibility(View.GONE);
		}
		else {
			emptyDataLayout.setVisibility(View.GONE);
			sortActionView.setVisibility(View.VISIBLE);
			itemCountView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);

			if (!isEquipmentPositionChanged) {
				// Collapsed state.
				bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		}
	}

	/**
	 * With no data, the error fills the screen, and a retry is offered only for the no-network
	 * case. With data already shown, a banner reports the error and the list stays visible.
	 */
	final void showErrorState(EquipmentUiHelper.OnRetryListener retryListener) {
		if (equipmentList == null || equipmentList.isEmpty()) {
			emptyDataLayout.setVisibility(View.VISIBLE);
			if (!NetworkUtils.isNetworkAvailable()) {
				EquipmentUiHelper.showNoNetworkState(emptyDataLayout, retryListener);
			}
			else {
				EquipmentUiHelper.showServerErrorState(emptyDataLayout);
			}
			recyclerView.setVisibility(View.GONE);
			sortActionView.setVisibility(View.GONE);
		}
		else {
			if (!NetworkUtils.isNetworkAvailable()) {
				AppNavigator.getInstance()
					.showBanner(R.string.eq_live_no_network_banner_msg, AppNavigator.BANNER_STYLE);
			}
			else {
				AppNavigator.getInstance()
					.showBanner(R.string.eq_live_server_err_banner_msg, AppNavigator.BANNER_STYLE);
			}
			emptyDataLayout.setVisibility(View.GONE);
			sortActionView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts one page of dropped locations: 50 per page, most recently contacted first.
	 * DroppedLocationsHandler requests the later pages itself.
	 */
	final void fetchDroppedLocations(int offset, boolean resync) {
		apiCallInProgress = true;
		FileLogger.debug("EquipmentLiveFragment", "makeDroppedLocationsCall offset : " + offset + ", isResync : " + resync);

		// Only one dropped-locations request may be queued at a time. A second call is dropped and
		// clears the in-progress flag it has just set.
		if (CommunicationService.getInstance().hasGetDataOfType(FetchDroppedLocationsCommTask.class)) {
			FileLogger.debug("EquipmentLiveFragment", "makeDroppedLocationsCall task is in queue already " + resync);
			apiCallInProgress = false;
		}
		else {
			// Recorded before queuing, so the two-minute check in onEquipmentDropped measures from
			// the request, not from its reply.
			lastDroppedFetchTime = System.currentTimeMillis();
			int limit = 50;

			FetchDroppedLocationsCommTask.DroppedLocationQuery query
				= new FetchDroppedLocationsCommTask.DroppedLocationQuery().setOffset(offset).setLimit(limit)
				.setQuickFilter(AssociationStatus.ASSOCIATED)
				.setSort("lastContactedTime")
				.setOrder("DESC");
			// The handler reads its results back through droppedLocationsCommTask, so this field
			// must point at the task just queued.
			droppedLocationsCommTask = new FetchDroppedLocationsCommTask(query, new DroppedLocationsHandler(this, offset, resync, limit));
			CommunicationService.getInstance().enqueue(droppedLocationsCommTask);
		}
	}

	/**
	 * A denial with no rationale to show means the user has blocked the request. The dialog then
	 * offers the settings screen instead.
	 */
	private void onLocationPermissionResult(Boolean locationPermission) {
		if (locationPermission) {
			requestLocationUpdates();
		}
		else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			EquipmentUiHelper.showGpsNotFoundDialog(new DismissDialogListener(this), null);
		}
	}

	/**
	 * On grant, distanceSortRequested makes the next GPS fix apply distance sort. On denial, the
	 * popup goes back to event time, and a blocked permission also shows the settings dialog.
	 */
	private void onSortPermissionResult(Boolean locationPermission) {
		if (locationPermission) {
			distanceSortRequested = true;
			requestLocationUpdates();
			return;
		}

		if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			EquipmentUiHelper.showGpsNotFoundDialog(new GrantPermissionListener(this), new DenyPermissionListener(this));
		}
		// Reset the sort selection since permission is denied.
		EquipmentUiHelper.updateSortSelection(sortPopup, EquipmentUiHelper.SortType.EVENT_TIME);
	}

	/**
	 * Registers this fragment for GPS fixes at most once per resume. The first fix then starts the
	 * tracker load in onLocation.
	 */
	private void requestLocationUpdates() {
		FileLogger.debug("EquipmentLiveFragment", "makeLocationUpdateCall isGpsCallMade " + gpsCallMade);
		if (gpsCallMade) {
			return;
		}

		// Without network and with nothing to show, no GPS request is made. gpsCallMade stays
		// false, so the retry button can call this method again.
		if (!NetworkUtils.isNetworkAvailable() && (equipmentList == null || equipmentList.isEmpty())) {
			EquipmentUiHelper.showNoNetworkState(emptyDataLayout, new EquipmentUiHelper.OnRetryListener() {
				@Override
				public void onRetry() {
					FileLogger.debug("EquipmentLiveFragment", "makeLocationUpdateCall network fail");
					emptyDataLayout.showLoading(R.string.eq_live_finding_loc_msg);
					requestLocationUpdates();
				}
			});
			return;
		}

		// The finding-location spinner appears only before both the first fix and any data exist.
		if (lastLocation == null && (equipmentList == null || equipmentList.isEmpty())) {
			emptyDataLayout.setVisibility(View.VISIBLE);
			emptyDataLayout.showLoading(R.string.eq_live_finding_loc_msg);
		}

		GpsRequestHelper.getInstance().addListener(this);
		FileLogger.debug("EquipmentLiveFragment", "makeLocationUpdateCall added gpslistener");
		gpsCallMade = true;
	}

	/**
	 * Measures the view at its natural size, lays it out at that size and draws it into an ARGB
	 * bitmap. Layout must come before draw, or the view has no bounds to draw into.
	 */
	public static Bitmap viewToBitmap(View view) {
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(c);
		return b;
	}

	/**
	 * Starts one page of trackers and shows the loading state. TrackerListHandler pages on from
	 * there and then chains into fetchDroppedLocations(0, false).
	 */
	final void fetchTrackers(int offset) {
		apiCallInProgress = true;
		int limit = 50;

		FetchTrackerListCommTask.TrackerListQuery query
			= new FetchTrackerListCommTask.TrackerListQuery().setOffset(offset).setLimit(limit)
			.setQuickFilter(AssociationStatus.ASSOCIATED)
			.setSort("lastContactedTime")
			.setOrder("DESC");

		emptyDataLayout.setVisibility(View.VISIBLE);
		emptyDataLayout.showLoading(R.string.eq_live_trackers_progress_msg);
		trackerListCommTask = new FetchTrackerListCommTask(query, new TrackerListHandler(this, offset, limit));
		CommunicationService.getInstance().enqueue(trackerListCommTask);
	}

	/**
	 * Rebuilds the list and all markers from equipmentList on the UI thread. true skips the
	 * throttle. With false, a refresh is skipped when the last one finished less than one interval
	 * ago and that finish came at least one interval after the first completed refresh.
	 */
	final void refreshMarkers(boolean shouldAdjust) {
		long refreshInterval = getRefreshIntervalMillis();
		// Condition to allow refresh to be called
		// Immediate refresh, or difference between refresh started and complete is more than the refresh interval.
		if (!shouldAdjust) {
			long refreshStarted = System.currentTimeMillis();
			// Difference between complete time, and current refresh started.
			long diff1 = refreshStarted - lastRefreshCompleteTime;
			// Difference between complete time, and last refresh started time.
			long diff2 = lastRefreshCompleteTime - lastRefreshTime;

			// With the 60 s default: the first completion is at T, the last completion at T+90 s,
			// and a call arrives at T+100 s. diff1 is 10 s and diff2 is 90 s, so the call is
			// skipped. A call at T+30 s with only the first completion has diff2 of 0, so it runs.
			if (diff1 < refreshInterval && diff2 >= refreshInterval) {
				// Disallow.
				FileLogger.error("EquipmentLiveFragment", "Skipping refresh...");
				return;
			}
		}
		FileLogger.debug("EquipmentLiveFragment", "Refresh called...");
		if (isRemoving()) {
			return;
		}

		AppNavigator.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The sort control is shown only when there are at least two items to order.
				if (equipmentList != null && equipmentList.size() > 1) {
					FileLogger.error("EquipmentLiveFragment", "Filtered data : " + equipmentList.size());
					sortActionView.setVisibility(View.VISIBLE);
				}
				else {
					sortActionView.setVisibility(View.GONE);
					FileLogger.error("EquipmentLiveFragment", "Filtered data : 0");
				}

				// Mark refresh as complete, to keep a track of refresh interval
				lastRefreshCompleteTime = System.currentTimeMillis();
				if (lastRefreshTime == 0) {
					// First successful call. So set last refresh as well.
					lastRefreshTime = lastRefreshCompleteTime;
				}

				// The adapter and the cluster manager both read equipmentList, so the list is held
				// under LOCK while socket or network updates may change it.
				synchronized (LOCK) {
					listAdapter.setItems(equipmentList);
					if (googleMap == null || clusterManager == null) {
						FileLogger.error("EquipmentLiveFragment", "Toggle Mode is Map but map is not yet initialised.");
					}
					else {
						// Clearing and re-clustering once removes the old markers from the map
						// before the new items are added.
						clusterManager.clearItems();
						clusterManager.cluster();
						equipmentCountByLocation.clear();
						boundsBuilder = new LatLngBounds.Builder();
						selectedClusterItem = null;

						if (equipmentList != null && !equipmentList.isEmpty()) {
							itemCountView.setText(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.et_cat_sub_item_text,
								equipmentList.size(), equipmentList.size()));

							for (EquipmentLocation equipmentLocation : (List<EquipmentLocation>) equipmentList) {
								// Stops adding markers if the fragment pauses partway through. The
								// next refresh redraws everything.
								if (!isResumed() || isRemoving()) {
									break;
								}

								// Items without valid coordinates stay in the list but get no
								// marker and do not affect the bounds.
								if (equipmentLocation.hasValidCoordinates()) {
									// Runs before the cluster item is created, so any override
									// position is already set on the location.
									spreadOverlappingMarker(equipmentLocation);
									// Create a point out of lat long and set in to clusterItem
									EquipmentClusterItem equipmentClusterItem = new EquipmentClusterItem(equipmentLocation);
									clusterManager.addItem(equipmentClusterItem);
									boundsBuilder.include(equipmentClusterItem.getPosition());

									// Matching by coordinate string finds the selected item again
									// in the freshly built set of cluster items.
									if (equipmentLocation.toCoordinateString() != null && equipmentLocation.toCoordinateString()
										.equals(selectedTitle.getValue())) {
										selectedClusterItem = equipmentClusterItem;
									}
								}
							}

							// If item was already selected, only build the bounds around it.
							if (selectedClusterItem != null) {
								boundsBuilder = new LatLngBounds.Builder();
								boundsBuilder.include(selectedClusterItem.getPosition());
							}
							else {
								// The previously selected coordinates are no longer in the data,
								// so the selection is cleared.
								selectedTitle.setValue(null);
							}
							clusterManager.cluster();
						}

						// The phone-location marker is recreated on every refresh, so the old one
						// is removed first to avoid duplicates.
						if (openMarker != null) {
							openMarker.remove();
						}
						// Show the phone location when no item is selected.
						if (selectedClusterItem == null && lastLocation != null) {
							LatLng markerPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
							openMarker = googleMap.addMarker(
								new MarkerOptions().position(markerPosition).icon(createMarkerIcon()));
							boundsBuilder.include(markerPosition);
						}

						// Passing false lets a map the user has moved, with nothing selected, keep
						// its view.
						adjustMapBounds(false);
					}
				}
			}
		});
	}

	/**
	 * Spreads items that share exact coordinates around the real point so each marker can be
	 * tapped. The first item at a point keeps its place and stores count 0. Each later item gets
	 * count n, ring n / 6 + 1 and slot n % 6, and is offset by ring × 0.00002 degrees. For
	 * example, the 2nd item has count 1, ring 1 and slot 1, so latitude +0.00002; the 7th has
	 * count 6, ring 2 and slot 0, so both coordinates +0.00004.
	 */
	private void spreadOverlappingMarker(EquipmentLocation equipmentLocation) {
		double currLat = equipmentLocation.getLatitude();
		double currLng = equipmentLocation.getLongitude();
		LatLng pos = new LatLng(currLat, currLng);

		// If the position already exists.
		if (equipmentCountByLocation.containsKey(pos)) {
			int count = (int) equipmentCountByLocation.get(pos) + 1;
			int quotient = count / 6 + 1;
			int mod = count % 6;
			// displacement that gets added or subtracted to create the circular spread around the actual position
			float disp = 0.00002f;

			// count here represents the number of equipmentLocation on that position.
			switch (mod) {
				case 1:
					currLat += quotient * disp;
					break;
				case 2:
					currLng += quotient * disp;
					break;
				case 3:
					currLat -= quotient * disp;
					currLng -= quotient * disp;
					break;
				case 4:
					currLat -= quotient * disp;
					break;
				case 5:
					currLng -= quotient * disp;
					break;
				case 0:
				default:
					currLat += quotient * disp;
					currLng += quotient * disp;
					break;
			}

			equipmentLocation.setLatitudeOverride(currLat);
			equipmentLocation.setLongitudeOverride(currLng);

			equipmentCountByLocation.put(pos, count);
		}
		else {
			// Else this is the first occurrence of the lat lng on map
			equipmentCountByLocation.put(pos, 0);
		}
	}

	/**
	 * Saves the choice as its ordinal and re-sorts the adapter if it exists. The label updates
	 * immediately.
	 */
	private void applySortOption(EquipmentUiHelper.SortType sortType) {
		sortActionView.setText(sortType.getText());

		AppPreferences.getInstance().putInt("EQ_SORT_BY_LIVE_MAP", sortType.ordinal());

		if (listAdapter != null) {
			listAdapter.setSortType(sortType);
		}
	}

	/**
	 * Computes each located item's haversine distance from a copy of lastLocation. That copy also
	 * becomes sortLocation, which stops later fixes from redrawing.
	 */
	final void recalculateAllDistances() {
		synchronized (LOCK) {
			if (lastLocation == null || equipmentList == null) {
				return;
			}

			sortLocation = new Location(lastLocation);
			for (EquipmentLocation equipmentLocation : (List<EquipmentLocation>) equipmentList) {
				if (equipmentLocation.hasValidCoordinates()) {
					double distance = Utils.haversineDistance(sortLocation.getLatitude(), sortLocation.getLongitude(), equipmentLocation.getLatitude(),
						equipmentLocation.getLongitude());
					equipmentLocation.setDistance(distance);
				}
			}
		}
	}

	/**
	 * Computes the same distance for a single item, measured from the current lastLocation rather
	 * than from sortLocation.
	 */
	private void recalculateDistance(EquipmentLocation equipmentLocation) {
		synchronized (LOCK) {
			if (lastLocation == null || equipmentLocation == null || !equipmentLocation.hasValidCoordinates()) {
				return;
			}

			double distance = Utils.haversineDistance(lastLocation.getLatitude(), lastLocation.getLongitude(), equipmentLocation.getLatitude(),
				equipmentLocation.getLongitude());
			equipmentLocation.setDistance(distance);
		}
	}

	/**
	 * The legend popup is built on first use and reused after that.
	 */
	private void showInfoPopup() {
		if (infoPopup == null) {
			infoPopup = EquipmentUiHelper.createLegendPopup(getActivity());
		}
		infoPopup.showAsDropDown(mapInfoButton, 0, 0, Gravity.RIGHT);
		UiUtils.dimBackground(infoPopup);
	}

	/**
	 * Lazily creates the socket handler and starts its updates, but only while the fragment is
	 * added and resumed.
	 */
	final void startRefreshTimer() {
		synchronized (LOCK) {
			if (!isAdded() || !isResumed() || isDetached() || isRemoving()) {
				return;
			}
			if (refreshTask == null) {
				refreshTask = new EquipmentLiveSocketHandler(this);
			}
			refreshTask.startLocationUpdates();
		}
	}

	private void stopRefreshTimer() {
		synchronized (LOCK) {
			if (refreshTask != null) {
				refreshTask.stopLocationUpdates();
				// Nulling the handler means the next startRefreshTimer builds a new one.
				refreshTask = null;
			}
		}
	}

	//region Map Implementation
	@Override
	public void onCameraMoveStarted(int reason) {
		// 1: the camera was moved by a user gesture.
		if (reason == REASON_GESTURE) {
			// The rebound button is offered only when there is something to fit the map to.
			if ((equipmentList != null && !equipmentList.isEmpty()) || lastLocation != null) {
				shouldFitBounds = true;
				reboundButton.show();
			}
		}
	}

	@Override
	public void initViews() {

	}

	/**
	 * Configures the map, routes marker, info-window and camera events through the cluster
	 * manager, and draws any data that loaded before the map was ready.
	 */
	@Override
	public void onMapReady(GoogleMap googleMapWrapper) {
		googleMap = googleMapWrapper;

		if (getActivity() == null) {
			return;
		}
		// Map UI settings.
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setRotateGesturesEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.clear();
		// googleMap.clear() removed every marker, so the spread counts are reset to match.
		equipmentCountByLocation.clear();
		clusterManager = new ClusterManager(getActivity(), googleMap);

		// Pass the screen size to the cluster manager.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The view-based algorithm clusters only what lies within the screen area, so it needs the
		// screen size in pixels.
		clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm(displayMetrics.widthPixels, displayMetrics.heightPixels));

		clusterRenderer = new EquipmentMarkerRenderer(getContext(), googleMap, clusterManager, this);
		clusterManager.setRenderer(clusterRenderer);
		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);
		clusterManager.setOnClusterInfoWindowClickListener(this);
		clusterManager.setOnClusterItemInfoWindowClickListener(this);

		clusterManager.getMarkerCollection().setInfoWindowAdapter(this);
		// The map's adapter is the marker manager, which forwards to the cluster marker
		// collection's adapter set just above, so getInfoWindow below is used for cluster item
		// markers.
		googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());

		// Marker clicks, info-window clicks and camera idle go to the cluster manager. It
		// re-clusters on idle and dispatches clicks to the cluster listeners set above.
		googleMap.setOnMarkerClickListener(clusterManager);
		googleMap.setOnInfoWindowClickListener(clusterManager);
		googleMap.setOnCameraIdleListener(clusterManager);
		googleMap.setOnCameraMoveStartedListener(this);
		googleMap.setOnCameraMoveListener(this);
		googleMap.setOnInfoWindowCloseListener(this);
		googleMap.setOnMapClickListener(this);

		// Map type: 4 is hybrid (satellite), 1 is normal.
		if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
		else {
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}

		try {
			boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(BaseApplication.getAppContext(), Utils.getMapThemeResource()));

			if (!success) {
				FileLogger.error("EquipmentLiveFragment", "Style parsing failed.");
			}
		}
		catch (Resources.NotFoundException e) {
			FileLogger.error("EquipmentLiveFragment", "Can't find style.", e);
		}

		// Expanded state.
		bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

		// Add markers to map if list is not empty.
		if (equipmentList != null) {
			// When the view is recreated after data has loaded, the markers are drawn at once and
			// the refresh timer restarts.
			refreshMarkers(true);
			startRefreshTimer();
		}
	}

	@Override
	public void onClusterInfoWindowClick(Cluster cluster) {
		FileLogger.debug("EquipmentLiveFragment", "onClusterInfoWindowClick");
	}

	@Override
	public void onInfoWindowClose(Marker mapMarker) {
		FileLogger.debug("EquipmentLiveFragment", "onInfoWindowClose");
	}

	@Override
	public void onCameraMove() {

	}

	/**
	 * Re-clustering creates new markers, so the selected item's info window is reopened on its new
	 * marker here.
	 */
	@Override
	public void onEquipmentMarkerRendered(EquipmentClusterItem equipmentClusterItem, Marker mapMarker) {

		if (selectedTitle.getValue() != null && selectedClusterItem != null && selectedClusterItem.equals(equipmentClusterItem) && mapMarker != null) {
			// Show info window if not shown.
			mapMarker.showInfoWindow();
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public boolean onClusterItemClick(ClusterItem item) {
		// Returns false so the map's default marker click still runs and shows the info window.
		return onClusterItemSelectionCleared((EquipmentClusterItem) item);
	}

	/**
	 * Merges one tracker update from the socket. The tracker's own entry only gets its distance
	 * refreshed. Every other entry loses the equipment keys the tracker now holds, with its count
	 * decreased, and entries that reach zero are removed. The tracker is then removed and added
	 * back only if it still holds equipment.
	 */
	@Override
	public void onBleCountReceived(AssetEquipment equipment) {
		FileLogger.debug("EquipmentLiveFragment", "onTrackerDataReceived " + equipment);

		if (equipment == null) {
			return;
		}

		boolean needsFullRefresh = false;
		synchronized (LOCK) {
			if (equipmentList == null) {
				equipmentList = new ArrayList();
			}

			// The sizes before and after the merge decide whether the empty state has to flip.
			int previousTotalSize = equipmentList.size();
			Iterator equipmentsIterator = equipmentList.iterator();

			while (equipmentsIterator.hasNext()) {
				EquipmentLocation equipmentLocation = (EquipmentLocation) equipmentsIterator.next();
				if (equipmentLocation instanceof AssetEquipment && equipment.assetId.equals(((AssetEquipment) equipmentLocation).assetId)) {
					// it is a trailer
					recalculateDistance(equipmentLocation);
					continue;
				}

				if (equipmentLocation.equipments == null || equipmentLocation.equipments.isEmpty()) {
					continue;
				}

				Iterator iterator = equipmentLocation.equipments.iterator();
				while (iterator.hasNext()) {
					EquipmentLocation.EquipmentKey equipmentItem = (EquipmentLocation.EquipmentKey) iterator.next();
					// Removing through the iterator keeps the inner loop valid while
					// equipmentCount follows the list.
					if (equipment.containsEquipment(equipmentItem)) {
						iterator.remove();
						equipmentLocation.setEquipmentCount(equipmentLocation.getEquipmentCount() - 1);
					}
				}

				// Update the equipmentLocation entries in the map based on the equipmentLocation count
				if (equipmentLocation.getEquipmentCount() <= 0) {
					equipmentsIterator.remove();
				}
			}

			equipmentList.remove(equipment);

			if (equipment.getEquipmentCount() > 0) {
				equipmentList.add(equipment);
			}

			// Example: 0 items before and 1 after gives true. 3 before and 2 after gives false.
			int currentTotalSize = equipmentList.size();
			// Full refresh is needed when the list turns from empty to non empty, or the other way round.
			needsFullRefresh = (previousTotalSize == 0 && currentTotalSize >= 1) || (currentTotalSize == 0 && previousTotalSize > 0);
		}

		if (needsFullRefresh) {
			// toggle visibility if full refresh is needed.
			AppNavigator.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateListVisibility(false);
				}
			});
		}
		// Without a full refresh, the redraw goes through the throttle in refreshMarkers.
		refreshMarkers(needsFullRefresh);
	}

	/**
	 * Clears the highlighted cluster item when a marker is tapped. Returning false keeps the
	 * default marker behaviour.
	 */
	public boolean onClusterItemSelectionCleared(EquipmentClusterItem item) {
		selectedClusterItem = null;
		return false;
	}

	/**
	 * Expands the list and scrolls to the tapped item. A negative index means the adapter does not
	 * hold the item, so nothing scrolls.
	 */
	public void onClusterItemInfoWindowClickSelected(EquipmentClusterItem item) {
		// Expanded state.
		bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
		int position = listAdapter.indexOfItem(item.getEquipment());
		FileLogger.debug("EquipmentLiveFragment", "onClusterItemInfoWindowClick index " + position);
		if (position >= 0) {
			recyclerView.smoothScrollToPosition(position);
		}
	}

	/**
	 * On reconnect, only the first matching step runs: GPS loading if location is usable, else the
	 * failed tracker page, else the failed dropped page, else the refresh timer if data exists.
	 * Losing the network stops the timer.
	 */
	@Override
	public void onConnectivityChanged(boolean isConnected) {
		if (isConnected) {
			if (PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && Utils.isLocationEnabled()) {
				requestLocationUpdates();
			}
			else if (trackerOffset >= 0) {
				fetchTrackers(trackerOffset);
			}
			else if (droppedOffset >= 0) {
				fetchDroppedLocations(droppedOffset, false);
			}
			else if (equipmentList != null) {
				startRefreshTimer();
			}
		}
		else {
			stopRefreshTimer();
		}
	}

	@Override
	public void onClusterItemInfoWindowClick(ClusterItem item) {
		onClusterItemInfoWindowClickSelected((EquipmentClusterItem) item);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onClusterClick(Cluster cluster) {
		// Clears the selection, marks the map as user-moved and zooms to the bounds of the
		// cluster's items. Returning true stops the default cluster click.
		selectedTitle.setValue(null);
		shouldFitBounds = true;
		reboundButton.show();

		LatLngBounds.Builder builder = LatLngBounds.builder();

		for (EquipmentClusterItem item : (Collection<EquipmentClusterItem>) cluster.getItems()) {
			builder.include(item.getPosition());
		}

		final LatLngBounds bounds = builder.build();

		try {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
		}
		catch (Exception e) {
			FileLogger.debug("EquipmentLiveFragment", "Exception is :" + e.getMessage());
		}
		return true;
	}

	/**
	 * Handles every fix on the UI thread and skips it once the fragment is detached or being
	 * removed.
	 */
	@Override
	public void onLocation(Location location) {
		FileLogger.debug("EquipmentLiveFragment", "onGpsPointReceived location " + location);
		if (location == null) {
			return;
		}

		AppNavigator.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					// Fragment is detached. Disallow.
					return;
				}

				if (isRemoving()) {
					// Fragment is removing. Disallow.
					return;
				}

				FileLogger.debug("EquipmentLiveFragment", "onGpsPointReceived trackerListCommTask " + trackerListCommTask);
				FileLogger.debug("EquipmentLiveFragment", "onGpsPointReceived isApiCallInProgress " + apiCallInProgress);

				// The first fix starts the tracker load with lastLocation already set, so the
				// loaded items can get distances.
				if (trackerListCommTask == null) {
					// Directly call fetch list, only if it has not been called before.
					lastLocation = location;

					fetchTrackers(0);
				}
				else {
					// While a page chain runs, or once sortLocation exists, the fix is only
					// stored.
					if (apiCallInProgress || sortLocation != null) {
						lastLocation = location;
						return;
					}

					lastLocation = location;
					recalculateAllDistances();
					refreshMarkers(true);

					FileLogger.debug("EquipmentLiveFragment", "onGpsPointReceived isPhoneGpsRequestedForSorting " + distanceSortRequested);
					FileLogger.debug("EquipmentLiveFragment", "onGpsPointReceived isGpsPermissionRequestedForSorting " + gpsPermissionRequested);

					// If distance sort was requested, or when permission was requested and location was resolved.
					if (distanceSortRequested || gpsPermissionRequested) {
						applySortOption(EquipmentUiHelper.SortType.DISTANCE);
						distanceSortRequested = false;
						gpsPermissionRequested = false;
						updateListVisibility(false);
					}
				}
			}
		});
	}

	@Override
	public void onCameraChanged() {

	}

	/**
	 * When the selected item has been absorbed into a cluster whose marker shows an info window,
	 * the selection is dropped and the window hidden.
	 */
	@Override
	public void onClusterRendered(Cluster cluster, Marker mapMarker) {
		if (selectedTitle.getValue() != null && mapMarker != null && mapMarker.isInfoWindowShown()) {
			// Get whether the selected item is in this cluster or not.
			boolean contains = false;
			Iterator it = cluster.getItems().iterator();
			while (it.hasNext()) {
				if (((EquipmentClusterItem) it.next()).getEquipment().toCoordinateString().equals(selectedTitle.getValue())) {
					contains = true;
					break;
				}
			}
			if (contains) {
				// Hide info window.
				selectedTitle.setValue(null);
				mapMarker.hideInfoWindow();
			}
		}
	}

	/**
	 * Builds the info window for an equipment marker. Returning null for other markers, such as
	 * the phone-location marker, lets the map use its default. Opening a window also selects the
	 * item: the previous marker gets its normal icon back and this marker gets the selected icon.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getInfoWindow(Marker marker) {
		if (getActivity() == null || clusterRenderer == null) {
			return null;
		}

		if (clusterRenderer.getClusterItem(marker) == null) {
			return null;
		}

		if (selectedMarker != null && selectedEquipment != null) {
			selectedMarker.setIcon(clusterRenderer.getEquipmentDescriptor(selectedEquipment));
		}

		selectedMarker = marker;
		EquipmentLocation selectedItem = ((EquipmentClusterItem) clusterRenderer.getClusterItem(marker)).getEquipmentLocation();
		selectedEquipment = selectedItem;
		selectedTitle.setValue(selectedEquipment.toCoordinateString());
		listAdapter.setSelectedEquipment(selectedEquipment);

		BubbleLayout bubbleLayout = (BubbleLayout) LayoutInflater.from(getActivity()).
			inflate(R.layout.eq_live_maps_info_window, null);
		bubbleLayout.setArrowDirection(ArrowDirection.BOTTOM_CENTER);

		TextView trailerName = (TextView) bubbleLayout.findViewById(R.id.eq_map_info_trailer_name);
		TextView address = (TextView) bubbleLayout.findViewById(R.id.eq_map_info_address);
		TextView dateTime = (TextView) bubbleLayout.findViewById(R.id.eq_map_info_date_time);

		// Stale items are shown as trackers with their asset name, or dashes when the name is
		// blank. All other items are shown as dropped locations.
		if (selectedItem.isStale()) {
			selectedMarker.setIcon(clusterRenderer.getSelectedEquipmentDescriptor(selectedItem));

			AssetEquipment assetEquipment = (AssetEquipment) selectedItem;
			if (!Utils.isBlankString(assetEquipment.getAssetName())) {
				trailerName.setText(assetEquipment.getAssetName());
			}
			else {
				trailerName.setText("--");
			}
			trailerName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_asset_trailer_ic, 0, 0, 0);
		}
		else {
			selectedMarker.setIcon(clusterRenderer.getSelectedEquipmentDescriptor(selectedItem));
			trailerName.setText(R.string.equipment_map_info_dropped_loc);
			trailerName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_dropped_loc_ic, 0, 0, 0);
		}

		// A missing contact time is shown as dashes.
		Long lastContactedTime = selectedItem.getLastContactedTimeMillis();
		if (lastContactedTime != null) {
			dateTime.setVisibility(View.VISIBLE);
			dateTime.setText(Utils.formatTimestamp(lastContactedTime, true, " "));
		}
		else {
			dateTime.setText("--");
		}

		final TextView addressView = address;
		final EquipmentLocation itemBackup = selectedItem;
		// Without a stored address, a reverse lookup runs. Its result is saved on the item, so the
		// next time the window opens the address shows directly.
		String addressData = selectedItem.getAddress();
		if (!Utils.isBlankString(addressData)) {
			address.setText(addressData);
		}
		else {
			address.setText("--");

			if (selectedItem.hasValidCoordinates()) {
				ReverseGeocoder.getInstance().lookup(selectedItem.getLatitude(), selectedItem.getLongitude(), new ReverseGeocoder.AddressCallback() {
					@Override
					public void onAddressResolved(final GpsAddress gpsAddress) {
						AppNavigator.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Lookups that finish after the fragment has paused are ignored.
								if (gpsAddress != null && getActivity() != null && isResumed()) {
									String addressString = gpsAddress.getFormattedAddress();
									itemBackup.setAddress(addressString);
									addressView.setText(addressString);
									// An info window is drawn once as an image, so it is hidden
									// and shown again to display the new address.
									if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
										// Hide and show the info window again to show the resolved address.
										FileLogger.debug("EquipmentLiveFragment", "Reopening the info window.");
										selectedMarker.hideInfoWindow();
										selectedMarker.showInfoWindow();
									}
								}
							}
						});
					}
				});
			}
			else {
				address.setText("--");
			}
		}

		return bubbleLayout;
	}
	// endregion

	@Override
	public void onMapClick(LatLng latLng) {
		selectedTitle.setValue(null);
	}

	@Override
	public void onEquipmentDropped(EquipmentLocation equipmentLocation) {
		FileLogger.debug(EquipmentLiveFragment.class.getSimpleName(), "onDroppedLocationReceived time diff " + (System
			.currentTimeMillis() - lastDroppedFetchTime));
		// The pushed location is not merged here. It only triggers a full resync from offset 0
		// when a fetch has happened before, since lastDroppedFetchTime of 0 means none has.
		if (lastDroppedFetchTime > 0 && (System.currentTimeMillis() - lastDroppedFetchTime) > 120000L) {
			FileLogger.debug(EquipmentLiveFragment.class.getSimpleName(), "onTrackerDataReceived time diff " + (System
				.currentTimeMillis() - lastDroppedFetchTime));
			// Resync dropped locations when the last fetch is older than two minutes.
			AppNavigator.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fetchDroppedLocations(0, true);
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		// Rebound clears the selection and the user-moved flag, then refits to all items plus the
		// phone location.
		if (view.getId() == R.id.eq_live_map_rebound) {
			selectedTitle.setValue(null);
			selectedClusterItem = null;
			shouldFitBounds = false;
			if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
				selectedMarker.hideInfoWindow();
			}
			refreshMarkers(true);
		}
		else if (view.getId() == R.id.eq_live_sort_action) {
			// The popup is created on first use with the saved sort selected.
			if (sortPopup == null) {
				sortPopup = EquipmentUiHelper.createSortPopup(getActivity(), getSavedSortOption(), new EquipmentUiHelper.OnSortSelectedListener() {
					@Override
					public void onSortSelected(EquipmentUiHelper.SortType sortType) {
						// Distance sort without computed distances needs location. If a fix or
						// location services exist but permission is missing, permission is
						// requested. If neither exists, GPS is requested and the sort waits for a
						// fix. Otherwise the sort is applied now.
						if (sortType == EquipmentUiHelper.SortType.DISTANCE && sortLocation == null) {
							if (lastLocation != null || Utils.isLocationEnabled()) {
								if (!PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
									EquipmentUiHelper.checkLocationPermission(sortPermissionLauncher);
									return;
								}
							}
							else {
								distanceSortRequested = true;
								requestLocationUpdates();
								return;
							}
						}

						EquipmentUiHelper.SortType savedSortType = EquipmentUiHelper.SortType.fromOrdinal(AppPreferences.getInstance()
							.getInt("EQ_SORT_BY_LIVE_MAP", EquipmentUiHelper.SortType.EVENT_TIME.ordinal()));

						// Choosing the sort that is already saved does nothing.
						if (savedSortType != sortType) {
							applySortOption(sortType);
						}
					}
				});
			}
			// Shifts the popup 10dp to the left of the sort label.
			int offset = (int) getResources().getDimension(R.dimen.dp10);
			sortPopup.showAsDropDown(sortActionView, -offset, 0);
		}
		else if (view.getId() == R.id.eq_live_map_info) {
			showInfoPopup();
		}
		else if (view.getId() == R.id.eq_live_map_directions) {
			// Valid coordinates are preferred for navigation, and the address is used only as a
			// fallback.
			if (selectedEquipment.hasValidCoordinates()) {
				BaseApplication.getAppContext()
					.startActivity(Utils.buildNavigationIntent(selectedEquipment.getLatitude(),
						selectedEquipment.getLongitude()));
			}
			else if (!Utils.isBlankString(selectedEquipment.getAddress())) {
				BaseApplication.getAppContext()
					.startActivity(Utils.buildNavigationIntentForAddress(selectedEquipment.getAddress()));
			}
		}
	}

	/**
	 * Runs once per fragment instance, so the throttle timestamps and the first-resume flag start
	 * fresh here rather than in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lastRefreshTime = 0L;
		lastRefreshCompleteTime = 0L;
		equipmentCountByLocation = new HashMap();
		lastDroppedFetchTime = 0L;
		isFirstResume = true;
	}

	public String getSubtitle() {
		return null;
	}

	public String getHelpText() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_eq_live, container, false);

		mapView = (MyMap) view.findViewById(R.id.eq_live_map_view);
		mapInfoButton = view.findViewById(R.id.eq_live_map_info);
		reboundButton = (FloatingActionButton) view.findViewById(R.id.eq_live_map_rebound);
		directionsButton = (FloatingActionButton) view.findViewById(R.id.eq_live_map_directions);
		View bottomSheetView = view.findViewById(R.id.bottom_sheet);
		recyclerView = (RecyclerView) view.findViewById(R.id.eq_live_recycler_view);

		emptyDataLayout = (EmptyDataLayout) view.findViewById(R.id.eq_live_no_data_view);
		emptyDataLayout.setup(R.drawable.et_empty_search_ic, R.string.eq_live_no_tracker_title, R.string.eq_live_no_tracker_msg);
		emptyDataLayout.setVisibility(View.GONE);

		itemCountView = (TextView) view.findViewById(R.id.eq_live_item_count);
		itemCountView.setVisibility(View.GONE);
		sortActionView = (TextView) view.findViewById(R.id.eq_live_sort_action);
		EquipmentUiHelper.SortType sortType = getSavedSortOption();
		sortActionView.setText(sortType.getText());
		sortActionView.setVisibility(View.GONE);
		mapView.onCreate(savedInstanceState);

		Utils.addGoogleMapsTermsLink(mapView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0);

		// region Map Initialisation.
		mapView.getMapAsync(this);
		// endregion

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		listAdapter = new EquipmentLiveListAdapter(sortType, new EquipmentLiveListAdapter.OnItemActionListener() {
			@Override
			public void onActionClicked(int position) {
				// Positions outside the current list are ignored.
				if (position < 0 || position >= equipmentList.size()) {
					return;
				}

				selectedEquipment = (EquipmentLocation) equipmentList.get(position);
				selectedTitle.setValue(selectedEquipment.toCoordinateString());
				listAdapter.setSelectedEquipment(selectedEquipment);
				// true bypasses the throttle, so the map narrows to the chosen item at once.
				refreshMarkers(true);
			}

			@Override
			public void onItemClicked(int position) {
				// Unlike the action button, an item click also collapses the sheet so the map is
				// visible.
				selectedEquipment = (EquipmentLocation) equipmentList.get(position);
				selectedTitle.setValue(selectedEquipment.toCoordinateString());
				listAdapter.setSelectedEquipment(selectedEquipment);

				refreshMarkers(true);
				// Collapsed state.
				bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		});
		recyclerView.setAdapter(listAdapter);

		bottomSheet = BottomSheetBehavior.from(bottomSheetView);
		// The sheet cannot be hidden, only collapsed or expanded.
		bottomSheet.setHideable(false);
		bottomSheet.setDraggable(true);

		bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
				if (isDetached() || isRemoving()) {
					return;
				}

				// Collapsed state.
				if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
					// Reset peek height
					EquipmentLiveFragment.this.bottomSheet.setPeekHeight
						(((int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.eq_bottom_sheet_peek_height)));
				}
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
			}
		});

		// The observer is tied to the view lifecycle, so it stops when the view is destroyed.
		selectedTitle.observe(getViewLifecycleOwner(), new Observer < String >() {
			@Override
			public void onChanged(String s) {
				if (Utils.isBlankString(s)) {
					directionsButton.setEnabled(false);

					if (selectedMarker != null) {
						// Hide marker selection from all markers.
						if (clusterRenderer != null && selectedEquipment != null) {
							selectedMarker.setIcon(clusterRenderer.getEquipmentDescriptor(selectedEquipment));
						}
					}

					selectedEquipment = null;
					listAdapter.setSelectedEquipment(null);
				}
				else {
					directionsButton.setEnabled(true);
				}
			}
		});

		directionsButton.setEnabled(!Utils.isBlankString(selectedTitle.toString()));

		reboundButton.setOnClickListener(this);
		mapInfoButton.setOnClickListener(this);
		directionsButton.setOnClickListener(this);
		sortActionView.setOnClickListener(this);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		FileLogger.debug("EquipmentLiveFragment", "onDestoy Called.");
		// Stops the socket updates and empties the list, so a handler still holding the list adds
		// nothing visible.
		stopRefreshTimer();
		// Release the list for gc.
		if (equipmentList != null) {
			equipmentList.clear();
		}
		System.gc();
	}

	/**
	 * Nulling clusterManager and googleMap makes refreshMarkers skip the map until onMapReady runs again
	 * with a new one.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopRefreshTimer();

		if (mapView != null) {
			mapView.onDestroy();
		}

		if (googleMap != null) {
			// Detaches this fragment from the map's camera callbacks before dropping the map
			// reference.
			googleMap.setOnCameraMoveStartedListener(null);
			googleMap.setOnCameraMoveListener(null);
			googleMap = null;
		}

		if (equipmentCountByLocation != null) {
			equipmentCountByLocation.clear();
		}
		if (sortPopup != null) {
			sortPopup.dismiss();
		}

		if (infoPopup != null) {
			infoPopup.dismiss();
		}

		clusterManager = null;
	}

	@Override
	public void onError(String message) {
		FileLogger.debug("EquipmentLiveFragment", "onError " + message);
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

		// While paused, the fragment stops reacting to connectivity, socket and GPS updates.
		ConnectivityReceiver.getInstance().removeListener(this);

		if (mapView != null) {
			mapView.onPause();
		}

		stopRefreshTimer();

		// Remove gps listener and reset the field.
		GpsRequestHelper.getInstance().removeListener(this);
		// Reset so the next resume can register the GPS listener again.
		gpsCallMade = false;
	}

	/**
	 * Chooses how loading continues on each resume, depending on the permission and sort flows
	 * that may be pending from settings.
	 */
	@Override
	public void onResume() {
		super.onResume();

		ConnectivityReceiver.getInstance().addListener(this);

		if (mapView != null) {
			mapView.onResume();
		}

		if (isFirstResume) {
			// Only the first resume asks for location permission. Later resumes rely on the
			// current grant state.
			EquipmentUiHelper.checkLocationPermission(locationPermissionLauncher);
		}

		if (!distanceSortRequested && !gpsPermissionRequested) {
			// Without permission, or with location off after the first resume, trackers load
			// without waiting for a fix. A first resume with location off still goes through
			// requestLocationUpdates.
			if (!PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || (!Utils.isLocationEnabled() && !isFirstResume)) {
				// Location permission is not granted or phone gps is disabled. Fetch trackers directly.
				if (trackerListCommTask == null) {
					fetchTrackers(0);
				}
				else {
					// Data has already been requested, so only a redraw is needed.
					refreshMarkers(true);
				}
			}
			else {
				requestLocationUpdates();
			}
		}
		else if (Utils.isLocationEnabled() && PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			// Returning from settings with a distance sort pending and location now usable: the
			// spinner is shown and the fragment waits for a fix.
			emptyDataLayout.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			emptyDataLayout.showLoading(R.string.eq_live_finding_loc_msg);
			requestLocationUpdates();
		}
		else {
			// Reset to the previous state if distance was selected, or waiting for gps request.
			EquipmentUiHelper.updateSortSelection(sortPopup, EquipmentUiHelper.SortType.EVENT_TIME);
		}

		// The timer restarts only once data exists to update.
		if (equipmentList != null) {
			startRefreshTimer();
		}

		// Cleared last, so the branches above still see the first-resume state.
		isFirstResume = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mapView != null) {
			try {
				// Errors from saving the map view's state are ignored.
				mapView.onSaveInstanceState(outState);
			}
			catch (Exception e) {
			} // Do nothing
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mapView != null) {
			// Start and stop are forwarded to the map view so it follows the fragment's lifecycle.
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
}
