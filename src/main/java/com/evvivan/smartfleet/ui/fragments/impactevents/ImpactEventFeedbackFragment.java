/*
 * Shows one impact event stored in the local database and lets the user send feedback on it: a
 * yes, no or not sure answer plus an optional description. onCreate loads the event before any
 * view exists, onCreateView fills in the date and address and wires the radio group and submit
 * button, and onMapReady later drops a pin once the map finishes loading asynchronously. Each
 * lifecycle callback is forwarded to the MapView, guarded by a null check because onDestroyView
 * clears the reference. Submitting checks the network, then the selection, then the event, before
 * showing progress and posting. The success dialog's button dismisses it and navigates back.
 */
package com.evvivan.smartfleet.ui.fragments.impactevents;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.ImpactEventsRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.ImpactEvent;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.AppNavigator;
import app.BaseApplication;

import java.util.ArrayList;

import database.DatabaseManager;

public class ImpactEventFeedbackFragment extends FleetBaseFragment implements OnMapReadyCallback{

	private static final String TAG = "ImpactEventFeedbackFragment";

	private TextView crashDesc;
	/**
	 * Null unless the database query returned exactly one row; every use checks for null first.
	 */
	private ImpactEvent impactEvent;
	private RadioGroup radioGroup;
	private MapView mapView;
	/**
	 * Set only in onMapReady and cleared in onDestroyView, so zoomToLocation does nothing until
	 * the map has loaded.
	 */
	private GoogleMap googleMap;
	/**
	 * Holds the description form, which is hidden while the map is visible; the two swap once an
	 * option is chosen.
	 */
	private View bottomLayout;

	@Override public void initViews(){}

	@Override
	public void onMapReady(GoogleMap googleMap){
		this.googleMap = googleMap;
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		// With gestures and controls off, the map acts as a fixed preview of the event location.
		googleMap.getUiSettings().setAllGesturesEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);

