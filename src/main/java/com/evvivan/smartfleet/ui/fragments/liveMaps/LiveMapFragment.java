/*
 * Shows a fleet's tracked vehicles and assets either as clustered map markers or as a list, and
 * keeps them current. On resume, data loads in a chain: fetchGroups, then fetchVehicles, then
 * onVehicleLoaded, which prunes and filters the trackees, draws them and calls refreshNetwork. New
 * data reaches allTrackees either through onDataReceived or through onLiveMapDataReceived on a
 * background HandlerThread, and filteredTrackees is rebuilt under the static LOCK. refreshMap
 * posts every redraw through AppNavigator and rebuilds the markers and camera bounds, and a
 * CountDownTimer starts the next refresh. Selection, camera and search state is shared by the
 * click, camera and info-window callbacks.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daasuu.bl.ArrowDirection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.HeaderOptions;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.FetchGroupCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.garleVio.view.GarleVioButton;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.LinkTextHelper;
import com.evvivan.smartfleet.ui.widget.MyMap;
import com.evvivan.smartfleet.ui.widget.placepicker.LocationTracker;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.MapIconStyle;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.bumptech.glide.load.engine.GlideException;
import com.daasuu.bl.BubbleLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;
import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;
import watson.assistant.ViewMode;
import chatbot.ChatResponseEvent;
import app.garlevio.ui.GarleVioManager;
import database.DatabaseManager;

public class LiveMapFragment extends FleetBaseFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, OnMapReadyCallback, GoogleMap.InfoWindowAdapter,
				ClusterManager.OnClusterClickListener, ClusterManager.OnClusterInfoWindowClickListener, ClusterManager.OnClusterItemClickListener, ClusterManager.OnClusterItemInfoWindowClickListener,
				TextWatcher, ConnectivityReceiver.ConnectivityListener, LiveMapNetworkHelper.LiveMapCallback,
				GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMapClickListener, MarkerRenderer.RendererListener, GoogleMap.OnInfoWindowCloseListener {

	/**
	 * Refresh Handler for User Interface.
	 */
	private class RefreshHandler extends Handler {

		/**
		 * Bound to the looper of the "LiveMaps" HandlerThread created in onCreate, so its messages
		 * are handled off the UI thread.
		 */
		public RefreshHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			FileLogger.error(getLogTag(), "Calling refreshUI from handler");
			// The thread can outlive the visible fragment, so work stops once the activity is gone
			// or the fragment is paused or being removed.
			if (getActivity() == null || !isResumed() || isRemoving()) {
				FileLogger.error(getLogTag(), "Either activity is null or fragment is not resumed. Returning.");
				return;
			}
			refreshMap(true, true);

			// Any further queued "1" messages are dropped, since the refresh just made already
			// covers them.
			refreshHandler.removeMessages(1);
		}
	}

	// Data Container.
	private View headerContainer;

	private View dataContainer;

	private ListView listView;

	/**
	 * A RefreshHandler on the background thread; onLiveMapDataReceived runs its merges on it, and
	 * onDestroy clears it and quits the thread.
	 */
	private Handler refreshHandler;

	private View compassContainer;

	private ImageView compassView;
	// Header Actions.
	private View searchContainer;
	private EditText searchTextBox;

	private View filterIndicator;
	private TextView timerView;

	// EMpty State;
	private EmptyDataLayout emptyDataLayout;

	/**
	 * Every trackee received so far, with at most one entry per equal trackee; updates replace the
	 * old entry. Guarded by LOCK.
	 */
	private ArrayList<Trackee> allTrackees;

	/**
	 * The subset of allTrackees passing the search, address, group and vehicle filters; this is
	 * what the list and map draw. Created empty in onCreate, reassigned under LOCK.
	 */
	private ArrayList<Trackee> filteredTrackees;
	/**
	 * Vehicle ids taken from the comma-separated LM_SELECTED_VEHICLES preference; null means no
	 * vehicle selection. onCreateView resets it.
	 */
	private ArrayList selectedVehicleIds;

	/**
	 * Group ids taken from LM_SELECTED_GROUPS; set to null when the saved selection no longer
	 * matches stored groups.
	 */
	private ArrayList selectedGroupIds;

	/**
	 * Collects the points the camera should frame; rebuilt by each map refresh and read by
	 * adjustMapBounds.
	 */
	private LatLngBounds.Builder boundsBuilder;

	private LiveMapListAdapter listAdapter;

	private ClusterManager clusterManager;
	private MarkerRenderer markerManager;
	private LiveMapLegend mapHelper;
	// Sort filter
	private LiveMapFilter filterHelper;

	// LiveMap Scheduler.
	private LiveMapNetworkHelper networkHelper;
	// Map data.
	private MyMap mapView;
	// Google map data.
	private GoogleMap googleMap;

	private ImageView infoImage;
	/**
	 * Package-visible so SettingsClickListener can dismiss it and clear it.
	 */
	AppDialog settingsDialog;
	private AppDialog infoDialog;

	private CountDownTimer countDownTimer;
	/**
	 * The format string for the countdown label, loaded on the first tick and reused after that.
	 */
	private String refreshLaterText = null;
	private TypeEvaluator floatEvaluator;
	private TypeEvaluator intEvaluator;

	// List Views.
	private View listEmptyView;

	private View listContainer;

	private MapIconStyle iconStyle;

	// Map Toggle button.
	private FloatingActionButton mapToggleButton;

	// Rebound map button.
	private FloatingActionButton reboundButton;

	private LocationTracker myLocationProvider;


	private String selectedTrackeeId;

	/**
	 * Registered as a field initializer because the activity-result API needs launchers registered
	 * before the fragment is created; the result goes to onLocationPermissionResult.
	 */
	private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(), granted -> {
				onLocationPermissionResult(granted);
			});

	/**
	 * Whether live sync is configured; read once per onCreate through the preferencesLoaded guard
	 * in onCreateView.
	 */
	private boolean liveSyncEnabled = false;
	// True while the list is shown instead of the map.
	private boolean listMode = false;
	/**
	 * Time of the first refresh since onCreate; together with lastRefreshTime it decides in
	 * refreshMap whether an unforced refresh is skipped.
	 */
	private long firstRefreshTime = 0;
	private long lastRefreshTime = 0;
	private HandlerThread handlerThread;
	private boolean preferencesLoaded = false;
	/**
	 * groupsLoaded and vehiclesLoaded record how far the loading chain got; onConnectivityChanged
	 * and onResume restart it from the first unfinished step.
	 */
	private boolean groupsLoaded = false;
	private boolean vehiclesLoaded = false;
	// Set when the user moved the camera, so the bounds are not reset on refresh.
	private boolean cameraMovedByUser;
	/**
	 * The marker whose info window was built last; package-visible because AddressLookupUpdate
	 * reopens it.
	 */
	Marker selectedMarker;
	/**
	 * The marker item of selectedTrackeeId found in the last map refresh, or null;
	 * onInfoWindowUpdated uses it to reopen its window.
	 */
	private MarkerItem selectedItem;

	@Override
	public String getPageName() {
		return "LiveStatus";
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.lm_title);
	}

	/**
	 * Runs on every keystroke while the search box has this fragment as its watcher. The trimmed
	 * text goes to the filter, the visible trackees are re-filtered under LOCK, and the map is
	 * redrawn at once without restarting the timer.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		// Filter Markers.
		String search = null;
		if (editable != null) {
			search = editable.toString().trim();
		}
		filterHelper.setSearchText(search);

		synchronized (LOCK) {
			filteredTrackees = filterHelper.filterVehicles(allTrackees, selectedGroupIds, selectedVehicleIds);
		}

		refreshMap(true, false);
	}

	/**
	 * Before the text changes, selection and user camera state are cleared and any open info
	 * window is closed, so the camera reframes the new search results.
	 */
	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
		this.selectedTrackeeId = null;
		this.cameraMovedByUser = false;
		if (this.selectedMarker != null)
			this.selectedMarker.hideInfoWindow();
	}

	/**
	 * Moves the camera to boundsBuilder with 200 px padding. Without force, a camera the user has
	 * moved is left alone unless a trackee is selected.
	 */
	private void adjustMapBounds(boolean force) {
		if (listMode || boundsBuilder == null || googleMap == null || !isResumed() || isRemoving()) {
			return;
		}
		if (!force && cameraMovedByUser && selectedTrackeeId == null)
			return;
		cameraMovedByUser = false;
		try {
			// The rebound button is only useful while a single trackee is focused among several
			// markers, so it is hidden otherwise.
			if (selectedTrackeeId == null || clusterManager.getAlgorithm().getItems().size() <= 1) {
				reboundButton.hide();
			}
			// LatLngBounds.Builder.build throws when no point was included, for example when
			// nothing is shown and there is no address filter or own location; the catch below
			// logs that case.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200));
			// While the compass is shown, GMapV2Utility hides it again after a delay.
			if (compassView.getVisibility() == View.VISIBLE) {
				GMapV2Utility.hideAfterDelay(googleMap, compassView, true);
			}
		} catch (Exception e) {
			FileLogger.error(getLogTag(), "Error while adjusting map bounds.");
		}
	}

	/**
	 * Swaps the header actions and the search box with a flip animation.
	 */
	private void animateHeaderSwap(boolean showHeader) {
		// Created lazily and reused. ObjectAnimator.ofObject needs explicit evaluators for the
		// boxed Float and Integer values.
		if (floatEvaluator == null) {
			floatEvaluator = new TypeEvaluator<Float>() {
				@Override
				public Float evaluate(float fraction, Float startValue, Float endValue) {
					return startValue + (endValue - startValue) * fraction;
				}
			};
		}
		if (intEvaluator == null) {
			intEvaluator = new TypeEvaluator<Integer>() {
				@Override
				public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
					return (int) (startValue.intValue() + (endValue.intValue() - startValue.intValue()) * fraction);
				}
			};
		}
		// Both views pivot about their horizontal center; the vertical pivots set below make the
		// header turn about its top edge and the search box about its bottom edge.
		headerContainer.setPivotX(headerContainer.getWidth() * 0.5f);
		searchContainer.setPivotX(searchContainer.getWidth() * 0.5f);
		AnimatorSet animatorSet = new AnimatorSet();
		// Hiding the header: over 1000 ms the header turns 0 to -90 degrees and slides down by its
		// height, while the search box turns 90 to 0 degrees and slides from one height above into
		// place. The else branch plays the reverse.
		if (!showHeader) {
			headerContainer.setPivotY(0.0f);
			searchContainer.setPivotY(searchContainer.getHeight());
			animatorSet.play(ObjectAnimator.ofObject(headerContainer, "RotationX", floatEvaluator,
					0.0f, -90.0f).setDuration(1000))
					.with(ObjectAnimator.ofObject(headerContainer, "TranslationY", intEvaluator,
							0, headerContainer.getHeight()).setDuration(1000))
					.with(ObjectAnimator.ofObject(searchContainer, "RotationX", floatEvaluator,
							90.0f, 0.0f).setDuration(1000))
					.with(ObjectAnimator.ofObject(searchContainer, "TranslationY", intEvaluator,
							-searchContainer.getHeight(), 0).setDuration(1000));
		} else {
			searchContainer.setPivotY(searchContainer.getHeight());
			headerContainer.setPivotY(0.0f);
			animatorSet.play(ObjectAnimator.ofObject(searchContainer, "TranslationY", intEvaluator,
					0, -searchContainer.getHeight()).setDuration(1000))
					.with(ObjectAnimator.ofObject(searchContainer, "RotationX", floatEvaluator,
							0.0f, 90.0f).setDuration(1000))
					.with(ObjectAnimator.ofObject(headerContainer, "TranslationY", intEvaluator,
							headerContainer.getHeight(), 0).setDuration(1000))
					.with(ObjectAnimator.ofObject(headerContainer, "RotationX", floatEvaluator,
							-90.0f, 0.0f).setDuration(1000));
		}
		animatorSet.start();
	}

	/**
	 * Returning null here and building the whole window in getInfoWindow keeps the map's default
	 * frame from being used.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		if (getActivity() == null || markerManager == null) {
			return null;
		}
		if (this.markerManager.getClusterItem(marker) == null)
			return null;
		selectedMarker = marker;
		final Trackee selectedTrackee = ((MarkerItem) this.markerManager.getClusterItem(marker)).getVehicle();
		selectedTrackeeId = selectedTrackee.trackeeId;
		BubbleLayout infoLayout = (BubbleLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.live_maps_info_window, null);
		// The arrow sits at the bottom right, 154 dp in, for the non-legacy icon styles and at the
		// bottom center for the legacy style.
		if (iconStyle != MapIconStyle.LEGACY) {
			infoLayout.setArrowDirection(ArrowDirection.BOTTOM_RIGHT);
			infoLayout.setArrowPosition(UiUtils.dpToPx(154));
		} else {
			infoLayout.setArrowDirection(ArrowDirection.BOTTOM_CENTER);
		}

		infoImage = (ImageView) infoLayout.findViewById(R.id.live_map_info_image);
		TextView nameText = (TextView) infoLayout.findViewById(R.id.live_map_info_name);
		TextView eventNameText = (TextView) infoLayout.findViewById(R.id.live_maps_info_event_name);
		TextView speedText = (TextView) infoLayout.findViewById(R.id.live_maps_info_event_speed);
		TextView eventTimeText = (TextView) infoLayout.findViewById(R.id.live_maps_info_event_time);
		final TextView addressText = (TextView) infoLayout.findViewById(R.id.live_maps_info_event_address);
		TextView lastLocationText = (TextView) infoLayout.findViewById(R.id.live_map_cell_last_location_time);
		TextView distanceText = (TextView) infoLayout.findViewById(R.id.live_map_cell_distance_away);

		// Trackees with a user id show the driver's name and photo; the rest show the trackee
		// name, or "--", with an asset or device image picked by type id.
		if (!Utils.isBlankString(selectedTrackee.userId)) {
			nameText.setText(selectedTrackee.getDisplayName());
			if (Utils.isBlankString(selectedTrackee.profilepicUrl)) {
				infoImage.setImageResource(R.drawable.score_ic_nopic);
			} else if (this.selectedMarker.getTag() != null) {
				((RequestBuilder) ((RequestBuilder) Glide.with(BaseApplication.getAppContext())
						.load(selectedTrackee.profilepicUrl).placeholder(R.drawable.score_ic_nopic)).circleCrop()).into(infoImage);
			} else {
				((RequestBuilder) ((RequestBuilder) Glide.with(BaseApplication.getAppContext())
						.load(selectedTrackee.profilepicUrl).placeholder(R.drawable.score_ic_nopic)).circleCrop())
						.listener(new RequestListener() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model,
									Target target, boolean isFirstResource) {
								FileLogger.error(getLogTag(), "Error while loading user pic.", e);
								try {
									if (infoImage != null) {
										// On failure the image tag is cleared and the placeholder
										// stays; returning false lets Glide go on with its own
										// failure handling.
										infoImage.setTag(null);
									}
								} catch (Exception ex) {
									FileLogger.debug("LiveMapFragment", "Exception is :" + ex.getMessage());
								}
								return false;
							}

							@Override
							public boolean onResourceReady(Object resource, Object model,
									Target target,
									DataSource dataSource, boolean isFirstResource) {
								try {
									FileLogger.debug(getLogTag(), "User image loaded");
									// The snapshot window was drawn before the photo arrived, so
									// it is tagged, hidden, and shown again 100 ms later. Showing
									// it again rebuilds it through this method with the tag set.
									if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
										FileLogger.debug(getLogTag(), "Reopening the info window.");
										selectedMarker.setTag("PicLoaded");
										selectedMarker.hideInfoWindow();
										listView.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (selectedMarker != null && selectedMarker.getTag() != null) {
													selectedMarker.showInfoWindow();
												}
											}
										}, 100);
									}
								} catch (Exception ex) {
									FileLogger.error(getLogTag(), "Error while showing pic in marker.", ex);
								}
								return false;
							}
						}).into(infoImage);
			}
		} else {
			nameText.setText(LiveMapFilter.joinOrDefault("--", selectedTrackee.trackeeName));
			if (selectedTrackee.trackeeTypeId.intValue() == TrackeeType.ASSET.getTypeConstant()) {
				infoImage.setImageResource(R.drawable.installation_landing_2830);
			} else {
				infoImage.setImageResource(R.drawable.installation_landing_obd);
			}
		}

		if (!Utils.isBlankString(selectedTrackee.eventName)) {
			eventNameText.setText(Html.fromHtml(selectedTrackee.eventName));
		} else {
			eventNameText.setText("--");
		}

		Long eventTime = selectedTrackee.dateAndTime;
		if (eventTime != null) {
			eventTimeText.setText(Utils.formatTimestamp(eventTime.longValue(), true, " "));
		} else {
			eventTimeText.setText("--");
		}

		// Current fix: show the cached styled address, or "--" while AddressLookupCallback looks
		// it up. Last known location only: show its time and address, looking that address up here
		// and caching it in lastKnownAddress. Neither: "--".
		if (selectedTrackee.hasValidFix()) {
			lastLocationText.setVisibility(View.GONE);
			if (!Utils.isBlankString(selectedTrackee.address)) {
				addressText.setText(LiveMapFilter.buildStyledLabel(selectedTrackee.nearestLandmarkName,
						selectedTrackee.address));
			} else {
				addressText.setText("--");
				ReverseGeocoder.getInstance().lookup(selectedTrackee.lat, selectedTrackee.lng,
						new AddressLookupCallback(this, selectedTrackee, addressText));
			}
		} else if (selectedTrackee.hasLastKnownLocation()) {
			addressText.setMaxLines(2);
			lastLocationText.setVisibility(View.VISIBLE);
			String template = BaseApplication.getAppContext().getString(R.string.lm_info_last_location_time);
			lastLocationText.setText(String.format(Locale.US, template,
					Utils.formatTimestamp(selectedTrackee.lastKnownTime.longValue(), true, " ")));

			if (!Utils.isBlankString(selectedTrackee.lastKnownAddress)) {
				addressText.setText(selectedTrackee.lastKnownAddress);
			} else {
				addressText.setText("--");

				ReverseGeocoder.getInstance().lookup(selectedTrackee.lastKnownLat,
						selectedTrackee.lastKnownLon, new ReverseGeocoder.AddressCallback() {
							@Override
							public void onAddressResolved(final GpsAddress address) {
								AppNavigator.getInstance().post(new Runnable() {
									@Override
									public void run() {
										if (address != null && getActivity() != null && isResumed()) {
											selectedTrackee.lastKnownAddress = address.getFormattedAddress();
											addressText.setText(address.getFormattedAddress());
											if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
												FileLogger.debug(getLogTag(), "Reopening the info window.");
												selectedMarker.hideInfoWindow();
												selectedMarker.showInfoWindow();
											}
										}
									}
								});
							}
						});
			}
		} else {
			addressText.setText("--");
			lastLocationText.setVisibility(View.GONE);
		}

		if (selectedTrackee.speed != null) {
			speedText.setVisibility(View.VISIBLE);

			double speed = selectedTrackee.speed;
			String speedUnit = "kph";
			// Speeds are stored in kph; with the MPH setting, which is also the default, they are
			// converted. For example 100 kph becomes 62.137..., formatted by "##.## " as "62.14 "
			// and then followed by "mph".
			if ("MPH".equalsIgnoreCase(SettingsCache.getInstance().getString("speed", "MPH"))) {
				speed = selectedTrackee.speed * 0.62137119223733;
				speedUnit = "mph";
			}
			speedText.setText(new StringBuilder(new DecimalFormat("##.## ").format(speed)).append(speedUnit));
		} else {
			speedText.setVisibility(View.GONE);
		}

		// The distance line appears only when the preference is on; a negative distance keeps it
		// hidden.
		if (AppPreferences.getInstance().getBoolean("LM_FILTER_SHOW_DISTANCE_FROM_ADDRESS", false)
				&& selectedTrackee.distance >= 0) {
			distanceText.setVisibility(View.VISIBLE);
			String dist = Utils.formatDistance((int) selectedTrackee.distance,
					SettingsCache.getInstance().getString("distance", "MILES"));
			distanceText.setText(String.format(BaseApplication.getAppContext().getString(
					R.string.lm_info_distance_away_from_addr), dist));
		} else {
			distanceText.setVisibility(View.GONE);
		}

		return infoLayout;
	}

	@Override
	public ArrayList getGroupIds() {
		return this.selectedGroupIds;
	}

	@Override
	public void initViews() {
		// The filter indicator is shown as soon as any of the address, group or vehicle filter
		// preferences is not blank.
		if (Utils.isBlankString(AppPreferences.getInstance().getString("LM_FILTER_ADDRESS", null))
				&& Utils.isBlankString(
						AppPreferences.getInstance().getString("LM_SELECTED_GROUPS", null))
				&& Utils.isBlankString(AppPreferences.getInstance()
						.getString("LM_SELECTED_VEHICLES", null))
		) {
			filterIndicator.setVisibility(View.GONE);
		} else {
			filterIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks whether live sync can be used for refreshing.
	 */
	private boolean canRefreshLive() {
		// networkHelper is null between onPause and onResume, so no live refresh is reported then.
		if (this.networkHelper == null) {
			return false;
		}
		return (liveSyncEnabled && !this.networkHelper.hasFailed());
	}

	private void requestLocation() {
		// If neither location permission is held, coarse location is requested and the result
		// arrives in onLocationPermissionResult. Otherwise the tracker is activated right away
		// with its map listener.
		if (!PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
				&& !PermissionUtils.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
		} else {
			if (myLocationProvider != null && myLocationProvider.getMapListener() != null) {
				myLocationProvider.activate(myLocationProvider.getMapListener());
			}
		}
	}

	/**
	 * On grant, the my-location layer is turned on and the tracker is activated.
	 */
	private void onLocationPermissionResult(Boolean isGranted) {
		if (isGranted) {
			if (googleMap != null && myLocationProvider != null) {
				googleMap.setMyLocationEnabled(true);
			}
			if (myLocationProvider != null && myLocationProvider.getMapListener() != null) {
				myLocationProvider.activate(myLocationProvider.getMapListener());
			}
		} else {
			// When the user refused and the system no longer offers a rationale, a dialog points
			// them to the app settings. Its text contains a link handled by SettingsClickListener,
			// and the dialog is kept in settingsDialog so that listener can dismiss it.
			if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				DialogInterface.OnClickListener settingsListener = (di, id) -> {
					openAppSettings(di, id);
				};

				AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
				dialogBuilder.setTitle(R.string.lm_location_access_title);
				dialogBuilder.setPositiveButton(R.string.lm_location_grant_access, settingsListener);
				dialogBuilder.setNegativeButton(R.string.lm_location_ignore_now, null);
				dialogBuilder.setCancelable(false);
				TextView textView = new TextView(getActivity());
				textView.setLineSpacing(0, 1.2f);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(Color.parseColor("#0C0C0C"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setTypeface(FontLoader.load(FontFace.PROXIMANOVA.getName()));

				textView.setText(R.string.lm_location_access_desc);
				LinkTextHelper.applyLink(textView, BaseApplication.getInstance().getString(
						R.string.lm_location_access_desc_clickable), true,
						new SettingsClickListener(this));
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				linearLayoutParams.setMargins(
						UiUtils.dpToPixels(BaseApplication.getAppContext(), 10), 0,
						UiUtils.dpToPixels(BaseApplication.getAppContext(), 10), 0);
				dialogBuilder.setViewWithLayout(textView, linearLayoutParams);
				settingsDialog = dialogBuilder.create();
			}
		}
	}

	/**
	 * Dismisses the dialog and opens the system app-details screen for the package URI built
	 * below. NEW_TASK is added because the activity is started from the application context.
	 */
	private static void openAppSettings(DialogInterface di, int id) {
		di.dismiss();

		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BaseApplication.getAppContext().startActivity(intent);
	}

	/**
	 * General refresh method for Map and List. This will be triggered when
	 * there's a change to map data set or a timer based refresh.
	 */
	private void refreshMap(final boolean force, final boolean startNewTimer) {
		// Without force, a call made within refreshInterval of the last refresh is skipped, but
		// only once the first interval after the first refresh has passed. With 120000 ms, first
		// refresh at 0 and last at 60000, a call at 90000 still runs; with last at 130000, a call
		// at 150000 is skipped.
		long refreshInterval = getRefreshInterval();
		if (!force && System.currentTimeMillis() - lastRefreshTime < refreshInterval) {
			if (lastRefreshTime - firstRefreshTime >= refreshInterval) {
				FileLogger.error(getLogTag(), "Skipping refresh...");
				return;
			}
		}

		FileLogger.debug(getLogTag(), "Refresh called...");

		if (isRemoving()) {
			return;
		}

		// The work is posted through AppNavigator because callers include the background
		// RefreshHandler thread and timer callbacks.
		AppNavigator.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (filteredTrackees == null) {
					FileLogger.error("Jordan", "Filtered data : 0");
				} else {
					FileLogger.error("Jordan", "Filtered data : " + filteredTrackees.size());
				}

				// Timestamps are set when the posted work runs, not when it is requested.
				lastRefreshTime = System.currentTimeMillis();
				if (firstRefreshTime == 0) {
					firstRefreshTime = lastRefreshTime;
				}

				// The countdown label is hidden when there is no data or the interval is zero or
				// negative.
				if (allTrackees == null || allTrackees.isEmpty() || getRefreshInterval() <= 0) {
					timerView.setVisibility(View.GONE);
				} else {
					timerView.setVisibility(View.VISIBLE);
				}

				if (startNewTimer) {
					startRefreshTimer();
				}

				synchronized (LOCK) {

					// List mode only feeds the adapter and switches between the list and its empty
					// view; markers are left as they are.
					if (listMode) {
						listAdapter.setItems(filteredTrackees);
						if (filteredTrackees == null || filteredTrackees.isEmpty()) {
							listEmptyView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						} else {
							listEmptyView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
						}
					} else {
						// The map callback onMapReady() triggers another refresh once the map is ready.
						if (googleMap == null || clusterManager == null) {
							FileLogger.error(getLogTag(), "Toggle Mode is Map but map is not yet initialised.");
							return;
						}

						// Clear the old waypoints.
						clusterManager.clearItems();
						clusterManager.cluster();
						boundsBuilder = new LatLngBounds.Builder();
						selectedItem = null;

						boolean isVehicleDisplayed = false;
						if (filteredTrackees != null && !filteredTrackees.isEmpty()) {
							// The loop stops early if the fragment pauses, is removed or switches
							// to list mode partway through.
							for (Trackee trackee : filteredTrackees) {
								if (!isResumed() || isRemoving() || listMode) {
									break;
								}
								// Trackees with neither a current fix nor a last known location
								// get no marker and add no point to the bounds.
								if (!trackee.hasValidFix() && !trackee.hasLastKnownLocation()) {
									continue;
								}
								MarkerItem item = new MarkerItem(trackee);
								clusterManager.addItem(item);
								boundsBuilder.include(item.getPosition());
								if (trackee.trackeeId.equals(selectedTrackeeId)) {
									selectedItem = item;
								}
								isVehicleDisplayed = true;
							}

							// A selected trackee still on the map narrows the bounds to its
							// position alone, so the camera follows it. If it is gone, the
							// selection is dropped.
							if (selectedItem != null) {
								boundsBuilder = new LatLngBounds.Builder();
								boundsBuilder.include(selectedItem.getPosition());
							} else {
								selectedTrackeeId = null;
							}
							clusterManager.cluster();
						}

						// The filter address is framed only when no trackee marker was placed, so
						// the camera still shows the searched place.
						if (filterHelper.getAddressLatLng() != null && !isVehicleDisplayed) {
							boundsBuilder.include(filterHelper.getAddressLatLng());
						}

						if (AppPreferences.getInstance().getBoolean("LIVE_MAP_MY_LOC_ENABLED", false)
								&& myLocationProvider != null) {
							Location location = myLocationProvider.getLastLocation();
							if (location != null) {
								boundsBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
							}
						}

						// An active address filter forces the reframing, even after the user has
						// moved the camera.
						adjustMapBounds(filterHelper.getAddressLatLng() != null);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		mapHelper.dismissPopup();
		// The manual refresh stops the countdown. It redraws locally, with a new timer, when live
		// sync is healthy; otherwise it asks the network helper for fresh data.
		if (v.getId() == R.id.lm_header_actn_refresh) {
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			timerView.setText(R.string.lm_refreshing);

			if (canRefreshLive()) {
				refreshMap(true, true);
			} else {
				if (networkHelper != null) {
					networkHelper.makeLiveMapCall(true);
				} else {
					FileLogger.error(getLogTag(), "Error calling refresh from onClick. NetworkHelper is null.");
				}
			}
		} else if (v.getId() == R.id.lm_header_actn_filter) {
			AppNavigator.getInstance().navigateTo(new LiveMapFilterFragment());
		} else if (v.getId() == R.id.lm_header_actn_search) {
			animateHeaderSwap(false);
			if (SettingsCache.getInstance().getBoolean("ASSETS_VIEW", false)) {
				searchTextBox.setHint(R.string.lm_search_hint_asset);
			} else {
				searchTextBox.setHint(R.string.lm_search_hint);
			}
			searchTextBox.setText(null);
			searchTextBox.addTextChangedListener(this);
		} else if (v.getId() == R.id.lm_header_actn_settings) {
			AppNavigator.getInstance().navigateTo(new LiveMapSettingsFragment());
		} else if (v.getId() == R.id.lm_search_close_btn) {
			// Clearing the text while the watcher is still attached re-filters with empty search
			// text. Only then is the watcher removed and the header flipped back.
			searchTextBox.setText(null);
			searchTextBox.removeTextChangedListener(this);
			animateHeaderSwap(true);
		} else if (v.getId() == R.id.lm_map_rebound) {
			// Rebound drops the selection and the user camera flag, so the refresh frames every
			// shown trackee again.
			selectedTrackeeId = null;
			selectedItem = null;
			cameraMovedByUser = false;
			if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
				selectedMarker.hideInfoWindow();
			}
			refreshMap(true, false);
		} else if (v.getId() == R.id.lm_map_toggle) {
			// listMode still holds the old mode in these branches; it is flipped after the views
			// are swapped. The redraw is posted 100 ms later through mapView.
			if (listMode) {
				listContainer.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				if (!filteredTrackees.isEmpty() || filterHelper.getAddressLatLng() != null) {
					reboundButton.show();
				}
				compassContainer.setVisibility(View.VISIBLE);
				if (googleMap.getCameraPosition().bearing != 0.0f) {
					compassView.setVisibility(View.VISIBLE);
				} else {
					compassView.setVisibility(View.GONE);
				}
				mapToggleButton.setImageResource(R.drawable.fab_ic_list);
				mapHelper.updateTempLegend();
			} else {
				mapView.setVisibility(View.GONE);
				reboundButton.hide();
				mapHelper.hideTempLegend();
				compassContainer.setVisibility(View.GONE);
				// When switching to the list, the camera animation is stopped and the compass
				// hidden 100 ms later.
				compassView.postDelayed(new Runnable() {
					@Override
					public void run() {
						googleMap.stopAnimation();
						compassView.setVisibility(View.GONE);
					}
				}, 100);
				listContainer.setVisibility(View.VISIBLE);
				mapToggleButton.setImageResource(R.drawable.fab_ic_map);
			}

			listMode = !listMode;
			mapView.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshMap(true, false);
				}
			}, 100);
		} else if (v.getId() == R.id.lm_map_compass) {
			GMapV2Utility.resetBearingAndHide(googleMap, compassView, true);
		} else if (v.getId() == R.id.lm_map_legends) {
			mapHelper.showLegendPopup(getActivity(), listContainer);
		}
	}

	@Override
	public boolean onClusterClick(Cluster cluster) {
		selectedTrackeeId = null;
		cameraMovedByUser = true;
		reboundButton.show();

		LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
		for (MarkerItem item : (Collection<MarkerItem>) cluster.getItems()) {
			boundsBuilder.include(item.getPosition());
		}
		LatLngBounds bounds = boundsBuilder.build();
		try {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
		} catch (Exception e) {
			FileLogger.debug(getLogTag(), "Exception is :" + e.getMessage());
		}
		return true;
	}

	@Override
	public void onClusterInfoWindowClick(Cluster cluster) {
		FileLogger.debug(getLogTag(), "onClusterInfoWindowClick");
	}

	@Override
	public boolean onClusterItemClick(ClusterItem clusterItem) {
		return onClusterItemSelected((MarkerItem) clusterItem);
	}

	@Override
	public void onClusterItemInfoWindowClick(ClusterItem clusterItem) {
		showInfoDialog((MarkerItem) clusterItem);
	}

	@Override
	public String getLogTag() {
		return "LiveMapFragment";
	}

	@Override
	public void onInfoWindowClose(Marker marker) {
	}

	@Override
	public void onDataReceived(ArrayList trackees) {
		if (trackees != null) {
			synchronized (LOCK) {
				if (allTrackees == null) {
					allTrackees = new ArrayList<>();
				}
				for (Trackee trackee : (ArrayList<Trackee>) trackees) {
					allTrackees.remove(trackee);
					allTrackees.add(trackee);
					filteredTrackees.remove(trackee);
					if (filterHelper.matches(trackee, selectedGroupIds, selectedVehicleIds)) {
						filteredTrackees.add(trackee);
					}
				}
			}
		}
		refreshMap(true, true);
	}

	@Override
	public void onLiveMapDataReceived(final Trackee trackee) {
		if (trackee != null) {
			refreshHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (LOCK) {
						if (DatabaseManager.getInstance().count(GroupInfo.class,
								"GROUP_ID=" + sqlLiteral(trackee.groupId)) > 0) {
							if (allTrackees == null) {
								allTrackees = new ArrayList<>();
							}
							allTrackees.remove(trackee);
							allTrackees.add(trackee);
							filteredTrackees.remove(trackee);
							if (filterHelper.matches(trackee, selectedGroupIds, selectedVehicleIds)) {
								filteredTrackees.add(trackee);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onZoomChanged() {
	}

	@Override
	public void onSyncFailed() {
		refreshMap(true, true);
	}

	@Override
	public void onCameraMove() {
		// The compass is only revealed for a map the user rotated; it is always rotated by the
		// negative bearing so that it points north.
		if (!listMode && cameraMovedByUser && googleMap.getCameraPosition().bearing != 0.0F) {
			compassView.setVisibility(View.VISIBLE);
		}
		compassView.setRotation(-googleMap.getCameraPosition().bearing);
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		// Only gesture moves count as user moves, so the camera animations started here never set
		// cameraMovedByUser. Gestures are ignored when nothing is shown and there is no address
		// filter.
		if (reason == REASON_GESTURE && (!filteredTrackees.isEmpty() || filterHelper.getAddressLatLng() != null)) {
			cameraMovedByUser = true;
			reboundButton.show();
			selectedTrackeeId = null;
		}
	}

	@Override
	public void onConnectivityChanged(boolean connected) {
		// Disconnects are ignored. A reconnect resumes loading at the first step not yet finished:
		// groups, then vehicles, then the network refresh.
		if (!connected) {
			return;
		}

		if (AppNavigator.getInstance().getMode() == AppNavigator.MODE_MAP) {
			AppNavigator.getInstance().resetMode();
		}

		if (!groupsLoaded) {
			fetchGroups();
		} else if (!vehiclesLoaded) {
			fetchVehicles();
		} else {
			refreshNetwork();
		}
	}

	@Override
	public void onDestroy() {
		// Stops the timer, drops queued RefreshHandler work and ends its thread, then empties both
		// trackee lists.
		super.onDestroy();
		FileLogger.debug(getLogTag(), "onDestoy Called.");
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		if (refreshHandler != null) {
			refreshHandler.removeCallbacksAndMessages(null);
		}
		if (handlerThread != null) {
			handlerThread.quit();
		}

		if (allTrackees != null) {
			allTrackees.clear();
		}

		if (filteredTrackees != null) {
			filteredTrackees.clear();
		}

		System.gc();
	}

	@Override
	public void onDestroyView() {
		// Clearing googleMap and clusterManager makes refreshMap return early in map mode until
		// onMapReady runs for the next view.
		super.onDestroyView();
		if (mapView != null) {
			mapView.onDestroy();
		}
		mapHelper.dismissPopup();

		if (infoDialog != null && infoDialog.isDialogShowing()) {
			infoDialog.hideDialog();
		}

		try {
			// A failure to remove the listener is ignored.
			ConnectivityReceiver.getInstance().removeListener(this);
		} catch (Exception exp) {
		}

		infoImage = null;
		if (googleMap != null) {
			googleMap.setOnCameraMoveStartedListener(null);
			googleMap.setOnCameraMoveListener(null);
			googleMap = null;
		}
		clusterManager = null;
	}

	@Override
	public void onError(String msg, HeaderOptions header) {
		AppNavigator.getInstance().showHeaderOptions(msg, header);

		startRefreshTimer();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		try {
			Trackee trackee = listAdapter.getItem(position);
			if (!trackee.hasValidFix() && !trackee.hasLastKnownLocation()) {
				Toast.makeText(getActivity(), R.string.lm_location_unavailable, Toast.LENGTH_SHORT).show();
				return;
			}

			selectedTrackeeId = trackee.trackeeId;

			listContainer.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
			reboundButton.show();
			compassContainer.setVisibility(View.VISIBLE);
			mapToggleButton.setImageResource(R.drawable.fab_ic_list);
			// The tap only comes from the list, so flipping listMode here always switches to map
			// mode.
			listMode = !listMode;
			mapHelper.updateTempLegend();
			mapView.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshMap(true, false);
				}
			}, 100);

		} catch (Exception e) {
			FileLogger.error(getLogTag(), "Error onItemClick", e);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		selectedTrackeeId = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.googleMap = map;

		if (getActivity() == null) {
			return;
		}

		this.googleMap.getUiSettings().setCompassEnabled(false);
		this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
		this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		this.googleMap.getUiSettings().setZoomControlsEnabled(false);
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);

		googleMap.clear();

		// The my-location layer needs both the preference and a granted permission;
		// requestLocation then asks for permission or activates the tracker.
		if (AppPreferences.getInstance().getBoolean("LIVE_MAP_MY_LOC_ENABLED", false)) {
			myLocationProvider = new LocationTracker();
			map.setLocationSource(myLocationProvider);
			if (PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
					|| PermissionUtils.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				map.setMyLocationEnabled(true);
			}
			requestLocation();
		}

		clusterManager = new ClusterManager(this.getActivity(), googleMap);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Clustering uses a view-based algorithm sized to the screen in pixels.
		clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm(metrics.widthPixels, metrics.heightPixels));
		markerManager = new MarkerRenderer(getContext(), new maps.GoogleMapWrapper(googleMap), clusterManager, this, iconStyle);
		clusterManager.setRenderer(markerManager);
		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);
		clusterManager.setOnClusterInfoWindowClickListener(this);
		clusterManager.setOnClusterItemInfoWindowClickListener(this);
		// The map asks the cluster manager's MarkerManager for info windows, which passes
		// marker-collection markers on to this fragment's getInfoWindow.
		clusterManager.getMarkerCollection().setInfoWindowAdapter(this);
		googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
		googleMap.setOnMarkerClickListener(clusterManager);
		googleMap.setOnInfoWindowClickListener(clusterManager);
		// The cluster manager receives camera-idle events and re-clusters after each move.
		googleMap.setOnCameraIdleListener(clusterManager);
		googleMap.setOnCameraMoveStartedListener(this);
		googleMap.setOnCameraMoveListener(this);
		googleMap.setOnInfoWindowCloseListener(this);
		googleMap.setOnMapClickListener(this);
		if (listMode) {
			compassView.setVisibility(View.GONE);
		} else if (googleMap.getCameraPosition().bearing != 0.0f) {
			compassView.setVisibility(View.VISIBLE);
		} else {
			compassView.setVisibility(View.GONE);
		}

		if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else {
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}

		mapHelper.hideTempLegend();

		// Overlays need the map.overlays setting: "traffic" turns on the traffic layer, and any
		// other non-blank name adds a tile overlay sized to the map view.
		if (SettingsCache.getInstance().getBoolean("map.overlays", false)) {
			String layer = AppPreferences.getInstance().getString("SETTINGS_MAP_LAYER", null);
			if (!Utils.isBlankString(layer)) {
				if ("traffic".equalsIgnoreCase(layer)) {
					googleMap.setTrafficEnabled(true);
				} else {
					Utils.addTileOverlay(googleMap, layer, mapView.getMeasuredWidth(), mapView.getMeasuredHeight());
					if (!listMode) {
						mapHelper.updateTempLegend();
					}
				}
			}
		}

		try {
			// setMapStyle returns false when the style JSON cannot be parsed; a missing resource
			// throws instead.
			if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(BaseApplication.getAppContext(),
					Utils.getMapThemeResource()))) {
				FileLogger.error(getLogTag(), "Style parsing failed.");
			}
		} catch (Resources.NotFoundException e) {
			FileLogger.error(getLogTag(), "Can't find style.", e);
		}

		// This is the refresh the comment in refreshMap relies on once the map exists.
		refreshMap(true, false);
	}


	/**
	 * Static, so it is shared by every instance of this fragment; it guards allTrackees and
	 * filteredTrackees across the UI and RefreshHandler threads.
	 */
	private static final Object LOCK = new Object();

	@Override
	public void onClusterUpdated(Cluster cluster, Marker clusterMarker) {
		if (this.selectedTrackeeId != null && clusterMarker != null) {
			if (clusterMarker.isInfoWindowShown()) {
				for (MarkerItem item : (Collection<MarkerItem>) cluster.getItems()) {
					if (this.selectedTrackeeId.equals(item.getTrackedVehicle().trackeeId)) {
						this.selectedTrackeeId = null;
						clusterMarker.hideInfoWindow();
						break;
					}
				}
			}
		}
	}

	@Override
	public void onInfoWindowUpdated(MarkerItem item, Marker marker) {
		if (this.selectedTrackeeId != null) {
			if (selectedItem != null && selectedItem.equals(item) && marker != null) {
				marker.showInfoWindow();
			}
		}
	}

	private void onSmartResponseReceived(ChatResponseEvent event) {
		// The assistant's filter is applied, the indicator updated, and the trackees re-filtered
		// under LOCK before a forced redraw.
		FileLogger.debug(getLogTag(), "onSmartResponseReceived");
		filterHelper.setFilter(event);
		initViews();

		synchronized (LOCK) {
			filteredTrackees = filterHelper.filterVehicles(allTrackees, selectedGroupIds, selectedVehicleIds);
		}

		refreshMap(true, false);
	}

	private long getRefreshInterval() {
		// The preference is in seconds, 120 by default, and is converted to milliseconds: 120
		// becomes 120000.
		return AppPreferences.getInstance().getInt("LIVE_MAP_REFRESH_INTERVAL", 120) * 1000L;
	}

	/**
	 * Wraps the value's string form in single quotes and doubles any quote inside it, so a'b
	 * becomes 'a''b'.
	 */
	private static String sqlLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private void fetchGroups() {
		synchronized (LOCK) {
			// -1 means the count was never stored. When the total is known and the fetched count
			// has reached it, groups are skipped; otherwise trackee sync state is reset, because
			// the vehicles will be fetched again.
			int totalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
			int loadCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);
			if (totalCount != -1 && totalCount <= loadCount) {
				fetchVehicles();
				return;
			} else {
				TrackeeManager.getInstance().resetTrackeeForSync();
			}

			dataContainer.setVisibility(View.GONE);
			emptyDataLayout.setVisibility(View.VISIBLE);
			emptyDataLayout.setLoading(R.string.lm_loading_groups, true);

			CommunicationService.getInstance().enqueue(new FetchGroupCommTask(new CommunicationHandler() {
				@Override
				public void handleMessage(Message msg) {
					// what 0 reports a failure and leaves groupsLoaded false for a retry on
					// reconnect; what 1 continues the chain with fetchVehicles.
					switch (msg.what) {
						case 0:
							groupsLoaded = false;
							dataContainer.setVisibility(View.GONE);
							emptyDataLayout.showErrorFromMessage(msg);
							emptyDataLayout.setVisibility(View.VISIBLE);
							break;

						case 1:
							groupsLoaded = true;
							fetchVehicles();
							break;
					}
				}
			}));
		}
	}

	private void fetchVehicles() {
		// Groups count as loaded once this step is reached, including when fetchGroups skipped the
		// fetch.
		groupsLoaded = true;

		synchronized (LOCK) {
			// Checking sync due for partially loaded data.
			if (TrackeeManager.getInstance().isSyncDue()) {
				FileLogger.error(getLogTag(), "Vehicle data is stale. Reload.");
				TrackeeManager.getInstance().resetTrackeeForSync();
			}

			// Data already downloaded goes straight to onVehicleLoaded without a network call.
			if (TrackeeManager.getInstance().isAllTrackeeDownloaded()) {
				onVehicleLoaded();
				return;
			}

			dataContainer.setVisibility(View.GONE);
			emptyDataLayout.setVisibility(View.VISIBLE);
			emptyDataLayout.setLoading(R.string.lm_loading_vehicles, true);
			TrackeeManager.getInstance().fetchTrackees(-1, true, new VolleyCallback() {
				@Override
				public void onError(VolleyError error) {
					// Failure leaves vehiclesLoaded false, so a reconnect retries this step.
					vehiclesLoaded = false;
					dataContainer.setVisibility(View.GONE);
					emptyDataLayout.showErrorText(error.getMessage());
					emptyDataLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onResponse(Object response) {
					onVehicleLoaded();
				}
			});
		}
	}

	private void onVehicleLoaded() {
		// A group download that is still incomplete restarts the chain at fetchGroups and resets
		// the trackee sync fully.
		int groupTotalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
		int groupLoadCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);

		if (groupTotalCount == -1 || groupTotalCount > groupLoadCount) {
			fetchGroups();
			TrackeeManager.getInstance().resetTrackeeForFullSync();
			return;
		}

		if (TrackeeManager.getInstance().isSyncDue()) {
			FileLogger.error(getLogTag(), "onVehicleLoaded : Vehicle data is stale. Reload.");
			TrackeeManager.getInstance().resetTrackeeForSync();
		}

		// While trackees are not all downloaded, fetchVehicles is retried after 20 ms, but only if
		// the fragment is still attached.
		if (!TrackeeManager.getInstance().isAllTrackeeDownloaded()) {
			FileLogger.error(getLogTag(), "onVehicleLoaded : Trackees are not downloaded. Loading again.");
			if (emptyDataLayout != null && isAdded() && getActivity() != null) {
				emptyDataLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						fetchVehicles();
					}
				}, 20);
			}
			return;
		}

		vehiclesLoaded = true;
		if (!isAdded() || isDetached() || getActivity() == null) {
			FileLogger.error(getLogTag(), "Fragment might be removed or getting removed. Ignore further processing.");
			return;
		}

		synchronized (LOCK) {
			if (Utils.isBlankString(AppPreferences.getInstance().getString("LM_FILTER_ADDRESS", null))
					&& Utils.isBlankString(AppPreferences.getInstance().getString("LM_SELECTED_GROUPS", null))
					&& Utils.isBlankString(AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES", null))
			) {
				filterIndicator.setVisibility(View.GONE);
			} else {
				filterIndicator.setVisibility(View.VISIBLE);
			}

			int totalGroupCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
			// A total group count of zero and, after that, zero stored vehicles and assets each
			// replace the data views with an empty-state message.
			if (totalGroupCount == 0) {
				dataContainer.setVisibility(View.GONE);
				emptyDataLayout.restoreEmptyState(true);
				emptyDataLayout.setMessage(R.string.lm_no_group_msg);
				emptyDataLayout.setVisibility(View.VISIBLE);
				FileLogger.error(getLogTag(), "No group assigned to the user.");
				return;
			}

			if (TrackeeManager.getInstance().isAllTrackeeDownloaded() && (DatabaseManager.getInstance()
					.count(VehicleRecord.class, null) + DatabaseManager.getInstance().count(Asset.class, null)) == 0) {
				dataContainer.setVisibility(View.GONE);
				emptyDataLayout.restoreEmptyState(true);
				emptyDataLayout.setMessage(R.string.lm_no_vehicle_msg);
				emptyDataLayout.setVisibility(View.VISIBLE);
				FileLogger.error(getLogTag(), "No vehicles assigned to the user.");
				return;
			}

			emptyDataLayout.setVisibility(View.GONE);
			dataContainer.setVisibility(View.VISIBLE);

			// Since we have saved all the trackees in database. We can load
			// from database.
			String groupData = AppPreferences.getInstance().getString("LM_SELECTED_GROUPS", "");
			if (!Utils.isBlankString(groupData)) {
				// The saved group ids are checked against stored GroupInfo rows with GROUP_ID IN
				// ('a','b',...). If the count differs, say "a,b,c" saved but only a and b stored
				// (2 against 3), the selection and its user counts are dropped.
				selectedGroupIds = new ArrayList(Arrays.asList(groupData.split(",")));
			}
			if (groupData != null && !groupData.isEmpty()) {
				StringBuilder selectionQuery = new StringBuilder();
				// Generate the GROUP_ID IN ('id1',
				// 'id2'..'idN') string.
				selectionQuery.append("GROUP_ID").append(" IN").append(" (");
				for (int i = 0; i < selectedGroupIds.size(); i++) {
					selectionQuery.append(sqlLiteral(selectedGroupIds.get(i)));
					if (i < selectedGroupIds.size() - 1) {
						selectionQuery.append(",");
					}
				}
				selectionQuery.append(")");

				if (selectedGroupIds.size() != DatabaseManager.getInstance().count(GroupInfo.class,
						selectionQuery.toString())) {
					AppPreferences.getInstance().remove("LM_SELECTED_GROUPS");
					AppPreferences.getInstance().remove("LM_TOTAL_USER_COUNT");
					AppPreferences.getInstance().remove("LM_FETCHED_USER_COUNT");
					selectedGroupIds = null;
				}
			}

			groupData = AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES", "");
			if (!Utils.isBlankString(groupData)) {
				selectedVehicleIds = new ArrayList(Arrays.asList(groupData.split(",")));
			}

			// LOCK is already held here; Java monitors are re-entrant, so the inner block does not
			// block.
			synchronized (LOCK) {
				if (allTrackees != null && !allTrackees.isEmpty()) {
					Iterator it = allTrackees.iterator();
					// Trackees without a matching VehicleRecord or Asset row are removed from
					// allTrackees before filtering.
					while (it.hasNext()) {
						Trackee trackee = (Trackee) it.next();
						String query = new StringBuilder().append("TRACKEE_ID").append("=")
								.append(sqlLiteral(trackee.getTrackeeId())).toString();
						int count = DatabaseManager.getInstance().count(VehicleRecord.class, query)
								+ DatabaseManager.getInstance().count(Asset.class, new StringBuilder()
								.append("TRACKEE_ID").append("=")
								.append(sqlLiteral(trackee.getTrackeeId())).toString());
						boolean orphaned = count == 0;
						if (orphaned) {
							it.remove();
						}
					}
				}

				filteredTrackees = filterHelper.filterVehicles(allTrackees, selectedGroupIds, selectedVehicleIds);
				refreshMap(true, false);
			}

			// Live sync or the API poll starts only after the first redraw from stored data.
			refreshNetwork();
		}
	}

	private void startRefreshTimer() {
		// Any running countdown is cancelled first, so only one timer runs at a time; an interval
		// of zero starts none.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		if (getRefreshInterval() == 0) {
			return;
		}

		countDownTimer = new CountDownTimer(getRefreshInterval(), 1000) {
			@Override
			public void onFinish() {
				try {
					timerView.setText(R.string.lm_refreshing);
					if (canRefreshLive()) {
						refreshMap(true, true);
					} else {
						// Refresh vm data.
						networkHelper.requestLiveMapData();
					}
				} catch (Exception exp) {
					FileLogger.error(getLogTag(), "Error while executing timer onFinish.", exp);
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				long seconds = (millisUntilFinished / 1000);
				long minutes = seconds % 3600 / 60;
				seconds = seconds % 60;
				if (refreshLaterText == null) {
					refreshLaterText = BaseApplication.getAppContext().getString(R.string.lm_refresh_later);
				}
				timerView.setText(String.format(Locale.US, refreshLaterText,
						String.format(Locale.US, "%02d", minutes) + ":" + String.format(Locale.US, "%02d", seconds)));
			}
		}.start();
	}


	private void refreshNetwork() {
		// networkHelper is null between onPause and onResume, so the call is ignored then.
		if (networkHelper == null) {
			FileLogger.error(getLogTag(), "NetworkHelper is null. Fragment is destroyed. Ignore call.");
			return;
		}
		timerView.setText(R.string.lm_refreshing);

		if (canRefreshLive()) {
			try {
				// A RuntimeException from starting sync shows an error dialog whose OK button
				// leaves for home; no fallback poll is made.
				networkHelper.startFirebaseSync();
			} catch (RuntimeException re) {
				AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.lm_node_missing_error,
						R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								AppNavigator.getInstance().goHome();
							}
						});
				return;
			}
		} else {
			// Refresh vm data.
			networkHelper.makeLiveMapCall(true);
		}
	}

	public boolean onClusterItemSelected(final MarkerItem item) {
		// An active search is cleared and the selected vehicle is focused.
		if (filterHelper.getSearchText() != null) {
			animateHeaderSwap(true);
			searchTextBox.removeTextChangedListener(this);
			searchTextBox.setText(null);
			filterHelper.setSearchText(null);
			int p = filteredTrackees.size();
			synchronized (LOCK) {
				filteredTrackees = filterHelper.filterVehicles(allTrackees, selectedGroupIds, selectedVehicleIds);
			}
			selectedTrackeeId = item.getTrackedVehicle().trackeeId;
			// p is the result count before the search was cleared; with a single result the
			// marker's window is opened directly.
			if (p == 1) {
				Marker marker = markerManager.getMarker(item);
				if (marker != null) {
					marker.showInfoWindow();
				} else {
					FileLogger.error(getLogTag(), "onClusterItemClick Marker not found.");
				}
			}

			refreshMap(true, false);
			return true;
		}
		selectedItem = null;
		return false;
	}

	public void showInfoDialog(MarkerItem item) {
		// Only one action dialog exists at a time: the previous one is dismissed before a new one
		// is built.
		if (infoDialog != null) {
			infoDialog.dismissDialog();
			infoDialog = null;
		}

		AppDialog.Builder builder = new AppDialog.Builder(getContext());
		builder.setTitle(R.string.lm_info_title);
		builder.setCancelable(true);

		// create view and assign onclick listener.
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.live_map_info_click_layout, null);
		final Trackee trackee = item.getVehicle();
		// Contact driver is offered only for trackees with a user id, and breadcrumb only when
		// REPORTS_BREADCRUMB is on.
		if (Utils.isBlankString(trackee.userId)) {
			layout.findViewById(R.id.lm_info_contact_driver).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.lm_info_contact_driver).setVisibility(View.VISIBLE);
		}

		layout.findViewById(R.id.lm_info_settings).setVisibility(View.VISIBLE);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every button dismisses the dialog first; cancel matches none of the branches, so
				// it only closes the dialog.
				if (infoDialog != null) {
					infoDialog.dismissDialog();
					infoDialog = null;
				}
				if (v.getId() == R.id.lm_info_trips) {
					LiveMapFilter.openTrips(trackee);
				} else if (v.getId() == R.id.lm_info_contact_driver) {
					LiveMapFilter.contactDriver(trackee);
				} else if (v.getId() == R.id.lm_info_settings) {
					LiveMapFilter.openVehicleInfo(trackee);
				} else if (v.getId() == R.id.lm_info_navigate) {
					LiveMapFilter.openDirections(trackee);
				} else if (v.getId() == R.id.lm_info_breadcrumb) {
					if (SettingsCache.getInstance().getBoolean("REPORTS_BREADCRUMB", false)) {
						LiveMapFilter.openBreadcrumb(trackee);
					} else {
						AppNavigator.getInstance().showAlert(R.string.error, R.string.bc_disable_msg);
					}
				}
			}
		};

		layout.findViewById(R.id.lm_info_trips).setOnClickListener(clickListener);
		layout.findViewById(R.id.lm_info_contact_driver).setOnClickListener(clickListener);
		layout.findViewById(R.id.lm_info_settings).setOnClickListener(clickListener);
		layout.findViewById(R.id.lm_info_navigate).setOnClickListener(clickListener);
		layout.findViewById(R.id.lm_info_cancel).setOnClickListener(clickListener);
		layout.findViewById(R.id.lm_info_breadcrumb).setOnClickListener(clickListener);
		if (SettingsCache.getInstance().getBoolean("REPORTS_BREADCRUMB", false)) {
			layout.findViewById(R.id.lm_info_breadcrumb).setVisibility(View.VISIBLE);
		} else {
			layout.findViewById(R.id.lm_info_breadcrumb).setVisibility(View.GONE);
		}
		builder.setView(layout);

		infoDialog = builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// With the assistant enabled, the map is registered with GarleVioManager using the
		// suggestion list, and its responses are sent to onSmartResponseReceived.
		if (SettingsCache.getInstance().getBoolean("AFM_ASSISTANT", false)) {
			List<String> suggestions = Arrays.asList(getResources().getStringArray(R.array.lm_smart_assist_suggestions));
			GarleVioManager.getInstance().attachMap(this, ViewMode.LIVE_MAP, suggestions, event -> {
				onSmartResponseReceived(event);
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_live_maps, container, false);

		// Load flags and selections are reset for each new view, so onResume runs the loading
		// chain again.
		cameraMovedByUser = false;
		selectedGroupIds = null;
		selectedVehicleIds = null;
		groupsLoaded = false;
		vehiclesLoaded = false;

		// liveSyncEnabled is read once per fragment instance, because onCreate resets
		// preferencesLoaded.
		if (!preferencesLoaded) {
			liveSyncEnabled = Utils.isCfsAfmEnabled();
			preferencesLoaded = true;
			FileLogger.debug(getLogTag(), "Loading the pref again.");
		}

		ConnectivityReceiver.getInstance().addListener(this);
		int iconPreference = SettingsCache.getInstance().getInt("vehicle.icon.live.maps", 0);
		// Icon preference 1 selects LEGACY, 2 selects ICON_ONLY, and any other value selects
		// ICON_WITH_LABEL.
		switch (iconPreference) {
			case 1:
				iconStyle = MapIconStyle.LEGACY;
				break;
			case 2:
				iconStyle = MapIconStyle.ICON_ONLY;
				break;
			default:
				iconStyle = MapIconStyle.ICON_WITH_LABEL;
				break;
		}

		headerContainer = view.findViewById(R.id.lm_header_actn_container);
		searchContainer = view.findViewById(R.id.lm_search_container);
		searchTextBox = view.findViewById(R.id.lm_search_text_box);
		filterIndicator = view.findViewById(R.id.lm_header_filter_active_indicator);
		timerView = view.findViewById(R.id.lm_timer_view);

		compassContainer = view.findViewById(R.id.legend_compass_container);
		mapToggleButton = view.findViewById(R.id.lm_map_toggle);
		reboundButton = view.findViewById(R.id.lm_map_rebound);
		GarleVioButton garleVioButton = view.findViewById(R.id.lm_smart_assist_btn);

		if (SettingsCache.getInstance().getBoolean("AFM_ASSISTANT", false)) {
			garleVioButton.setVisibility(View.VISIBLE);

			GarleVioManager.getInstance().attachButton(garleVioButton);
		} else {
			garleVioButton.setVisibility(View.GONE);
		}

		// EmptyState.
		emptyDataLayout = view.findViewById(R.id.lm_no_data_view);
		emptyDataLayout.setup(R.drawable.nodata_ic_err, R.string.lm_no_group_msg);

		dataContainer = view.findViewById(R.id.lm_data_container);

		listView = view.findViewById(R.id.lm_list_view);
		// A blank footer adds space below the last list row.
		Space footer = new Space(getActivity());
		float height = getResources().getDimension(R.dimen.lm_list_footer_height);
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) height));
		listView.addFooterView(footer);

		listContainer = view.findViewById(R.id.lm_list_container);
		listEmptyView = view.findViewById(R.id.lm_list_empty_error);

		mapView = view.findViewById(R.id.lm_mapview);
		compassView = view.findViewById(R.id.lm_map_compass);

		// MapView needs its lifecycle calls forwarded, starting with onCreate; onStart, onResume,
		// onPause, onStop, onLowMemory, onDestroy and onSaveInstanceState below do the same.
		mapView.onCreate(savedInstanceState);
		Utils.addGoogleMapsTermsLink(mapView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);

		mapHelper.bindViews(view);

		if (iconStyle == MapIconStyle.LEGACY) {
			((FloatingActionButton) view.findViewById(R.id.lm_map_legends)).hide();
		} else {
			((FloatingActionButton) view.findViewById(R.id.lm_map_legends)).show();
		}

		listAdapter = new LiveMapListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		mapView.getMapAsync(this);

		// Attach listeners.
		view.findViewById(R.id.lm_header_actn_refresh).setOnClickListener(this);
		view.findViewById(R.id.lm_header_actn_search).setOnClickListener(this);
		view.findViewById(R.id.lm_header_actn_filter).setOnClickListener(this);
		view.findViewById(R.id.lm_header_actn_settings).setOnClickListener(this);
		view.findViewById(R.id.lm_map_rebound).setOnClickListener(this);
		view.findViewById(R.id.lm_map_toggle).setOnClickListener(this);
		view.findViewById(R.id.lm_search_close_btn).setOnClickListener(this);
		view.findViewById(R.id.lm_map_legends).setOnClickListener(this);
		compassView.setOnClickListener(this);
		this.searchTextBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only this action dismisses the legend popup; returning false lets the text box
				// handle the touch as usual.
				if (1 == event.getAction()) {
					mapHelper.dismissPopup();
				}
				return false;
			}
		});
		// If a filter is applied to the map, release the smart assist filter.
		if (!Utils.isBlankString(AppPreferences.getInstance().getString("LM_FILTER_ADDRESS", null))
				|| !Utils.isBlankString(AppPreferences.getInstance().getString("LM_SELECTED_GROUPS", null))
				|| !Utils.isBlankString(
				AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES", null))) {
			try {
				GarleVioManager.getInstance().releaseMap();
			} catch (Exception exp) {
				FileLogger.error(getLogTag(), "Error clearing smart filter.", exp);
			}
		}

		// load filter.
		filterHelper.loadFilter();
		filterHelper.setSearchText(null);

		// The initial mode comes from listMode, which onCreate set from APP_LIVE_MAP_DEFAULT_VIEW
		// and toggles may have changed since.
		if (listMode) {
			mapView.setVisibility(View.GONE);
			reboundButton.hide();
			compassContainer.setVisibility(View.GONE);
			mapHelper.hideTempLegend();
			listContainer.setVisibility(View.VISIBLE);
			mapToggleButton.setImageResource(R.drawable.fab_ic_map);
		} else {
			listContainer.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
			compassContainer.setVisibility(View.VISIBLE);
			mapHelper.updateTempLegend();
			mapToggleButton.setImageResource(R.drawable.fab_ic_list);
			if (!filteredTrackees.isEmpty() || filterHelper.getAddressLatLng() != null) {
				reboundButton.show();
			}
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The background thread that serves RefreshHandler; onDestroy ends it.
		handlerThread = new HandlerThread("LiveMaps");
		handlerThread.start();

		refreshHandler = new RefreshHandler(handlerThread.getLooper());

		filterHelper = new LiveMapFilter();
		mapHelper = new LiveMapLegend();
		preferencesLoaded = false;
		firstRefreshTime = 0;
		lastRefreshTime = 0;
		filteredTrackees = new ArrayList<>();
		// Stored API time and user counts are removed, so paging state starts fresh for this
		// fragment.
		AppPreferences.getInstance().remove("LM_LAST_API_TIME");
		AppPreferences.getInstance().remove("LM_TOTAL_USER_COUNT");
		AppPreferences.getInstance().remove("LM_FETCHED_USER_COUNT");
		// A default view preference of 1 opens the list; anything else opens the map.
		boolean defaultValue = AppPreferences.getInstance().getInt("APP_LIVE_MAP_DEFAULT_VIEW",
				0) == 1;
		listMode = defaultValue;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mapView != null) {
			mapView.onPause();
		}

		if (infoDialog != null && infoDialog.isDialogShowing()) {
			infoDialog.dismissDialog();
			infoDialog = null;
		}

		if (LiveMapFilter.contactDialog != null) {
			LiveMapFilter.contactDialog.dismiss();
		}

		// The network helper is disposed of on every pause; onResume creates a new one. That stops
		// updates while the fragment is hidden.
		this.networkHelper.cleanup();
		this.networkHelper = null;

		if (AppPreferences.getInstance().getBoolean("LIVE_MAP_MY_LOC_ENABLED", false)) {
			if (myLocationProvider != null) {
				myLocationProvider.deactivate();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}

		if (networkHelper == null) {
			networkHelper = new LiveMapNetworkHelper(this);
		}

		int totalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
		int loadCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);
		// Resume rejoins the loading chain: groups if not loaded or incomplete, vehicles if not
		// loaded or stale, and otherwise a redraw plus a network refresh.
		if (!groupsLoaded || totalCount == -1 || totalCount > loadCount) {
			fetchGroups();
			groupsLoaded = true;
		} else {
			if (!vehiclesLoaded || TrackeeManager.getInstance().isSyncDue()) {
				fetchVehicles();
				vehiclesLoaded = true;
			} else {
				refreshMap(true, false);
				refreshNetwork();
			}
		}

		if (Utils.isBlankString(AppPreferences.getInstance().getString("LM_FILTER_ADDRESS", null))
				&& Utils.isBlankString(AppPreferences.getInstance().getString("LM_SELECTED_GROUPS", null))
				&& Utils.isBlankString(AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES", null))

		) {
			// With no saved filters, the indicator still shows when the sort option is not
			// LATEST_EVENT.
			if (AppPreferences.getInstance().getInt("APP_LIVE_MAP_SORT_OPTION",
					LiveMapFilter.SortOption.LATEST_EVENT.getSortIndex()) == LiveMapFilter.SortOption.LATEST_EVENT.getSortIndex()) {
				filterIndicator.setVisibility(View.GONE);
			} else {
				filterIndicator.setVisibility(View.VISIBLE);
			}
		} else {
			filterIndicator.setVisibility(View.VISIBLE);
		}

		if (AppPreferences.getInstance().getBoolean("LIVE_MAP_MY_LOC_ENABLED", false) && PermissionUtils.isGranted(
				Manifest.permission.ACCESS_COARSE_LOCATION)) {
			if (myLocationProvider != null && myLocationProvider.getMapListener() != null && Utils.isLocationEnabled()) {
				myLocationProvider.activate(myLocationProvider.getMapListener());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			try {
				// Exceptions from the map view's state saving are ignored.
				mapView.onSaveInstanceState(outState);
			} catch (Exception exp) {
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
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {
	}

}
