/*
 * Lets the user pick a camera vehicle from an autocomplete list, then either opens the full-screen
 * live stream for it or moves to a details screen carrying the chosen vehicle. Drivers first fetch
 * their paired trackees through TrackeeManager, whose onResponse or onError callback continues the
 * flow; onResponse runs a cam vehicle search built from them. Other roles run that search straight
 * away. The fields vehicleCount and searchInProgress are shared by onCreateView,
 * onConnectivityChanged and all three callbacks, and they decide whether the loading, empty or
 * list state is shown and whether a new request may start. onCreate must run before the view is
 * built, because it sets the flow, title, header and duration that the view and the search use.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import functions.PairedVehicleParamFunction;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.LiveStreamFullScreenActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.CamVehicleSearchCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.SafetyCamRequestedVideoOptionsFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.TextInputAutoCompleteTextViewWithDelay;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UserType;

import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.List;

public class CloudRequestVehicleFragment extends FleetBaseFragment implements ConnectivityReceiver.ConnectivityListener,
		VolleyCallback, ClassCallback
{
	/**
	 * Raw list from the TrackeeManager response; null until that response arrives, and each
	 * element goes through PairedVehicleParamFunction to build the search params.
	 */
	private ArrayList pairedVehicles;

	/**
	 * Read from the IS_LIVE_STREAM_FLOW argument in onCreate. It picks live stream launch over
	 * details navigation, passes into every adapter and search, and keeps the offline container
	 * hidden.
	 */
	private boolean liveStreamFlow;
	/**
	 * "15" in the live-stream flow and null otherwise; passed unchanged to the search task and to
	 * every adapter.
	 */
	private String duration;
	private String header;
	private String title;
	private EmptyDataLayout emptyDataLayout;
	private View offlineContainer;
	private TextInputAutoCompleteTextViewWithDelay vehicleAutoComplete;
	private View dataContainer;
	/**
	 * -1 means not yet known, or the last search failed; 0 means nothing was found; any other
	 * value is the size of the last successful search result.
	 */
	private int vehicleCount = -1;
	/**
	 * Set true just before a request starts and cleared by the search handler, by an empty
	 * onResponse and by onError, so only one fetch runs at a time.
	 */
	private boolean searchInProgress;
	/**
	 * Kept as a field so the handler can read its results through getCamVehicles once msg.what is
	 * 1.
	 */
	private CamVehicleSearchCommTask vehicleSearchTask;
	private CamVehicleAutoCompleteAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_sc_cloud_vehicle, container, false);
		emptyDataLayout = view.findViewById(R.id.sc_cloud_vehicle_empty_view);
		emptyDataLayout.setup(R.drawable.vehicle_sel_ic_no_veh,
				BaseApplication.getAppContext().getString(R.string.se_no_paired_vehicle));
		dataContainer = view.findViewById(R.id.data_container);
		offlineContainer = view.findViewById(R.id.sc_cloud_offline_container);
		((TextView) view.findViewById(R.id.sc_cloud_title)).setText(header);

		ProgressBar progressBar = view.findViewById(R.id.sc_cloud_vehicle_autocomplete_progress);
		vehicleAutoComplete = view.findViewById(R.id.sc_cloud_vehicle_autocomplete);
		getLifecycle().addObserver(vehicleAutoComplete);
		vehicleAutoComplete.setProgressBar(progressBar);
		vehicleAutoComplete.setEmptyDataMessage(getString(R.string.bcv_vehicle_name_no_options));
		vehicleAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				Object selectedObject = adapterView.getItemAtPosition(position);
				// Only search result items react to a click; any other item in the list is
				// ignored.
				if (selectedObject instanceof CamVehicleAutoCompleteAdapter.VehicleSearchResult)
				{
					if (liveStreamFlow)
					{
						// In the live-stream flow the selection's serial number, vehicle name and
						// driver name go as extras to LiveStreamFullScreenActivity.
						Intent i = new Intent(AppNavigator.getInstance().getCurrentActivity(), LiveStreamFullScreenActivity.class);
						CamVehicleAutoCompleteAdapter.VehicleSearchResult camVehicle = (CamVehicleAutoCompleteAdapter.VehicleSearchResult) selectedObject;
						i.putExtra("EXTRA_CAM_IMEI", camVehicle.serialNum);
						i.putExtra("EXTRA_VEHICLE_NAME", camVehicle.vehicleName);
						i.putExtra("EXTRA_DRIVER_NAME", camVehicle.driverName);
						AppNavigator.getInstance().getCurrentActivity().startActivity(i);
					}
					else
					{
						Bundle bundle = new Bundle();
						// In the request flow the whole search result is serialized under
						// CLOUD_REQUEST_VEHICLE for CloudRequestDetailsFragment.
						bundle.putSerializable("CLOUD_REQUEST_VEHICLE", (CamVehicleAutoCompleteAdapter.VehicleSearchResult) selectedObject);
						CloudRequestDetailsFragment cloudRequestDetailsFragment = new CloudRequestDetailsFragment();
						cloudRequestDetailsFragment.setArguments(bundle);
						AppNavigator.getInstance().navigateTo(cloudRequestDetailsFragment);
					}
				}
			}
		});

		view.findViewById(R.id.sc_cloud_offline_options).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppNavigator.getInstance().navigateTo(new SafetyCamRequestedVideoOptionsFragment());
			}
		});

		// Drivers need their paired vehicles before searching, so their branch starts with the
		// trackee fetch rather than the cam search.
		if (UserManager.getUserRole() == UserType.DRIVER)
		{
			// Shows loading while nothing is known or a request is pending. If the view is
			// recreated while a search is still running, searchInProgress is true, so only the
			// spinner appears and the pending callback fills the list later.
			if (pairedVehicles == null || vehicleCount == -1 || searchInProgress)
			{
				dataContainer.setVisibility(View.GONE);
				emptyDataLayout.setVisibility(View.VISIBLE);
				emptyDataLayout.setLoading(R.string.se_fetching_paired_vehicles, true);
				if (!searchInProgress)
				{
					searchInProgress = true;
					// This fragment is the VolleyCallback, so onResponse or onError continues from
					// here.
					TrackeeManager.getInstance().fetchTrackees(15, false, this);
				}
			}
			else
			{
				if (pairedVehicles.isEmpty() || vehicleCount == 0)
				{
					emptyDataLayout.resetEmptyState();
					dataContainer.setVisibility(View.GONE);
					emptyDataLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					emptyDataLayout.resetEmptyState();
					emptyDataLayout.setVisibility(View.GONE);
					dataContainer.setVisibility(View.VISIBLE);
					// The driver's adapter gets the paired vehicle list, while the non-driver
					// adapter below gets null.
					adapter = new CamVehicleAutoCompleteAdapter(pairedVehicles, duration, liveStreamFlow);
					vehicleAutoComplete.setAdapter(adapter);
				}
			}
		}
		else
		{
			// Non-drivers skip the trackee fetch. Without a stored paired list, the search runs
			// with null params.
			if (vehicleCount == -1 || searchInProgress)
			{
				dataContainer.setVisibility(View.GONE);
				emptyDataLayout.setVisibility(View.VISIBLE);
				emptyDataLayout.setLoading(R.string.se_fetching_paired_vehicles_admin, true);
				if (!searchInProgress)
				{
					searchInProgress = true;
					searchVehicles();
				}
			}
			else
			{
				if (vehicleCount == 0)
				{
					emptyDataLayout.resetEmptyState();
					dataContainer.setVisibility(View.GONE);
					emptyDataLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					emptyDataLayout.setVisibility(View.GONE);
					dataContainer.setVisibility(View.VISIBLE);
					adapter = new CamVehicleAutoCompleteAdapter(null, duration, liveStreamFlow);
					vehicleAutoComplete.setAdapter(adapter);
				}
			}
		}

		vehicleAutoComplete.setText(null);

		ConnectivityReceiver.getInstance().addListener(this);

		// Only a toast is shown; the loading or list state set above stays in place, and
		// onConnectivityChanged handles the later switch.
		if (!NetworkUtils.isConnected())
		{
			AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastDuration);
		}

		return view;
	}

	private void searchVehicles()
	{
		String params = null;
		// For example, two paired vehicles that map to "a" and "b" give params "a,b"; with no
		// list, params stays null.
		if (pairedVehicles != null && !pairedVehicles.isEmpty())
		{
			params = (String) pairedVehicles.stream().map(new PairedVehicleParamFunction())
					.collect(Collectors.joining(","));
		}

		vehicleSearchTask = new CamVehicleSearchCommTask(null, duration, params,
				liveStreamFlow, new CommunicationHandler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						// Once detached, only the flag is cleared, so a later view creation can
						// start a new search; no views are touched.
						if (getActivity() == null)
						{
							searchInProgress = false;
							return;
						}

						emptyDataLayout.resetEmptyState();

						switch (msg.what)
						{
							// request failed
							case 0:
								// Going back to -1 makes the next onCreateView or reconnect retry
								// the search instead of showing an empty state.
								vehicleCount = -1;
								emptyDataLayout.resetEmptyState();
								emptyDataLayout.showErrorFromMessage(msg);
								emptyDataLayout.setVisibility(View.VISIBLE);
								dataContainer.setVisibility(View.GONE);
								break;
							// request succeeded
							case 1:
								List<CamVehicleAutoCompleteAdapter.VehicleSearchResult> vehicles = vehicleSearchTask.getCamVehicles();
								if (vehicles == null || vehicles.isEmpty())
								{
									vehicleCount = 0;
									emptyDataLayout.resetEmptyState();
									emptyDataLayout.setMessage(R.string.se_no_paired_vehicle);
									emptyDataLayout.setVisibility(View.VISIBLE);
									dataContainer.setVisibility(View.GONE);
									break;
								}

								// The count comes from the search results, but the adapter is
								// built from pairedVehicles. showDropDown opens the list at once
								// with cleared text.
								vehicleCount = vehicles.size();
								adapter = new CamVehicleAutoCompleteAdapter(pairedVehicles, duration, liveStreamFlow);
								vehicleAutoComplete.setAdapter(adapter);
								emptyDataLayout.setVisibility(View.GONE);
								dataContainer.setVisibility(View.VISIBLE);
								vehicleAutoComplete.setText(null);
								vehicleAutoComplete.showDropDown();
								break;
						}

						// Reached after both cases and for any other msg.what value, so the flag
						// never stays set once a live fragment gets a reply.
						searchInProgress = false;
					}
				});

		CommunicationService.getInstance().enqueue(vehicleSearchTask);
	}

	@Override
	public String getScreenTag()
	{
		return "CloudRequestVehicleFragment";
	}

	@Override
	public String getModuleName()
	{
		return "SafetyCam";
	}

	@Override
	protected String getScreenTitle()
	{
		return title;
	}

	@Override
	public void initViews()
	{

	}

	@Override
	public void onClass(Class classObj)
	{
		updateOfflineContainer();
	}

	private void updateOfflineContainer()
	{
		// The offline container appears only outside the live-stream flow, and only when both the
		// REQUEST_VIDEOS and SAFETYCAM settings are true.
		if (!liveStreamFlow && AppSettings.getInstance().getBoolean("REQUEST_VIDEOS", false) &&
				AppSettings.getInstance().getBoolean("SAFETYCAM", false))
		{
			offlineContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			offlineContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null)
		{
			liveStreamFlow = arguments.getBoolean("IS_LIVE_STREAM_FLOW", false);
		}
		else
		{
			liveStreamFlow = false;
		}

		if (liveStreamFlow)
		{
			title = BaseApplication.getAppContext().getString(R.string.sc_ls_title);
			header = BaseApplication.getAppContext().getString(R.string.sc_ls_header);
			duration = "15";
		}
		else
		{
			title = BaseApplication.getAppContext().getString(R.string.sc_request_video_card_title);
			header = BaseApplication.getAppContext().getString(R.string.sc_cloud_monitor_msg);
			duration = null;
		}
	}

	@Override
	public void onConnectivityChanged(boolean isConnected)
	{
		// Losing the network replaces whatever is shown with an error text. Regaining it repeats
		// onCreateView's state choice, but the driver's list branch only toggles visibility and
		// keeps the existing adapter.
		if (!isConnected)
		{
			dataContainer.setVisibility(View.GONE);
			emptyDataLayout.setVisibility(View.VISIBLE);
			emptyDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.no_network_msg));
		}
		else
		{
			if (UserManager.getUserRole() == UserType.DRIVER)
			{
				if (pairedVehicles == null || vehicleCount == -1 || searchInProgress)
				{
					dataContainer.setVisibility(View.GONE);
					emptyDataLayout.setVisibility(View.VISIBLE);
					emptyDataLayout.setLoading(R.string.se_fetching_paired_vehicles, true);

					if (!searchInProgress)
					{
						searchInProgress = true;
						TrackeeManager.getInstance().fetchTrackees(15, false, this);
					}
				}
				else
				{
					if (pairedVehicles.isEmpty() || vehicleCount == 0)
					{
						emptyDataLayout.resetEmptyState();
						dataContainer.setVisibility(View.GONE);
						emptyDataLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						emptyDataLayout.setVisibility(View.GONE);
						dataContainer.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				if (vehicleCount == -1 || searchInProgress)
				{
					dataContainer.setVisibility(View.GONE);
					emptyDataLayout.setVisibility(View.VISIBLE);
					emptyDataLayout.setLoading(R.string.se_fetching_paired_vehicles_admin, true);
					if (!searchInProgress)
					{
						searchInProgress = true;
						searchVehicles();
					}
				}
				else
				{
					if (vehicleCount == 0)
					{
						emptyDataLayout.resetEmptyState();
						dataContainer.setVisibility(View.GONE);
						emptyDataLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						emptyDataLayout.setVisibility(View.GONE);
						dataContainer.setVisibility(View.VISIBLE);
						adapter = new CamVehicleAutoCompleteAdapter(null, duration, liveStreamFlow);
						vehicleAutoComplete.setAdapter(adapter);
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so connectivity changes stop reaching this
		// fragment once its views are gone.
		ConnectivityReceiver.getInstance().removeListener(this);
		if (vehicleAutoComplete != null)
		{
			vehicleAutoComplete.dismissPopup();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The CommunicationService listener is held only between onResume and onPause, so onClass
		// fires only while the fragment is resumed.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateOfflineContainer();
		CommunicationService.getInstance().addListener(this);
		// Each resume clears the text and reopens the drop-down list.
		vehicleAutoComplete.setText(null);
		vehicleAutoComplete.showDropDown();
	}

	@Override
	public void onResponse(Object response)
	{
		// Stored before the activity check, so the list is kept even if the fragment has been
		// detached.
		pairedVehicles = (ArrayList) response;
		if (getActivity() == null)
		{
			return;
		}

		if (pairedVehicles != null && !pairedVehicles.isEmpty())
		{
			// searchInProgress stays true here and is cleared by the search handler.
			searchVehicles();
		}
		else
		{
			// An empty or null list means no search runs: vehicleCount becomes 0 and the
			// no-paired-vehicle message is shown.
			searchInProgress = false;
			vehicleCount = 0;
			emptyDataLayout.resetEmptyState();
			emptyDataLayout.setMessage(R.string.se_no_paired_vehicle);
			emptyDataLayout.setVisibility(View.VISIBLE);
			dataContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onError(VolleyError error)
	{
		// Cleared before the activity check and with vehicleCount left unchanged. A first failure
		// therefore leaves -1, and the next view creation or reconnect retries.
		searchInProgress = false;
		if (getActivity() == null)
		{
			return;
		}

		emptyDataLayout.showErrorText(error.getMessage());
		emptyDataLayout.setVisibility(View.VISIBLE);
		dataContainer.setVisibility(View.GONE);
	}
}
