/*
 * Shows the live progress of an active roadside-assistance request: a map with markers for the
 * user, the service center and the mechanic, ETA and status widgets, and a bottom sheet with the
 * mechanic's name, phone and company. initViews rebuilds everything from JSON kept in
 * AppPreferences. It uses the status data when present, otherwise the original request data, and
 * with neither it navigates back. onMapReady and onResume both call initViews, which returns early
 * until the map exists and the fragment is resumed, so whichever comes last does the drawing.
 * activeDialog holds the single dialog on screen, and the terminal dialogs clear the stored
 * request keys before going back.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.AllStateVolleyRequests;
import com.evvivan.smartfleet.ui.fragments.utilities.UtilitiesFragment;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.RoadsideServiceType;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.evvivan.smartfleet.utility.pojo.AllStateDealer;
import com.evvivan.smartfleet.utility.pojo.AllStateServiceStatusData;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;
import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import com.google.android.gms.maps.CameraUpdateFactory;
import maps.GoogleMapWrapper;
import maps.GoogleMapWrapper.MapCameraListener;
import maps.GoogleMapWrapper.MapClickListener;
import maps.GoogleMapWrapper.MapInfoWindowListener;
import maps.GoogleMapWrapper.MapLoadedListener;
import maps.GoogleMapWrapper.MapLongClickListener;
import maps.GoogleMapWrapper.MapReadyListener;
import maps.MapEventListener;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Registers itself as the listener for map, marker, camera, info-window and view clicks. Every
 * callback reads or updates the shared map, bottom-sheet and dialog fields below on the UI thread.
 */
public class ARSTrackingFragment extends FleetBaseFragment implements MapEventListener, View.OnClickListener, MapReadyListener, MapLoadedListener, MapCameraListener, MapLongClickListener, MapClickListener, MapInfoWindowListener
{
	/**
	 * Built in onCreateView and used here only to parse the status and request JSON held in
	 * preferences.
	 */
	private Gson gson;

	/**
	 * Set in onMapReady and nulled in onDestroyView and onDestroy. initViews and adjustMapBounds
	 * both check it for null before touching the map.
	 */
	private GoogleMapWrapper googleMap;

	private ImageView compassButton;

	/**
	 * The one dialog currently tracked. Each new dialog dismisses the showing one first, and
	 * onDestroyView dismisses whatever is left so no window outlives the view.
	 */
	private AppDialog activeDialog;

	private View expandArrow;
	private MapView mapView;
	private TextView statusView, etaView;
	private ImageView mechanicPhoto;
	private LoaderTextView mechanicNameView, mechanicPhoneView, companyNameView;

	private View callButton;

	/**
	 * Bounds of the markers from the latest initViews run. They are kept so the recenter button
	 * can re-fit the camera without rebuilding the markers.
	 */
	private LatLngBounds.Builder boundsBuilder;

	private BottomSheetBehavior bottomSheetBehavior;

	/**
	 * Set when a camera move starts with reason 1. onCameraChanged then reveals the compass button
	 * once the bearing leaves zero, and clears the flag.
	 */
	private boolean compassPending;

	/**
	 * Marker whose info contents were last built by getInfoContents. The recenter button hides its
	 * window, and it is cleared when that window closes.
	 */
	private Marker selectedInfoMarker;

	/**
	 * Guarantees the provider-not-found dialog appears at most once per fragment instance, even
	 * though initViews reruns on every resume and refresh.
	 */
	private boolean providerNotFoundShown = false;