		// consume marker clicks
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
			@Override
			public boolean onMarkerClick(Marker marker){
				// Returning true marks the click as handled, so the map's default reaction of
				// opening an info window and moving the camera does not happen.
				return true;
			}
		});

		// Latitude and longitude are boxed values and may be missing, in which case no marker or
		// camera move happens.
		if(impactEvent != null && impactEvent.getLatitude() != null && impactEvent.getLongitude() != null){
			LatLng eventPos = new LatLng(impactEvent.getLatitude(),impactEvent.getLongitude());
			MarkerOptions cursorOption = new MarkerOptions().position(eventPos).icon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_red_marker));
			googleMap.addMarker(cursorOption);
			zoomToLocation(eventPos);
		}
	}

	// moves the camera to the location, zooming in to at least level 15 when zoomed out below 13
	private void zoomToLocation(LatLng latlng){

		if(getActivity() != null && googleMap != null && latlng != null){
			float oldZoom = googleMap.getCameraPosition().zoom;
			// For example, a zoom of 10 becomes 15, while a zoom of 13 or 14 is kept as it is.
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latlng,(oldZoom < 13 ? 15 : oldZoom));
			googleMap.animateCamera(cu);
		}
	}


	@Override
	public String getScreenName(){
		return TAG;
	}

	@Override
	public String getModuleName(){
		return "ImpactEvents";
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Results are sorted by EVENT_TIME ascending, and the event is kept only when the list
		// holds exactly one item.
		ArrayList<ImpactEvent> eventList = DatabaseManager.getInstance().query(ImpactEvent.class,null,"EVENT_TIME ASC","1");
		if(eventList.size() == 1){
			impactEvent = eventList.get(0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View fragmentView = inflater.inflate(R.layout.fragment_impact_event_feedback,container,false);

		TextView dateTime = (TextView) fragmentView.findViewById(R.id.impact_event_date_time);
		TextView loc = (TextView) fragmentView.findViewById(R.id.impact_event_loc);
		mapView = (MapView) fragmentView.findViewById(R.id.impact_event_mapview);
		radioGroup = (RadioGroup) fragmentView.findViewById(R.id.impact_event_confirmation);
		bottomLayout = fragmentView.findViewById(R.id.bottom_layout);
		crashDesc = (TextView) fragmentView.findViewById(R.id.crash_desc);
		View submitButton = fragmentView.findViewById(R.id.crash_submit_btn);

		AppUtils.addGoogleMapsTermsLink(mapView,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0);

		// The MapView must receive onCreate with the saved bundle before getMapAsync; onMapReady
		// then calls back into this fragment.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);

		// radio layout visibility
		if(radioGroup.getCheckedRadioButtonId() == View.NO_ID){
			bottomLayout.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
		}else{
			mapView.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
		}
		// change listener
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId){
				FileLogger.debug(TAG,"onCheckedChanged checkedId " + checkedId);
				// Any change, including switching between options, leaves the form shown; nothing
				// switches back to the map.
				mapView.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
			}
		});

		// click listener
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(!NetworkUtils.isNetworkAvailable()){
					AppNavigator.getInstance().showMessage(R.string.no_network_msg,AppNavigator.MESSAGE_DURATION);
					return;
				}

				// retrieve radio button selection
				int userConfirm = -1;
				if(radioGroup.getCheckedRadioButtonId() == R.id.impact_event_confirm_no){
					userConfirm = 0;
				}else if(radioGroup.getCheckedRadioButtonId() == R.id.impact_event_confirm_yes){
					userConfirm = 1;
				}else if(radioGroup.getCheckedRadioButtonId() == R.id.impact_event_confirm_not_sure){
					userConfirm = 2;
				}

				// no confirmation option selected
				if(userConfirm == -1){
					AppNavigator.getInstance().showAlert(R.string.error,R.string.ie_list_no_option_selected);
					return;
				}

				// Null text becomes an empty string and whitespace is trimmed, so a blank
				// description is posted as "".
				String userDesc = crashDesc.getText() == null ? "" : crashDesc.getText().toString().trim();

				// This check comes after the option check, so a user with nothing selected sees
				// that alert first.
				if(impactEvent == null){
					AppNavigator.getInstance().showAlert(R.string.error,R.string.unexpected_error_msg);
					return;
				}

				// Progress is shown before the request starts and is hidden in both onError and
				// onResponse.
				AppNavigator.getInstance().showProgress(R.string.ie_feedback_submit_progress);

				ImpactEventsRequest request = new ImpactEventsRequest();
				request.postImpactFeedback(impactEvent.getEventId(),userConfirm,userDesc,new VolleyCallback(){
					@Override
					public void onError(VolleyError err){
						AppNavigator.getInstance().hideProgress();

						AppNavigator.getInstance().showDialog(R.drawable.ars_ic_err,R.string.error,
								R.string.unexpected_error_msg,R.string.ok,new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which){
										dialog.dismiss();
									}
								},false);
					}

					@Override
					public void onResponse(Object response){
						AppNavigator.getInstance().hideProgress();
						// Only this dialog's button calls goBack; the error dialog just dismisses,
						// so the user stays and can retry.
						AppNavigator.getInstance().showDialog(R.drawable.install_obd_tick,
								R.string.ie_feedback_success_title,R.string.ie_feedback_success_msg,R.string.done,
								new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which){
										dialog.dismiss();
										AppNavigator.getInstance().goBack();
									}
								},false);

					}
				});

			}
		});

		// set values from db object
		if(impactEvent != null){
			// The timestamp is formatted with the localized "at" word as the separator between
			// date and time, then placed into the date label.
			String date = AppUtils.formatTimestamp(impactEvent.getEventTime(),true,
					" " + getString(R.string.at) + " ");
			dateTime.setText(String.format(getString(R.string.ie_feedback_date_label),date));
			// A blank address is shown as an empty string.
			loc.setText(AppUtils.isBlankString(impactEvent.getAddress()) ? "" : impactEvent.getAddress());
		}

		return fragmentView;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		if(mapView != null){
			mapView.onDestroy();
		}

		// Clearing both references makes the later forwarded callbacks skip the destroyed MapView
		// and stops zoomToLocation.
		googleMap = null;
		mapView = null;

	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
		if(mapView != null){
			mapView.onLowMemory();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		if(mapView != null){
			mapView.onPause();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		if(mapView != null){
			mapView.onResume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(mapView != null){
			// Map state goes into the fragment's bundle, which onCreateView later passes to
			// mapView.onCreate.
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		if(mapView != null){
			mapView.onStart();
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		if(mapView != null){
			mapView.onStop();
		}
	}

	@Override protected String getScreenTitle(){
		// The title is read through the application context, so this call does not depend on the
		// fragment being attached.
		return BaseApplication.getAppContext().getString(R.string.ie_feedback_title);
	}
}
