/*
 * Lets the user find nearby service centers for a tow request, pick one, and pass the request on
 * to the additional-notes screen. The request data comes from the fragment arguments. The next
 * button runs a network lookup, and the returned locations are kept only at distance 7 or less and
 * sorted nearest first. The results are then shown either as a list or as map markers, depending
 * on viewState. updateViews is the one place that switches between the search, list and map
 * layouts and sets the title, so every change to viewState is followed by a call to it. A list row
 * and a marker's info window both lead to selectServiceCenter.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.AppDialog;
import app.AppServices;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.AllStateVolleyRequests;
import com.evvivan.smartfleet.ui.fragments.utilities.UtilitiesFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.RoadsideServiceType;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.evvivan.smartfleet.utility.pojo.AllStateDealer;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import maps.GoogleMapWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import maps.MapEventListener;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Handles clicks, list rows and the map events passed through GoogleMapWrapper. Several of these
 * callbacks are empty or return defaults, so the map keeps its own handling for them.
 */
public class ARSTowFragment extends FleetBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		MapEventListener, GoogleMapWrapper.MapLoadedListener, GoogleMapWrapper.MapReadyCallback,
		GoogleMapWrapper.MapInfoWindowAdapter, GoogleMapWrapper.MapCameraListener,
		GoogleMapWrapper.MapLongClickListener, GoogleMapWrapper.MapClickListener {

	private static final String LOG_TAG = "ARSTowFragment";

	private View searchView;
	private View dataView;

	private ListView listView; // 1
	private DealerListAdapter dealerAdapter; // 1

	private MapView mapView; // 2
	private GoogleMapWrapper googleMap; // 2
	private LatLngBounds.Builder mapBounds; // 2
	private FloatingActionButton serviceToggleButton;

	/**
	 * A successful fetch sets 1, and after that only the toggle button swaps between 1 and 2.
	 */
	private int viewState = 0; // 0:search view, 1: List view, 2: Map view.

	/**
	 * Holds AllStateDealer items stored by the fetch callback. It stays null until the first
	 * response arrives, which keeps updateViews on the search view.
	 */
	private ArrayList serviceCenters;
	/**
	 * Read from the arguments in onCreate. selectServiceCenter changes it and passes it on to the
	 * next fragment under the same key.
	 */
	private RoadsideAssistanceData requestData;

	/**
	 * Holds the error or no-results dialog now on screen, so a newer dialog or onDestroyView can
	 * dismiss it.
	 */
	private AppDialog infoDialog;

	private FloatingActionButton mapResetButton;
	private ImageView compassButton;
	/**
	 * The marker whose info window getInfoWindow built last. The reset button hides that window.
	 */
	private Marker selectedMarker;
	/**
	 * Set when a user gesture starts and cleared once the compass is shown, so camera moves made
	 * by code do not reveal the compass.
	 */
	private boolean compassPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is used without a check, so the fragment must be created with arguments
		// that hold this key.
		requestData = (RoadsideAssistanceData) getArguments().getSerializable("SERVICE_REQUEST_DATA");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_ars_tow, container, false);

		searchView = view.findViewById(R.id.ars_tow_service_center_search_view);
		dataView = view.findViewById(R.id.ars_tow_service_center_data_view);

		// Setup list view.
		listView = (ListView) view.findViewById(R.id.ars_tow_service_center_list_view);
		// Setup map view.
		mapView = (MapView) view.findViewById(R.id.ars_tow_service_center_map_view);
		// MapView needs its own onCreate call with the saved state. Its other lifecycle events are
		// forwarded in onStart, onResume, onPause, onStop and onDestroyView.
		mapView.onCreate(savedInstanceState);
		AppUtils.setMapLogoGravity(mapView, (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL), 0);
		compassButton = (ImageView) view.findViewById(R.id.ars_tow_compass_button);

		view.findViewById(R.id.ars_tow_start_next).setOnClickListener(this);

		// Setup service center toggle button.
		serviceToggleButton = (FloatingActionButton) view.findViewById(R.id.ars_tow_service_center_toggle);
		serviceToggleButton.setOnClickListener(this);

		mapResetButton = (FloatingActionButton) view.findViewById(R.id.ars_tow_service_center_map_reset);
		mapResetButton.setOnClickListener(this);
		compassButton.setOnClickListener(this);

		listView.setOnItemClickListener(this);

		// On first creation serviceCenters is null, so the search view shows. When the view is
		// rebuilt later, the kept viewState and results restore the list or the map.
		updateViews();

		return view;
	}

	@Override
	protected String getScreenTitle() {
		String title;
		// The search state gets the find title, and the list and map states share one title.
		if (viewState == 0) {
			title = BaseApplication.getAppContext().getString(R.string.ars_tow_find_service_center_title);
		} else {
			title = BaseApplication.getAppContext().getString(R.string.ars_tow_service_center_title);
		}
		return title;
	}

	@Override
	public void onDestroyView() {
		// Closes any open dialog before the view goes away.
		if (infoDialog != null) {
			infoDialog.dismiss();
			infoDialog = null;
		}

		if (mapView != null) {
			mapView.onDestroy();
		}

		// Removes the camera listeners and drops the wrapper, so the next map display calls
		// getMapAsync again and onMapReady registers the listeners afresh.
		if (googleMap != null) {
			googleMap.setOnCameraMoveStartedListener(null);
			googleMap.setOnCameraMoveListener(null);
			googleMap = null;
		}
		mapView = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ars_tow_start_next) {
			fetchServiceCenters();
		} else if (v.getId() == R.id.ars_tow_service_center_toggle) {
			// Swap view and enable/disable maps.
			if (viewState == 1) {
				viewState = 2;
			} else if (viewState == 2) {
				viewState = 1;
			}
			updateViews();
		} else if (v.getId() == R.id.ars_tow_service_center_map_reset) {
			// The reset button fits the camera to all markers again, has the compass hide after a
			// delay, and closes any open info window.
			fitMapBounds();
			GMapV2Utility.hideAfterDelay(googleMap, compassButton, true);
			if (selectedMarker != null) {
				// Any exception from hiding the window is swallowed, so the reset still completes.
				try {
					selectedMarker.hideInfoWindow();
				} catch (Exception e) {
				}
			}

		} else if (v.getId() == R.id.ars_tow_compass_button) {
			GMapV2Utility.resetBearingAndHide(googleMap, compassButton, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// dealerAdapter is set here, because the list only becomes visible after updateViews has
		// created the adapter.
		selectServiceCenter(dealerAdapter.getItem(position));
	}

	private void fetchServiceCenters() {
		// With no network it returns before any progress is shown, so there is nothing to hide.
		if (!NetworkUtils.isNetworkAvailable()) {
			AppServices.getInstance().showMessage(R.string.no_network_msg, AppServices.MESSAGE_STYLE_DEFAULT);
			return;
		} else {
			AppServices.getInstance().showProgress(R.string.ars_tow_find_service_center_progress);
		}

		AllStateVolleyRequests.findServiceCenters(requestData, new AllStateVolleyRequests.ServiceCallback() {

			@Override
			public void onSuccess(JsonObject response) {
				AppServices.getInstance().hideProgress();

				Gson gson = new Gson();
				Type arrayType = new TypeToken<ArrayList<AllStateDealer>>() {
				}.getType();
				// The TypeToken makes Gson build AllStateDealer elements, which the raw-typed
				// casts below rely on.
				serviceCenters = gson.fromJson(response.get("locations").getAsJsonArray(),
						arrayType);

				if (serviceCenters != null && !serviceCenters.isEmpty()) {
					Iterator iter = serviceCenters.iterator();
					while (iter.hasNext()) {
						AllStateDealer dealer = (AllStateDealer) iter.next();
						// Distances above 7 are dropped and exactly 7 is kept. For example, 2.5,
						// 7.0 and 9.1 leave 2.5 and 7.0.
						if (dealer.getDistance() > 7) {
							// Remove service centers with a distance greater
							// than 7.
							iter.remove();
						}
					}
				}

				if (serviceCenters != null && !serviceCenters.isEmpty()) {
					// Sort based on the distance.
					Collections.sort(serviceCenters, new Comparator<AllStateDealer>() {

						@Override
						public int compare(AllStateDealer lhs, AllStateDealer rhs) {
							// Sorts in ascending order, so 5.0, 1.2, 3.4 becomes 1.2, 3.4, 5.0,
							// and the nearest center comes first in both the list and the marker
							// order.
							return Double.compare(lhs.getDistance(), rhs.getDistance());
						}
					});

					// Drops the old adapter so that updateViews builds a new one around the new
					// list.
					dealerAdapter = null;
					viewState = 1;
					// updateViews changes views, so it is run through AppServices' UI-thread
					// runner.
					AppServices.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateViews();
						}
					});

				} else {
					// No dealers has been found.
					FileLogger.error(LOG_TAG, "No service centers found. Going back.");
					// This branch also covers a response whose results were all removed by the
					// distance filter. Any earlier dialog is closed before the new one is built.
					if (infoDialog != null && infoDialog.isShowing()) {
						infoDialog.dismiss();
					}

					AppDialog.Builder builder = new AppDialog.Builder(getActivity());
					View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.ars_error_dialog_view, null);
					((TextView) view.findViewById(R.id.ars_err_dialog_title))
							.setText(R.string.ars_tow_find_service_center_none_title);
					((TextView) view.findViewById(R.id.ars_err_dialog_msg))
							.setText(R.string.ars_tow_find_service_center_none_msg);
					builder.setView(view);
					// The dialog cannot be cancelled, so the user has to choose between calling
					// and leaving.
					builder.setCancelable(false);

					builder.setNegativeButton(R.string.call,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try{
							// A failure to start the call is shown only as a toast, because the
							// dialog is already dismissed.
							AppUtils.makePhoneCall("8005550100");
							}catch(Exception e){

								Toast.makeText(BaseApplication.getAppContext(),"Error while calling.",Toast.LENGTH_SHORT).show();

							}
						}
					});


					builder.setPositiveButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();

									// Leaving removes the four stored ARS preference entries
									// before navigating away.
									AppPreferences.getInstance().remove("ARS_TOKEN");
									AppPreferences.getInstance().remove("ARS_TOKEN_VALID_UNTIL");
									AppPreferences.getInstance().remove("ARS_SESSION_ID");
									AppPreferences.getInstance().remove("ARS_SESSION_VIN");

									// Goes back to the utilities screen if it is on the back
									// stack; otherwise it takes a single back step.
									if (!AppServices.getInstance().popBackStackTo(UtilitiesFragment.class.getName())) {
										AppServices.getInstance().goBack();
									}
								}
							});
					// Kept so that a later error or onDestroyView can dismiss it.
					infoDialog = builder.show();
				}
			}

			@Override
			public void onError(VolleyError error) {
				AppServices.getInstance().hideProgress();
				if (infoDialog != null && infoDialog.isShowing()) {
					infoDialog.dismiss();
				}

				AppDialog.Builder builder = new AppDialog.Builder(
						ARSTowFragment.this.getActivity());
				View view = LayoutInflater.from(ARSTowFragment.this.getActivity()).inflate(
						R.layout.ars_error_dialog_view, null);
				((TextView) view.findViewById(R.id.ars_err_dialog_title))
						.setText(R.string.ars_tow_find_service_center_err_title);
				((TextView) view.findViewById(R.id.ars_err_dialog_msg))
						.setText(R.string.ars_tow_find_service_center_err_msg);
				builder.setView(view);
				builder.setCancelable(false);
				// Cancel only closes the dialog and leaves the current view as it is.
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Retry runs the whole fetch again, including the network check and the
						// progress indicator.
						fetchServiceCenters();
					}
				});
				infoDialog = builder.show();
			}
		});
	}

	/**
	 * Stores the chosen dealer and the tow service type on the shared request, then opens the
	 * notes screen with that request.
	 */
	private void selectServiceCenter(AllStateDealer dealer) {
		requestData.setDealer(dealer);
		requestData.setServiceType(RoadsideServiceType.TOW);

		Bundle bundle = new Bundle();
		bundle.putSerializable("SERVICE_REQUEST_DATA", requestData);

		final ARSAdditionalNotesFragment additionalNotesFragment = new ARSAdditionalNotesFragment();
		additionalNotesFragment.setArguments(bundle);
		// The fragment switch is posted on the data view 100 ms later, rather than run inside the
		// click or info-window callback.
		dataView.postDelayed(new Runnable() {

			@Override
			public void run() {
				AppServices.getInstance().showFragment(additionalNotesFragment);
			}
		}, 100);
	}

	/**
	 * Rebuilds the map from scratch. It adds one blue marker per center, tagged with its dealer so
	 * the info window and its click can read it back, then adds the user's marker and fits the
	 * camera to a fresh bounds builder.
	 */
	private void addMarkers() {
		if (googleMap != null) {
			googleMap.clear();

			if (serviceCenters != null && !serviceCenters.isEmpty()) {
				mapBounds = new LatLngBounds.Builder();
				LatLng center = null;
				Iterator iterator = serviceCenters.iterator();
				while (iterator.hasNext()) {
					AllStateDealer dealer = (AllStateDealer) iterator.next();
					center = new LatLng(dealer.getLatitude(), dealer.getLongitude());
					googleMap.addMarker(
							new MarkerOptions().position(center).icon(
									BitmapDescriptorFactory.fromResource(R.drawable.gmap_blue_marker))
					).setTag(dealer);
					mapBounds.include(center);
				}
			}

			// The user's marker has no tag, so getInfoWindow builds no custom view for it.
			googleMap.addMarker(
					new MarkerOptions().position(requestData.getLocation().getLatLng()).icon(
							BitmapDescriptorFactory.fromResource(R.drawable.ars_ic_tracking_user)));

			mapBounds.include(requestData.getLocation().getLatLng());

			fitMapBounds();
		} else {
			FileLogger.error(LOG_TAG, "Map object is not present.");
		}
	}

	private void fitMapBounds() {
		if (googleMap != null && mapBounds != null) {
			try {
				// 120 pixels of padding keeps edge markers away from the screen border. Exceptions
				// from building the bounds or moving the camera are logged and not passed on.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 120));
			} catch (Exception e) {
				FileLogger.logException(LOG_TAG, "Error while adjusting map bounds.", e);
			}
		}
	}

	/**
	 * Only reached through mapView.getMapAsync(this) when no map is held yet. The built-in compass is off
	 * because compassButton is driven from onCameraMove.
	 */
	@Override
	public void onMapReady(GoogleMapWrapper googleWrapper) {
		// The camera listeners set here are the ones that onDestroyView removes.
		googleMap = googleWrapper;
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setRotateGesturesEnabled(true);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.setOnMarkerClickListener(this);
		googleMap.setOnMapClickListener(this);
		googleMap.setOnInfoWindowClickListener(this);
		googleMap.setInfoWindowAdapter(this);

		googleMap.setOnCameraMoveStartedListener(this);
		googleMap.setOnCameraMoveListener(this);

		// Markers are added as soon as the map is ready, from whatever serviceCenters holds at
		// that moment.
		addMarkers();
	}

	@Override
	public void onMapClick(LatLng latlng) {

	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The tag set in addMarkers carries the dealer, so this takes the same selection path as a
		// list row.
		selectServiceCenter((AllStateDealer) marker.getTag());
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Only getInfoWindow supplies a custom view; the contents are left to the default.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		AllStateDealer dealer = (AllStateDealer) marker.getTag();
		if (dealer != null) {
			// Remembers the marker so that the reset button can close its window.
			selectedMarker = marker;
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.ars_service_center_info_layout, null);
			((TextView) view.findViewById(R.id.ars_info_service_center_name)).setText(dealer
					.getName());
			((TextView) view.findViewById(R.id.ars_info_service_center_address))
					.setText(dealer.getAddress());
			return view;
		} else {
			selectedMarker = null;
		}
		return null;
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		// Reason 1 is a user gesture.
		if (reason == 1) {
			// Only gestures arm the compass; camera moves made by code, such as fitMapBounds, do
			// not.
			compassPending = true;
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onCameraMove() {
		// Shows the compass once per gesture, and only when the bearing is away from north. The
		// rotation is updated on every move to offset the map bearing; for example, a bearing of
		// 30 rotates the icon by -30 degrees.
		if (compassPending && googleMap.getCameraPosition().bearing != 0.0f) {
			compassButton.setVisibility(View.VISIBLE);
			compassPending = false;
		}
		compassButton.setRotation(-googleMap.getCameraPosition().bearing);
	}

	private void updateViews() {
		// The search view is shown whenever viewState is 0 or no results are stored.
		if (viewState != 0 && serviceCenters != null) {
			if (viewState == 1) {
				searchView.setVisibility(View.GONE);
				dataView.setVisibility(View.VISIBLE);
				mapView.setVisibility(View.GONE);
				mapResetButton.hide();
				listView.setVisibility(View.VISIBLE);
				if (dealerAdapter == null) {
					// The adapter is reused across list and map toggles and rebuilt only after a
					// new fetch sets it to null.
					dealerAdapter = new DealerListAdapter(serviceCenters);
				}
				listView.setAdapter(dealerAdapter);
				serviceToggleButton.setImageResource(R.drawable.fab_ic_map);
			} else {
				// Until addMarkers assigns a new builder, fitMapBounds does nothing.
				mapBounds = null;
				searchView.setVisibility(View.GONE);
				dataView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				mapResetButton.show();
				serviceToggleButton.setImageResource(R.drawable.fab_ic_list);
				if (googleMap == null) {
					// With no map yet, as on first display or after the view is rebuilt, markers
					// are added in onMapReady; otherwise they are added here directly.
					mapView.getMapAsync(this);
				} else {
					addMarkers();
				}
			}
		} else {
			searchView.setVisibility(View.VISIBLE);
			dataView.setVisibility(View.GONE);
		}
		// The title follows viewState through getScreenTitle.
		AppServices.getInstance().setTitle(getScreenTitle());
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false does not consume the marker click.
		return false;
	}

	@Override
	public void onPause() {
		// mapView is null after onDestroyView, so each lifecycle forward is guarded.
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		if (mapView != null) {
			mapView.onStart();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (mapView != null) {
			mapView.onStop();
		}
		super.onStop();
	}

	@Override
	public String getFragmentTag() {
		return LOG_TAG;
	}

	@Override
	public String getAnalyticsTopic() {
		return "AllStateRescueService";
	}
}