	@Override
	public boolean isFullScreen()
	{
		return true;
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.ars_title);
	}

	@Override
	public String getLogTag()
	{
		return "ARSTrackingFragment";
	}

	@Override
	public String getServiceName()
	{
		return "AllStateRescueService";
	}

	/**
	 * When the app comes back to the foreground without the utilities screen in the back stack,
	 * this screen pops itself.
	 */
	@Override
	public void onReturnedToForeground()
	{
		if (!AppNavigator.getInstance().isFragmentInStack(UtilitiesFragment.class.getName()))
			AppNavigator.getInstance().goBack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Gson is configured to accept NaN and infinite doubles. The same instance is reused for
		// every parse in this fragment.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.serializeSpecialFloatingPointValues();
		gson = gsonBuilder.create();

		View layout = inflater.inflate(R.layout.fragment_ars_tracking, container, false);
		View widgetEta = layout.findViewById(R.id.ars_tracking_eta_widget);
		((ImageView) widgetEta.findViewById(R.id.ars_tracking_widget_icon)).setImageResource(R.drawable.ars_ic_tracking_eta);
		((TextView) widgetEta.findViewById(R.id.ars_tracking_widget_title)).setText(R.string.ars_tracking_eta_title);
		etaView = widgetEta.findViewById(R.id.ars_tracking_widget_text);

		View widgetStatus = layout.findViewById(R.id.ars_tracking_status_widget);
		((ImageView) widgetStatus.findViewById(R.id.ars_tracking_widget_icon)).setImageResource(R.drawable.ars_ic_tracking_status);
		((TextView) widgetStatus.findViewById(R.id.ars_tracking_widget_title)).setText(R.string.ars_tracking_status_title);
		statusView = widgetStatus.findViewById(R.id.ars_tracking_widget_text);

		mapView = layout.findViewById(R.id.ars_tracking_mapview);
		// MapView must receive the fragment's lifecycle calls. onCreate has to come before
		// getMapAsync, and onStart, onResume, onPause, onStop and onDestroy are forwarded below.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		AppUtils.addGoogleMapsTermsLink(mapView, 51, 2);

		compassButton = layout.findViewById(R.id.ars_tracking_compass_button);

		mechanicNameView = layout.findViewById(R.id.ars_tracking_mechanic_name);
		mechanicNameView.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
		companyNameView = layout.findViewById(R.id.ars_tracking_company_name);
		companyNameView.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA.getName()));
		mechanicPhoneView = layout.findViewById(R.id.ars_tracking_mechanic_phone);
		mechanicPhoneView.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
		mechanicPhoto = layout.findViewById(R.id.ars_tracking_mechanic_pic);

		callButton = layout.findViewById(R.id.ars_tracking_mechanic_btn_call);
		// Starts with an empty number, so tapping Call before any status data arrives shows the
		// missing-number alert instead of dialing.
		callButton.setTag("");
		callButton.setOnClickListener(this);
		layout.findViewById(R.id.ars_tracking_btn_cancel_request).setOnClickListener(this);
		layout.findViewById(R.id.ars_tracking_recenter_map).setOnClickListener(this);
		compassButton.setOnClickListener(this);

		View bottomSheet = layout.findViewById(R.id.ars_tracking_driver_info_container);
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		// The sheet starts hideable. setDriverInfoExpanded later makes it non-hideable with a peek
		// height, and the map, marker and recenter handlers only collapse it in that state.
		bottomSheetBehavior.setHideable(true);
		bottomSheetBehavior.addBottomSheetCallback(createBottomSheetCallback());
		expandArrow = layout.findViewById(R.id.ars_tracking_info_expand_image);
		// Raises the arrow above its siblings so the sheet content does not cover it.
		expandArrow.bringToFront();

		// Starts updates for the stored request ID, passing an empty string when none is stored.
		// It then asks for location settings with request code 1007.
		AllStateVolleyRequests.startServiceUpdates(AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_ID", ""));
		StringUtils2.requestLocationSettings(getActivity(), 1007);
		return layout;
	}

	private BottomSheetBehavior.BottomSheetCallback createBottomSheetCallback()
	{
		return new BottomSheetBehavior.BottomSheetCallback()
		{
			@Override
			public void onSlide(View bottomSheet, float slideOffset)
			{
				// Maps the slide offset to a rotation. Collapsed (offset 0) gives 0°, fully
				// expanded (offset 1) gives 180°, and half-way (0.5) gives 90°, so the arrow flips
				// as the sheet opens.
				expandArrow.setRotation(180 * slideOffset);
			}

			@Override
			public void onStateChanged(View bottomSheet, int newState)
			{

			}
		};
	}

	@Override
	public void onStateChanged(int reason)
	{
		// Only camera moves started with reason 1 arm the compass. Other reasons leave it hidden.
		if (reason == 1)
			compassPending = true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Tears the map down again in case onDestroyView did not already null it. A
		// NullPointerException from MapView.onDestroy is swallowed so the rest of the teardown
		// still runs.
		if (mapView != null)
		{
			try
			{
				mapView.onDestroy();
			}
			catch (NullPointerException ex)
			{
				// Suppress.
			}
		}

		googleMap = null;
		mapView = null;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Detaches the camera listeners so late map callbacks do not reach views that are already
		// destroyed.
		if (googleMap != null)
		{
			googleMap.setOnCameraMoveStartedListener(null);
			googleMap.setOnCameraMoveListener(null);
		}

		if (mapView != null)
		{
			try
			{
				mapView.onDestroy();
			}
			catch (NullPointerException ex)
			{
				// Suppress.
			}
			googleMap = null;
			mapView = null;
		}

		// Dismissing here keeps a dialog from outliving its window once the view is gone.
		if (activeDialog != null)
		{
			activeDialog.dismiss();
			activeDialog = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (mapView != null)
			mapView.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mapView != null)
			mapView.onResume();

		// Redraws from the latest stored data on each resume. It does nothing until onMapReady has
		// set googleMap.
		initViews();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (mapView != null)
			mapView.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (mapView != null)
			mapView.onStop();
	}

	@Override
	public void onMapReady(GoogleMapWrapper googleMap)
	{
		this.googleMap = googleMap;

		this.googleMap.getUiSettings().setZoomControlsEnabled(false);
		this.googleMap.getUiSettings().setCompassEnabled(false);
		this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);
		this.googleMap.setBuildingsEnabled(false);

		// The satellite preference chooses between two map types. The default is false.
		if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false))
			this.googleMap.setMapType(4);
		else
			this.googleMap.setMapType(1);

		try
		{
			// setMapStyle returns false when the style JSON does not parse, and a missing raw
			// resource throws NotFoundException. Both are only logged, and the map keeps its
			// default style.
			if (!this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(BaseApplication.getAppContext(), AppUtils.getMapThemeResource())))
			{
				FileLogger.error("ARSTrackingFragment", "Style parsing failed.");
			}
		}
		catch (Resources.NotFoundException ex)
		{
			FileLogger.error("ARSTrackingFragment", "Can't find style.", ex);
		}

		// The long-click listener is not registered, so onMapLongClick is never triggered by this
		// map.
		this.googleMap.setOnMarkerClickListener(this);
		this.googleMap.setOnMapClickListener(this);
		this.googleMap.setInfoWindowAdapter(this);
		this.googleMap.setOnCameraMoveStartedListener(this);
		this.googleMap.setOnCameraMoveListener(this);

		// Covers the case where the fragment was already resumed before the map finished loading.
		initViews();
	}

	@Override
	public void initViews()
	{
		// Both callers reach this guard. The full redraw happens only once the map is ready and
		// the fragment is resumed.
		if (googleMap == null || !isResumed())
			return;

		// Removes every marker so each run redraws from scratch, with fresh bounds.
		googleMap.clear();

		LatLngBounds.Builder bounds = new LatLngBounds.Builder();

		String rawStatusData = AppPreferences.getInstance().getString("ARS_ACTIVE_STATUS_DATA", null);

		LatLng userLocation;
		LatLng serviceCenterLocation;
		LatLng mechanicLocation;
		// Live status data takes priority. The original request data is only a fallback for before
		// the first status arrives.
		if (!AppUtils.isBlankString(rawStatusData))
		{
			AllStateServiceStatusData statusData = gson.fromJson(rawStatusData, AllStateServiceStatusData.class);

			if (statusData.getJob().getUserLocation() != null)
				userLocation = statusData.getJob().getUserLocation().getLatLng();
			else
				userLocation = null;

			if (statusData.getJob().getServiceCenterLocation() != null)
				serviceCenterLocation = statusData.getJob().getServiceCenterLocation().getLatLng();
			else
				serviceCenterLocation = null;

			// A mechanic marker is drawn only when the mechanic object has both a latitude and a
			// longitude.
			if (statusData.getMechanic() != null && statusData.getMechanic().getLatitude() != null && statusData.getMechanic().getLongitude() != null)
				mechanicLocation = new LatLng(statusData.getMechanic().getLatitude(), statusData.getMechanic().getLongitude());
			else
				mechanicLocation = null;

			etaView.setText(statusData.getEta());

			// Mechanic Name.
			if (statusData.getMechanic() != null && !AppUtils.isBlankString(statusData.getMechanic().getName()))
				mechanicNameView.setText(statusData.getMechanic().getName(), TextView.BufferType.NORMAL);
			else if (statusData.getProvider() != null && !AppUtils.isBlankString(statusData.getProvider().getContactName()))
				mechanicNameView.setText(statusData.getProvider().getContactName(), TextView.BufferType.NORMAL);
			else
				mechanicNameView.resetLoader();

			// Mechanic photo.
			if (statusData.getMechanic() != null && !AppUtils.isBlankString(statusData.getMechanic().getPhotoUrl()))
			{
				// The photo is replaced only when a URL is present, otherwise the previous image
				// stays. The no-picture drawable is handed to ProfilePicUtils with the URL.
				ProfilePicUtils.displayImage(mechanicPhoto, statusData.getMechanic().getPhotoUrl(), R.drawable.score_ic_nopic);
			}

			// Mechanic number.
			if (statusData.getMechanic() != null && !AppUtils.isBlankString(statusData.getMechanic().getPhone()))
			{
				mechanicPhoneView.setText(statusData.getMechanic().getPhone(), TextView.BufferType.NORMAL);
				// The tag is the number that onClick dials when Call is tapped.
				callButton.setTag(statusData.getMechanic().getPhone());
				callButton.setVisibility(View.VISIBLE);
			}
			else if (statusData.getProvider() != null && !AppUtils.isBlankString(statusData.getProvider().getContactNumber()))
			{
				mechanicPhoneView.setText(statusData.getProvider().getContactNumber(), TextView.BufferType.NORMAL);
				callButton.setTag(statusData.getProvider().getContactNumber());
				callButton.setVisibility(View.VISIBLE);
			}
			else
			{
				// With no number from either source, a "--" placeholder appears only if a name is
				// already shown; otherwise the loading shimmer resets. INVISIBLE keeps the
				// button's space in the layout.
				if (!AppUtils.isBlankString(mechanicNameView.getText().toString()))
				{
					mechanicPhoneView.setText("--", TextView.BufferType.NORMAL);
					callButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					mechanicPhoneView.resetLoader();
					callButton.setVisibility(View.INVISIBLE);
				}
			}

			// Service Center Name.
			if (statusData.getProvider() != null && !AppUtils.isBlankString(statusData.getProvider().getCompanyName()))
				companyNameView.setText(statusData.getProvider().getCompanyName(), TextView.BufferType.NORMAL);
			else if (!AppUtils.isBlankString(mechanicNameView.getText().toString()))
				companyNameView.setText("--", TextView.BufferType.NORMAL);
			else
				companyNameView.resetLoader();

			// The status is upper-cased, so matching ignores case. A value not listed falls to
			// default and shows the booked text, and CANCELLED is the one case that leaves the
			// sheet unexpanded.
			switch (statusData.getJob().getStatus().toUpperCase())
			{
				case "LOADED":
					statusView.setText(R.string.ars_status_loaded);
					setDriverInfoExpanded(true);
					break;

				case "APPROACHING":
					statusView.setText(R.string.ars_status_approaching);
					setDriverInfoExpanded(true);
					break;

				case "CANCELLED":
					statusView.setText(R.string.ars_status_cancelled);
					// Stops updates before the dialog appears. The dialog's OK button then clears
					// the stored request keys and goes back.
					AllStateVolleyRequests.stopServiceUpdates();
					showStatusDialog(R.drawable.ars_ic_err, R.string.ars_tracking_cancelled_title, R.string.ars_tracking_cancelled_msg);
					break;

				case "COMPLETED":
					statusView.setText(R.string.ars_status_completed);
					setDriverInfoExpanded(true);
					AllStateVolleyRequests.stopServiceUpdates();
					showStatusDialog(R.drawable.ars_ic_done, R.string.ars_tracking_completed_title, R.string.ars_tracking_completed_msg);
					break;

				case "ARRIVED ONSITE":
					statusView.setText(R.string.ars_status_arrived);
					setDriverInfoExpanded(true);
					break;

				case "EN-ROUTE":
					statusView.setText(R.string.ars_status_enroute);
					setDriverInfoExpanded(true);
					break;

				case "DROP LOCATION":
					statusView.setText(R.string.ars_status_drop_location);
					setDriverInfoExpanded(true);
					break;

				case "ACCEPTED":
					statusView.setText(R.string.ars_status_accepted);
					setDriverInfoExpanded(true);

					break;

				case "BOOKED":
					statusView.setText(R.string.ars_status_booked);
					setDriverInfoExpanded(true);
					break;

				case "NEW JOB":
					statusView.setText(R.string.ars_status_new_job);
					setDriverInfoExpanded(true);

					// No provider has taken the job within eight minutes.
					if (!providerNotFoundShown && System.currentTimeMillis() - statusData.getJob().getCreatedAt().getTime() >= 480000L)
					{
						// The check compares milliseconds elapsed since createdAt with 480000,
						// which is 8 × 60 × 1000. For example, a job created 9 minutes ago gives
						// 540000, so the dialog shows. Any dialog already on screen is dismissed
						// first.
						if (activeDialog != null && activeDialog.isShowing())
							activeDialog.dismiss();

						AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
						View customHeader = LayoutInflater.from(getActivity()).inflate(R.layout.ars_error_dialog_view, null);
						((TextView) customHeader.findViewById(R.id.ars_err_dialog_title)).setText(R.string.ars_tracking_provider_not_found_title);
						((TextView) customHeader.findViewById(R.id.ars_err_dialog_msg)).setText(R.string.ars_tracking_provider_not_found_msg);
						dialogBuilder.setView(customHeader);
						dialogBuilder.setCancelable(false);
						// OK only closes the dialog. The negative Call button dials the support
						// line.
						dialogBuilder.setPositiveButton(R.string.ok, null);
						dialogBuilder.setNegativeButton(R.string.call, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								try
								{
									AppUtils.dialNumber("8005550100");
								}
								catch (Exception ex)
								{
									// Any failure to dial becomes a short toast instead of a
									// crash.
									Toast.makeText(BaseApplication.getAppContext(), "Error while calling.", Toast.LENGTH_SHORT).show();
								}
							}
						});

						activeDialog = dialogBuilder.show();

						// Set after showing, so later refreshes in the NEW JOB state do not raise
						// the dialog again.
						providerNotFoundShown = true;
					}
					break;

				default:
					statusView.setText(R.string.ars_status_booked);
					break;
			}
		}
		else
		{
			String rawRequestData = AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_DATA", null);
			// With neither status nor request data, there is nothing to track. Going back is
			// posted on the arrow view with a 100 ms delay, and the isResumed check skips it if
			// the fragment was paused meanwhile. The early return skips marker drawing.
			if (AppUtils.isBlankString(rawRequestData))
			{
				expandArrow.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (isResumed())
							AppNavigator.getInstance().goBack();
					}
				}, 100);
				return;
			}

			// The request JSON is read from preferences again here rather than reusing
			// rawRequestData.
			RoadsideAssistanceData roadsideData = gson.fromJson(AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_DATA", null), RoadsideAssistanceData.class);

			userLocation = roadsideData.getLocation().getCoordinates();
			// A service-center marker exists in this path only for TOW requests, using the
			// dealer's position.
			if (roadsideData.getServiceType() == RoadsideServiceType.TOW)
				serviceCenterLocation = roadsideData.getDealer().getLatLng();
			else
				serviceCenterLocation = null;

			// No mechanic position is known before status data arrives.
			mechanicLocation = null;

			statusView.setText(R.string.ars_status_new_job);
			setDriverInfoExpanded(true);

			companyNameView.resetLoader();
			mechanicNameView.resetLoader();
			mechanicPhoneView.resetLoader();
		}

		if (userLocation != null)
		{
			// Each drawn marker is also added to the bounds so the camera fit covers all of them.
			googleMap.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ars_ic_tracking_user)));
			bounds.include(userLocation);
		}

		if (serviceCenterLocation != null)
		{
			Marker serviceCenterMarker = googleMap.addMarker(new MarkerOptions().position(serviceCenterLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ars_ic_tracking_repair)));
			// Tags the marker with the dealer from the request data so getInfoContents can show
			// its name and address. In the status-data path, the marker gets a tag only while
			// request data is still stored.
			if (!AppUtils.isBlankString(AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_DATA", null)))
			{
				RoadsideAssistanceData roadsideData = gson.fromJson(AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_DATA", null), RoadsideAssistanceData.class);
				if (roadsideData.getDealer() != null)
					serviceCenterMarker.setTag(roadsideData.getDealer());
			}

			bounds.include(serviceCenterLocation);
		}

		if (mechanicLocation != null)
		{
			googleMap.addMarker(new MarkerOptions().position(mechanicLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ars_ic_tracking_rescuer)));
			bounds.include(mechanicLocation);
		}

		// Saved so the recenter button can re-fit the camera to these same markers later.
		boundsBuilder = bounds;
		adjustMapBounds();
	}

	private void adjustMapBounds()
	{
		// If no marker was included, LatLngBounds.Builder.build throws IllegalStateException. That
		// exception and any camera error are caught and logged, and the camera stays where it was.
		if (googleMap != null && boundsBuilder != null)
		{
			try
			{
				int margin = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.ars_map_padding);
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), margin));

				GMapV2Utility.hideAfterDelay(googleMap, compassButton, true);
			}
			catch (Exception ex)
			{
				FileLogger.error("ARSTrackingFragment", "Error while adjusting map bounds.", ex);
			}
		}
	}

	private void setDriverInfoExpanded(boolean expanded)
	{
		if (expanded)
		{
			// Expanded means the sheet cannot be swiped away, peeks at the dp100 height and shows
			// the arrow. The other branch hides it down to zero height.
			bottomSheetBehavior.setHideable(false);
			bottomSheetBehavior.setPeekHeight(BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp100));
			expandArrow.setVisibility(View.VISIBLE);
		}
		else
		{
			bottomSheetBehavior.setHideable(true);
			bottomSheetBehavior.setPeekHeight(0);
			expandArrow.setVisibility(View.GONE);
		}

		// Both branches end collapsed. With a peek height of 0, the collapsed sheet sits fully
		// off-screen.
		bottomSheetBehavior.setState(4); // STATE_COLLAPSED.

		if (mapView != null)
			((CoordinatorLayout.LayoutParams) mapView.getLayoutParams()).bottomMargin = bottomSheetBehavior.getPeekHeight();
	}

	/**
	 * Shows a non-cancelable dialog with one OK button. OK clears the request, status, session and
	 * token preferences and goes back, so reopening the screen finds no data and returns at once.
	 */
	private void showStatusDialog(int iconResource, int titleResource, int messageRes)
	{
		if (activeDialog != null && activeDialog.isShowing())
			activeDialog.dismiss();

		AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
		View customHeader = LayoutInflater.from(getActivity()).inflate(R.layout.ars_error_dialog_view, null);
		((ImageView) customHeader.findViewById(R.id.ars_err_dialog_img)).setImageResource(iconResource);
		((TextView) customHeader.findViewById(R.id.ars_err_dialog_title)).setText(titleResource);
		((TextView) customHeader.findViewById(R.id.ars_err_dialog_msg)).setText(messageRes);
		dialogBuilder.setView(customHeader);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();

				AppPreferences.getInstance().remove("ARS_ACTIVE_REQUEST_ID");
				AppPreferences.getInstance().remove("ARS_ACTIVE_REQUEST_DATA");
				AppPreferences.getInstance().remove("ARS_ACTIVE_STATUS_DATA");

				AppPreferences.getInstance().remove("ARS_SESSION_ID");
				AppPreferences.getInstance().remove("ARS_SESSION_VIN");
				AppPreferences.getInstance().remove("ARS_TOKEN");
				AppPreferences.getInstance().remove("ARS_TOKEN_VALID_UNTIL");

				AppNavigator.getInstance().goBack();
			}
		});

		activeDialog = dialogBuilder.show();
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Collapses the sheet only while it is non-hideable. Returning false lets the map keep its
		// default marker-click behaviour of centering and opening the info window.
		if (!bottomSheetBehavior.isHideable())
			bottomSheetBehavior.setState(4);

		return false;
	}

	@Override
	public void onInfoWindowClosed(Marker marker)
	{
		selectedInfoMarker = null;
	}

	@Override
	public void onCameraChanged()
	{
		// The compass appears only after a move marked by onStateChanged produces a non-zero
		// bearing. The counter-rotation keeps it pointing north: for example, a bearing of 30°
		// gives a rotation of -30°.
		if (compassPending && googleMap.getCameraPosition().bearing != 0f)
		{
			compassButton.setVisibility(View.VISIBLE);
			compassPending = false;
		}
		compassButton.setRotation(-googleMap.getCameraPosition().bearing);
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		// Returning null here makes the map draw its default window frame around getInfoContents.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker)
	{
		// Only tagged markers get contents, which in practice means the service center carrying
		// its dealer. A failed cast or inflation is logged and leaves the marker without a window.
		if (marker.getTag() != null)
		{
			try
			{
				View markerInfoLayout = LayoutInflater.from(getActivity()).inflate(R.layout.ars_service_center_info_layout, null);

				AllStateDealer dealer = (AllStateDealer) marker.getTag();
				((TextView) markerInfoLayout.findViewById(R.id.ars_info_service_center_name)).setText(dealer.getName());
				((TextView) markerInfoLayout.findViewById(R.id.ars_info_service_center_address)).setText(dealer.getAddress());

				selectedInfoMarker = marker;

				return markerInfoLayout;
			}
			catch (Exception ex)
			{
				FileLogger.error("ARSTrackingFragment", "Error in building info window for Repair Center.", ex);
				return null;
			}
		}

		// Untagged markers clear the selection, so recenter has nothing to hide.
		selectedInfoMarker = null;
		return null;
	}

	@Override
	public void onMapClick(LatLng latLng)
	{
		if (!bottomSheetBehavior.isHideable())
			bottomSheetBehavior.setState(4);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ars_tracking_mechanic_btn_call)
		{
			// Launch dialer directly on click of Call button.
			String contactNumber = (String) callButton.getTag();
			// The tag is empty until initViews found a mechanic or provider number.
			if (AppUtils.isBlankString(contactNumber))
			{
				AppNavigator.getInstance().showAlert(R.string.error, R.string.ars_tracking_contact_number_missing);
			}
			else
			{
				try
				{
					AppUtils.dialNumber(contactNumber);
				}
				catch (Exception ex)
				{
					FileLogger.error("ARSTrackingFragment", "Error while opening dialer.", ex);
					AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
				}
			}
		}
		else if (v.getId() == R.id.ars_tracking_btn_cancel_request)
		{
			// Cancellation is allowed only while the status is NEW JOB, BOOKED, ACCEPTED or EN-ROUTE
			// and the ETA is not between 1 and 14 minutes.
			// In other cases display message that cancellation is not allowed at this time and provide the call to agent option to cancel from there.
			String rawStatus = AppPreferences.getInstance().getString("ARS_ACTIVE_STATUS_DATA", null);
			// Without stored status data, the eligibility rule cannot be checked, so a generic
			// error is shown. Worked cases: ETA 10 with BOOKED is blocked; ETA 20 with EN-ROUTE is
			// allowed; ETA 0 with NEW JOB is allowed because 0 is not above 0; ARRIVED ONSITE is
			// blocked at any ETA.
			if (!AppUtils.isBlankString(rawStatus))
			{
				final AllStateServiceStatusData statusData = gson.fromJson(rawStatus, AllStateServiceStatusData.class);
				String curStatus = statusData.getJob().getStatus();
				int eta = statusData.getEtaMinutes();
				if ((eta > 0 && eta < 15) || (!"NEW JOB".equalsIgnoreCase(curStatus) && !"BOOKED".equalsIgnoreCase(curStatus) && !"ACCEPTED".equalsIgnoreCase(curStatus) && !"EN-ROUTE".equalsIgnoreCase(curStatus)))
				{
					if (activeDialog != null && activeDialog.isShowing())
						activeDialog.dismiss();

					AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
					View customHeader = LayoutInflater.from(getActivity()).inflate(R.layout.ars_error_dialog_view, null);
					((TextView) customHeader.findViewById(R.id.ars_err_dialog_title)).setText(R.string.ars_tracking_cancellation_not_allowed_title);
					((TextView) customHeader.findViewById(R.id.ars_err_dialog_msg)).setText(R.string.ars_tracking_cancellation_not_allowed_msg);
					dialogBuilder.setView(customHeader);
					dialogBuilder.setCancelable(false);
					// In this dialog the positive button is Call and the negative is OK, the
					// reverse of the provider-not-found dialog.
					dialogBuilder.setNegativeButton(R.string.ok, null);
					dialogBuilder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							try
							{
								AppUtils.dialNumber("8005550100");
							}
							catch (ActivityNotFoundException ex)
							{
								// A missing dialer activity is reported with a toast.
								Toast.makeText(BaseApplication.getAppContext(), "Error while calling.", Toast.LENGTH_SHORT).show();
							}
						}
					});

					activeDialog = dialogBuilder.show();
				}
				else
				{
					// Checks the network before offering reasons. The reason dialog checks again
					// after a reason is picked.
					if (!NetworkUtils.isNetworkAvailable())
					{
						AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.ALERT_TYPE_ERROR);
						return;
					}

					// The parsed status is passed on so the cancel request uses the job ID as it
					// was when the button was tapped.
					showCancelReasonDialog(statusData);
				}
			}
			else
				AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
		}
		else if (v.getId() == R.id.ars_tracking_recenter_map)
		{
			// Recenter collapses the sheet, closes any open info window and re-fits the bounds
			// saved by the last initViews.
			if (!bottomSheetBehavior.isHideable())
				bottomSheetBehavior.setState(4);

			if (selectedInfoMarker != null)
				selectedInfoMarker.hideInfoWindow();

			adjustMapBounds();
		}
		else if (v.getId() == R.id.ars_tracking_compass_button)
		{
			// The compass button hands the map and itself to GMapV2Utility.resetBearingAndHide.
			GMapV2Utility.resetBearingAndHide(googleMap, compassButton, true);
		}
	}

	private void showCancelReasonDialog(final AllStateServiceStatusData statusData)
	{
		// Dismisses the previous dialog whether or not it is still showing.
		if (activeDialog != null)
			activeDialog.dismiss();

		AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setTitle(R.string.ars_tracking_btn_cancel_service);
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		View cancelDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.ars_cancel_reason_prompt_view, null);
		final ListView cancelReasonList = cancelDialogView.findViewById(R.id.ars_cancel_reason_list);
		// Lists the reasons from the cancellation-reasons string array. The checked row's text
		// becomes the reason sent with the request.
		cancelReasonList.setAdapter(new ArrayAdapter<String>(AppNavigator.getInstance().getCurrentActivity(), R.layout.ars_cancel_reason_cell, R.id.ars_cancel_reason_label, BaseApplication.getAppContext().getResources().getStringArray(R.array.ars_cancellation_reasons)));
		dialogBuilder.setView(cancelDialogView);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, int which)
			{
				// ListView reports -1 when no row is checked. A toast then asks for a reason and
				// no request is sent.
				if (cancelReasonList.getCheckedItemPosition() == -1)
				{
					Toast.makeText(BaseApplication.getAppContext(), R.string.ars_tracking_cancel_reason_msg, Toast.LENGTH_SHORT).show();
					return;
				}

				String reason = (String) cancelReasonList.getAdapter().getItem(cancelReasonList.getCheckedItemPosition());

				dialog.dismiss();

				if (!NetworkUtils.isNetworkAvailable())
				{
					AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.ALERT_TYPE_ERROR);
					return;
				}

				// Both callbacks below hide this progress indicator before doing anything else.
				AppNavigator.getInstance().showProgress(R.string.ars_tracking_cancel_service_progress);
				AllStateVolleyRequests.cancelRequest(statusData.getJob().getJobId(), reason, new AllStateVolleyRequests.ServiceCallback()
				{
					@Override
					public void onSuccess(JsonObject response)
					{
						AppNavigator.getInstance().hideProgress();
						// Stops updates and clears every stored key before the activity check. The
						// stored request is wiped even if the screen is already gone.
						AllStateVolleyRequests.stopServiceUpdates();

						AppPreferences.getInstance().remove("ARS_ACTIVE_REQUEST_ID");
						AppPreferences.getInstance().remove("ARS_ACTIVE_REQUEST_DATA");
						AppPreferences.getInstance().remove("ARS_ACTIVE_STATUS_DATA");

						AppPreferences.getInstance().remove("ARS_SESSION_ID");
						AppPreferences.getInstance().remove("ARS_SESSION_VIN");
						AppPreferences.getInstance().remove("ARS_TOKEN");
						AppPreferences.getInstance().remove("ARS_TOKEN_VALID_UNTIL");

						if (getActivity() == null || isDetached())
							return;

						// The OK button on this dialog clears the keys again and navigates back.
						showStatusDialog(R.drawable.ars_ic_done, R.string.ars_tracking_cancelled_title, R.string.ars_tracking_cancelled_msg);
					}

					@Override
					public void onError(VolleyError error)
					{
						FileLogger.error("ARSTrackingFragment", "Error while cancelling the service request.");

						AppNavigator.getInstance().hideProgress();

						// After a failed cancellation, the error dialog offers OK, which redraws
						// the screen through initViews, or Call to reach the support line.
						if (getActivity() == null || isDetached())
							return;

						if (activeDialog != null && activeDialog.isShowing())
							activeDialog.dismiss();

						AppDialog.Builder errorDialogBuilder = new AppDialog.Builder(getActivity());
						View customHeader = LayoutInflater.from(getActivity()).inflate(R.layout.ars_error_dialog_view, null);
						((TextView) customHeader.findViewById(R.id.ars_err_dialog_title)).setText(R.string.ars_tracking_cancellation_not_allowed_title);
						((TextView) customHeader.findViewById(R.id.ars_err_dialog_msg)).setText(R.string.ars_tracking_cancellation_error_msg);
						errorDialogBuilder.setView(customHeader);
						errorDialogBuilder.setCancelable(false);
						errorDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();

								// Redraws from whatever status data is stored, since the request
								// is still active.
								initViews();
							}
						});
						errorDialogBuilder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								try
								{
									AppUtils.dialNumber("8005550100");
								}
								catch (Exception ex)
								{
									Toast.makeText(BaseApplication.getAppContext(), "Error while calling.", Toast.LENGTH_SHORT).show();
								}
							}
						});

						if (getActivity() == null || isDetached())
							return;

						activeDialog = errorDialogBuilder.show();

					}
				});
			}
		});

		// Tracked as activeDialog so a later dialog or onDestroyView can dismiss it.
		activeDialog = dialogBuilder.show();
	}
}
