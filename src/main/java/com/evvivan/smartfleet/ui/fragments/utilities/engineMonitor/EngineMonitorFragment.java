/*
 * Shows live engine readings from a paired Bluetooth OBD device and lets the user choose which
 * pids to watch. Each resume caches the VEHICLE_PAIRING setting and calls
 * updateEngineMonitorState, which either loads device info and chooses between the pid selector
 * and the live list, or shows an error panel. BluetoothManager device events and SyncCommTask
 * completions reported through CommunicationService re-enter this flow, and pid responses reach
 * EngineDataAdapter on the UI thread. The chosen pids, VIN and serial number are saved in
 * AppPreferences, so a later visit with the same device restores the list instead of asking again.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.engineMonitor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.DataListener;
import com.evvivan.btaddon.DeviceListener;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.ui.fragments.pair.OccupantRecognitionFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ObdPidUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.telematics.DeviceInfo;
import app.telematics2.ConnectionState;
import app.telematics2.ObdPid;
import nordeno.CommandResponseBase;
import nordeno.PidCommandResponse;

public class EngineMonitorFragment extends FleetBaseFragment implements DeviceListener, DataListener,
		ClassCallback
{
	private static final String TAG = "EngineMonitorFragment";

	/**
	 * Upper limit checked on submit; VEHICLE_SPEED is appended afterwards, so one request can
	 * carry up to 21 pids.
	 */
	private static final int MAX_PIDS_COUNT = 20;


	private View rootView = null;

	private RelativeLayout pidSelectorLayout = null;

	private RecyclerView recyclerView = null;

	private FloatingActionButton pidSelectorToggle = null;

	private EngineDataAdapter recyclerAdapter = null;

	/**
	 * Current selection of ObdPid objects: nulled when reloadOrRefresh resets, replaced by the
	 * adapter's list on submit or by decoded JSON on restore.
	 */
	private List selectedPids = new ArrayList();

	/**
	 * Supported pids that have a known response length, rebuilt by loadAvailablePids.
	 */
	private List availablePids = null;

	private TextView vinText = null;

	private TextView serialNoText = null;

	private TextView firmwareText = null;

	private ListView pidsListView = null;

	private TextView pidsSubmitButton = null;

	private TextView pidsSelectorTitle = null;

	private PidSelectorAdapter pidSelectorAdapter = null;

	private EmptyDataLayout emptyDataLayout = null;

	private EmptyDataLayout emptyPidsLayout = null;


	private String vin = null;

	/**
	 * Previous values are the VIN and serial saved at the last submit, compared against the
	 * current device in reloadOrRefresh.
	 */
	private String previousVin = null;

	private String serialNo = null;

	private String previousSerialNo = null;

	/**
	 * JSON array of the saved selection, read from preferences in loadDeviceInfo.
	 */
	private String selectedPidJson = null;

	/**
	 * Cached copy of the VEHICLE_PAIRING setting, set in onResume and flipped in onClass.
	 */
	private boolean vehiclePairing = false;

	// ========================= Override methods start =========================//
	@Override
	public void initViews()
	{
	}

	@Override
	public void onStatusChanged(int commState)
	{
		// Do nothing.
	}

	@Override
	public void onError(int errorCode)
	{
		// Do nothing.
	}

	@Override
	public void onPidsSupported(HashSet supportedPids)
	{
		// Do nothing;
	}

	@Override
	public String getTagName()
	{
		return TAG;
	}

	@Override
	public String getScreenName()
	{
		return "EngineMonitor";
	}

	@Override
	public void onClass(Class cls)
	{
		// A sync may change VEHICLE_PAIRING; nothing happens unless the setting now differs from
		// the cached value.
		if (SyncCommTask.class.isAssignableFrom(cls)) {
			boolean pairingEnabled = AppSettings.getInstance().getBoolean("VEHICLE_PAIRING", false);

			if (vehiclePairing == pairingEnabled) {
				return;
			}
			else {
				// The setting is boolean and differs from the cache, so flipping is the same as
				// taking the new value.
				vehiclePairing = !vehiclePairing;
			}

			if (vehiclePairing == true) {
				BluetoothManager.getInstance(getActivity()).addDataListener(this);
				BluetoothManager.getInstance(getActivity()).addDeviceListener(this);
			}

			updateEngineMonitorState();
		}
	}

	@Override
	public void onDataUpdate(CommandResponseBase data)
	{
		if (data instanceof PidCommandResponse) {
			// Values are taken on the callback thread and the adapter update is posted to the UI
			// thread; the null check covers responses arriving before any selection is submitted
			// or restored.
			final ArrayList values = ((PidCommandResponse) data).getValues();

			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (recyclerAdapter != null) {
						recyclerAdapter.updateValues(values);
					}
				}
			});
		}
	}

	@Override
	public void onDeviceFound(BTDevice device)
	{
		FileLogger.log(TAG, "onDeviceConnected device " + device);
		
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The device is back, so the error panel's tap-to-pair action is cleared;
				// loadAvailablePids runs again so the list is rebuilt even when loadDeviceInfo
				// returns early with no vehicle info.
				emptyDataLayout.setOnClickListener(null);
				loadDeviceInfo();
				loadAvailablePids();
				reloadOrRefresh();
			}
		});
	}
	
	@Override
	public void onDeviceConnected(BTDevice device)
	{
	}

	@Override
	public void onDeviceDisconnected(BTDevice device, boolean connected)
	{
		FileLogger.log(TAG, "onDeviceDisconnected device " + device);
		
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A disconnect and a device error both end in the same error panel.
				showDisconnectedError();
			}
		});
	}
	
	@Override
	public void onDeviceError(BTDevice device, int error)
	{
		FileLogger.log(TAG, "onDeviceConnectionFailed device " + device);
		
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showDisconnectedError();
			}
		});
	}
	
	@Override
	public void onScanStopped()
	{
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout's vehicle icon is replaced with the engine monitor icon.
		rootView = inflater.inflate(R.layout.fragment_vehicle_health, container, false);

		pidSelectorLayout = (RelativeLayout) rootView.findViewById(R.id.vh_pid_selector_layout);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.vh_recycler_view);
		pidSelectorToggle = (FloatingActionButton) rootView.findViewById(R.id.vh_pid_selector_toggle);
		vinText = (TextView) rootView.findViewById(R.id.vh_vin);
		((ImageView) rootView.findViewById(R.id.vehicle_info_icon)).setImageResource(R.drawable.utils_ic_engine_monitor);
		serialNoText = (TextView) rootView.findViewById(R.id.vh_serial_no);
		firmwareText = (TextView) rootView.findViewById(R.id.vh_firmware);
		pidsListView = (ListView) rootView.findViewById(R.id.vh_pids_list);
		pidsSubmitButton = (TextView) rootView.findViewById(R.id.vh_pids_submit_btn);
		pidsSelectorTitle = (TextView) rootView.findViewById(R.id.vh_pids_selector_title);
		emptyDataLayout = (EmptyDataLayout) rootView.findViewById(R.id.vh_empty_data);
		emptyPidsLayout = (EmptyDataLayout) rootView.findViewById(R.id.vh_empty_pids_data);

		// The placeholder message is replaced by showEmptyMessage whenever an error is shown.
		emptyDataLayout.setup(R.drawable.nodata_ic_err, "Error");
		emptyPidsLayout.setup(R.drawable.nodata_ic_err, R.string.vh_pids_selector_empty_msg);

		LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(llm);

		pidSelectorAdapter = new PidSelectorAdapter();
		pidsListView.setAdapter(pidSelectorAdapter);

		// Listeners need the views and pidSelectorAdapter assigned above.
		setupListeners();

		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Unregisters everything added in onResume or onClass so callbacks stop reaching a paused
		// fragment.
		BluetoothManager.getInstance(getActivity()).removeDataListener(this);
		BluetoothManager.getInstance(getActivity()).removeDeviceListener(this);
		CommunicationService.getInstance().removeCallback(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Resyncs the cache so onClass only reacts to changes made after this point.
		vehiclePairing = AppSettings.getInstance().getBoolean("VEHICLE_PAIRING", false);

		updateEngineMonitorState();

		BluetoothManager.getInstance(getActivity()).addDataListener(this);
		BluetoothManager.getInstance(getActivity()).addDeviceListener(this);
		CommunicationService.getInstance().addCallback(this);
	}

	@Override
	protected String getToolbarTitle()
	{
		return getString(R.string.utility_item_title_engine_monitor);
	}

	private void updateEngineMonitorState()
	{
		// The same three-part check (pairing enabled, vehicle selection required, connection state
		// SHOW_TIME) guards requestPids and the selector toggle.
		if (AppUtils.isVehiclePairingEnabled() && AppUtils.shouldSelectVehicle() &&
				BluetoothManager.getInstance(getActivity()).getState2() == ConnectionState.SHOW_TIME) {
			loadDeviceInfo();
			reloadOrRefresh();
		}
		else {
			showDisconnectedError();
		}
	}

	/**
	 * A blank vin does not by itself force reselection; a blank or changed serial number or a
	 * missing saved JSON does, and otherwise the saved list is restored.
	 */
	private void reloadOrRefresh()
	{
		// A different vehicle or device, or no saved selection, requires picking the pids again.
		if (!(AppUtils.isBlankString(vin) || vin.equals(previousVin)) ||
				AppUtils.isBlankString(serialNo) ||
				!serialNo.equals(previousSerialNo) ||
				AppUtils.isBlankString(selectedPidJson)) {
			showPidSelector();
			// The saved selection is cleared in memory and in preferences, so a later reload
			// cannot restore pids chosen for another device; the adapter then receives a null
			// selection.
			selectedPidJson = null;
			selectedPids = null;
			AppPreferences.getInstance().putString("APP_SELECTED_PID_LIST", "");
			bindDeviceInfo();
		}
		else {
			showPidList();
			restorePidSelection();
		}
	}

	private void loadDeviceInfo()
	{
		// With no vehicle info the fields keep their earlier values.
		final DeviceInfo vi = BluetoothManager.getInstance(getActivity()).getVehicleInfo();

		if (vi == null) {
			return;
		}

		vin = vi.getVin();
		// These keys are written by the submit button.
		previousVin = AppPreferences.getInstance().getString("APP_PREVIOUS_ENGINE_MONITOR_VIN", null);
		serialNo = vi.getSerialNumber();
		previousSerialNo = AppPreferences.getInstance().getString("APP_PREVIOUS_SNO", null);
		selectedPidJson = AppPreferences.getInstance().getString("APP_SELECTED_PID_LIST", null);

		loadAvailablePids();
	}

	private void showDisconnectedError()
	{
		// When pairing applies, the panel becomes tappable and opens OccupantRecognitionFragment;
		// otherwise it only shows a message.
		if (AppUtils.shouldSelectVehicle() && AppUtils.isVehiclePairingEnabled()) {
			showEmptyMessage(R.string.vh_error_device_disconnected, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					AppNavigator.getInstance().pushFragment(new OccupantRecognitionFragment());
				}
			});
		}
		else {
			showEmptyMessage(R.string.vh_error_no_bt_package, null);
		}
	}

	private void bindDeviceInfo()
	{
		// VIN comes from the cached field while serial and firmware are read from the fresh
		// DeviceInfo.
		final DeviceInfo vi = BluetoothManager.getInstance(getActivity()).getVehicleInfo();

		if (vi == null) {
			showDisconnectedError();
			return;
		}

		vinText.setText(vin);
		serialNoText.setText(vi.getSerialNumber());
		firmwareText.setText(vi.getFirmware());

		// An empty pid list hides the selector controls and shows the empty-pids message instead.
		if (availablePids == null || availablePids.isEmpty()) {
			pidsListView.setVisibility(View.GONE);
			pidsSubmitButton.setVisibility(View.GONE);
			pidsSelectorTitle.setVisibility(View.GONE);
			emptyPidsLayout.setVisibility(View.VISIBLE);
		}
		else {
			pidsListView.setVisibility(View.VISIBLE);
			pidsSubmitButton.setVisibility(View.VISIBLE);
			pidsSelectorTitle.setVisibility(View.VISIBLE);
			emptyPidsLayout.setVisibility(View.GONE);
		}

		// setPids must run before setSelectedPids, because it sizes the checkedStates array that
		// setSelectedPids indexes.
		pidSelectorAdapter.setPids(availablePids);
		pidSelectorAdapter.setSelectedPids(selectedPids);
		pidSelectorAdapter.notifyDataSetChanged();
	}

	private void restorePidSelection()
	{
		if (TextUtils.isEmpty(selectedPidJson)) {
			return;
		}

		Gson gson = new Gson();
		ObdPid[] pidArray = gson.fromJson(selectedPidJson, ObdPid[].class);
		// Arrays.asList gives a fixed-size list; copying it into an ArrayList lets
		// PidSelectorAdapter add and remove entries if this list is later handed to it.
		selectedPids = Arrays.asList(pidArray);
		selectedPids = new ArrayList(selectedPids);
		recyclerAdapter = new EngineDataAdapter(selectedPids);
		recyclerView.setAdapter(recyclerAdapter);

		if (pidArray != null) {
			// One extra slot holds VEHICLE_SPEED: three saved pids give a four-element array with
			// speed at index 3.
			ObdPid[] tempArray = new ObdPid[pidArray.length + 1];

			for (int i = 0; i < pidArray.length; i++) {
				tempArray[i] = pidArray[i];
			}

			// Vehicle speed is always requested along with the selected pids.
			tempArray[pidArray.length] = ObdPid.VEHICLE_SPEED;

			requestPids(tempArray);
		}
	}

	private void loadAvailablePids()
	{
		List tempPids = BluetoothManager.getInstance(getActivity()).getSupportedPids();
		availablePids = new ArrayList();

		if (tempPids != null) {
			for (ObdPid pid : (List<ObdPid>) tempPids) {
				// Pids for which ObdPidUtils reports -1 as the response length are left out.
				if (ObdPidUtils.responseLength(pid) != -1) {
					availablePids.add(pid);
				}
			}
		}
	}

	private void requestPids(final ObdPid[] pids)
	{
		// Each request starts a new thread, and the connection check is repeated there because the
		// state may change before it runs.
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (AppUtils.isVehiclePairingEnabled() && AppUtils.shouldSelectVehicle() &&
						BluetoothManager.getInstance(getActivity()).getState2() == ConnectionState.SHOW_TIME) {
					try {
						BluetoothManager.getInstance(getActivity()).requestPidsWithResult(pids);
					}
					catch (Exception e) {
						// The activity is checked again because the fragment may have detached
						// while the request ran.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									AppNavigator.getInstance().showToast(R.string.vh_request_pids_error);
								}
							});
						}
					}
				}
			}
		});

		th.start();
	}

	private void setupListeners()
	{
		pidsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only the first enabledCount rows hold configured pids; tapping any other row
				// shows an alert.
				if (position < pidSelectorAdapter.getEnabledCount()) {
					CheckBox cb = (CheckBox) view.findViewById(R.id.vh_pid_selector_cb);
					// The row's checkbox is toggled here because getView makes it non-clickable.
					cb.toggle();

					if (cb.isChecked()) {
						pidSelectorAdapter.selectPid(position);
					}
					else {
						pidSelectorAdapter.deselectPid(position);
					}
				}
				else {
					AppNavigator.getInstance().showAlert(R.string.vh_pids_not_configured_alert_title, R.string.vh_pids_not_configured_alert_msg);
				}
			}
		});

		pidsSubmitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// This is the adapter's own list object, so later adapter changes also change this
				// field.
				selectedPids = pidSelectorAdapter.getSelectedPids();

				if (selectedPids == null || selectedPids.isEmpty()) {
					AppNavigator.getInstance().showAlert(R.string.vh_min_pids_alert_title, R.string.vh_min_pids_alert_msg);
				}
				else if (selectedPids.size() > MAX_PIDS_COUNT) {
					// Both strings are formatted with the limit, e.g. 20.
					AppNavigator.getInstance().showAlertMessage(
							String.format(getResources().getString(R.string.vh_max_pids_alert_title), MAX_PIDS_COUNT),
							String.format(getResources().getString(R.string.vh_max_pids_alert_msg), MAX_PIDS_COUNT));
				}
				else {
					showPidList();

					recyclerAdapter = new EngineDataAdapter(selectedPids);
					recyclerView.setAdapter(recyclerAdapter);

					Gson gson = new Gson();
					// The selection is saved with the current VIN and serial so reloadOrRefresh
					// can restore it for the same device.
					selectedPidJson = gson.toJson(selectedPids);

					AppPreferences.getInstance().putString("APP_SELECTED_PID_LIST", selectedPidJson);
					AppPreferences.getInstance().putString("APP_PREVIOUS_ENGINE_MONITOR_VIN", vin);
					AppPreferences.getInstance().putString("APP_PREVIOUS_SNO", serialNo);

					if (selectedPids != null) {
						// Five selected pids give a six-element array, with VEHICLE_SPEED at index
						// 5.
						ObdPid[] pids = new ObdPid[selectedPids.size() + 1];
						for (int i = 0; i < selectedPids.size(); i++) {
							pids[i] = (ObdPid) selectedPids.get(i);
						}

						pids[selectedPids.size()] = ObdPid.VEHICLE_SPEED;
						requestPids(pids);
					}
				}
			}
		});

		pidSelectorToggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				// Show pids only when device is connected.
				if (AppUtils.isVehiclePairingEnabled() && AppUtils.shouldSelectVehicle() &&
						BluetoothManager.getInstance(getActivity()).getState2() == ConnectionState.SHOW_TIME) {
					showPidSelector();

					// No pids in the adapter means bindDeviceInfo has not run, for example after a
					// restore, so the selector is filled now.
					if (pidSelectorAdapter.getAllPids() == null) {
						bindDeviceInfo();
					}
				}
			}
		});
	}

	/**
	 * Passing a null listener removes any earlier tap action from the panel.
	 */
	private void showEmptyMessage(int msg, View.OnClickListener l)
	{
		emptyDataLayout.setMessage(msg);
		emptyDataLayout.setVisibility(View.VISIBLE);
		pidSelectorLayout.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);
		pidSelectorToggle.hide();
		emptyDataLayout.setOnClickListener(l);
	}

	/**
	 * The selector, live list and error panel are shown one at a time; this mode and showPidList
	 * also keep emptyDataLayout hidden.
	 */
	private void showPidSelector()
	{
		pidSelectorLayout.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
		pidSelectorToggle.hide();
		emptyDataLayout.setVisibility(View.GONE);
	}

	private void showPidList()
	{
		pidSelectorLayout.setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
		pidSelectorToggle.show();
		emptyDataLayout.setVisibility(View.GONE);
	}
}
