/*
 * Lists the Wi-Fi networks reported by SafetyCamConnectionManager when it is asked to scan with
 * "DC_". Tapping a network opens either the video-request screen or the config screen. Before a
 * scan, onResume checks in turn that Wi-Fi is on, location permission is granted and location
 * services are enabled, and shows the first failure in an EmptyDataLayout. Tapping that layout
 * tries to clear the failing condition or scans again. onCreateView registers the fragment as a
 * connection listener and registers a Wi-Fi state receiver, and onDestroyView removes both, so
 * scan callbacks only switch views while the view exists. Results already listed stay visible when
 * a later scan fails or finds nothing.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.manage;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.camera.safetyCam.ConnectionListener;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamConnectionManager;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.SCRequestVideoFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.List;

public class SafetyCamScanFragment extends FleetBaseFragment
		implements ConnectionListener, AdapterView.OnItemClickListener, GpsListener {

	private View listContainer;
	private WifiScanAdapter adapter;
	private EmptyDataLayout emptyLayout;
	private WifiStateReceiver wifiStateReceiver;
	private WifiManager wifiManager;

	@Override
	public void initViews() {

	}

	/**
	 * Below API 29 an app can switch Wi-Fi on itself and the call's result is returned; on newer
	 * releases it cannot, so false is returned and the caller shows the Wi-Fi-disabled message.
	 */
	private boolean ensureWifiEnabled() {
		if (!wifiManager.isWifiEnabled()) {
			if (Build.VERSION.SDK_INT < 29) {
				return wifiManager.setWifiEnabled(true);
			}
			return false;
		}
		return true;
	}

	private void openWifiSettings() {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		// The activity is started from the application context rather than an activity, which
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BaseApplication.getAppContext().startActivity(intent);
	}

	@Override
	public void onScanFailed() {
		// The error only replaces an empty list; if networks are already shown, a failed scan
		// leaves them on screen.
		if (adapter.getCount() == 0) {
			showEmptyMessage(R.string.safety_cam_scan_error);
		}
	}

	@Override public boolean isBackStackEnabled() {
		return false;
	}

	@Override public void onConnected(WifiInfo info) {

	}

	@Override public void onDisconnected(WifiInfo info) {

	}

	@Override public String getTrackingName() {
		return "SafetyCamScanFragment";
	}

	@Override public String getCategory() {
		return "SafetyCam";
	}

	/**
	 * Each call installs a fresh click handler that tackles the same checks as onResume in the
	 * same order: Wi-Fi, then permission, then location services, then a scan.
	 */
	private void showEmptyMessage(int message) {
		listContainer.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		emptyLayout.resetEmptyState();
		emptyLayout.setMessage(message);
		emptyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// try to start the scan
				if (!wifiManager.isWifiEnabled()) {
					// below API 29 enable Wi-Fi directly, otherwise open the Wi-Fi settings
					if (Build.VERSION.SDK_INT < 29) {
						wifiManager.setWifiEnabled(true);
					} else {
						openWifiSettings();
					}
				} else {
					if (!PermissionUtils.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Request code 10002 is the one onRequestPermissionsResult handles.
						PermissionUtils.requestPermissions(SafetyCamScanFragment.this, 10002,
						        R.string.permission_gps_explain, R.string.permission_gps_blocked, false,
						        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
					} else if (!AppUtils.isLocationEnabled()) {
						GpsRequestHelper.getInstance().requestGpsEnable(SafetyCamScanFragment.this);
					} else {
						SafetyCamConnectionManager.getInstance().scanForSsid("DC_");
					}
				}
			}
		});
	}

	@Override
	public void onScanResults(List results) {
		// An empty result replaces the view only when nothing is listed yet; a non-empty result
		// always replaces the list and brings it back into view.
		if ((results == null || results.isEmpty()) && adapter.getCount() == 0) {
			showEmptyMessage(R.string.safety_cam_no_cam);
		} else if (results != null && !results.isEmpty()) {
			adapter.setResults(results);
			emptyLayout.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_safetycam_scan, container, false);

		listContainer = view.findViewById(R.id.safety_cam_scan_list_container);
		ListView listView = view.findViewById(R.id.safety_cam_scan_list);
		listView.setOnItemClickListener(this);

		adapter = new WifiScanAdapter();
		listView.setAdapter(adapter);

		emptyLayout = view.findViewById(R.id.safety_cam_scan_empty);
		emptyLayout.setup(R.drawable.nodata_ic_err, R.string.safety_cam_no_cam, true);
		emptyLayout.setTextColor(Color.WHITE);
		// Starting with no results makes getCount zero, so the first onResume scans and the scan
		// callbacks treat the list as empty.
		adapter.setResults(null);

		SafetyCamConnectionManager.getInstance().addListener(this);
		// The receiver object is kept across view re-creation; it is registered on each
		// onCreateView and unregistered on each onDestroyView, so the two calls stay paired.
		if (wifiStateReceiver == null) {
			wifiStateReceiver = new WifiStateReceiver();
		}

		// Wi-Fi state broadcasts are sticky, so the receiver gets the current state as soon as it
		// is registered, not only on later changes.
		BaseApplication.getAppContext().registerReceiver(wifiStateReceiver,
				new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

		wifiManager = (WifiManager) BaseApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);

		return view;
	}

	@Override public void onScanStarted() {
		// The loading state appears only for an empty list; a rescan with networks already listed
		// keeps the list visible.
		if (adapter.getCount() == 0) {
			listContainer.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyLayout.showLoading(R.string.safety_cam_scanning_msg);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		BaseApplication.getAppContext().unregisterReceiver(wifiStateReceiver);
		SafetyCamConnectionManager.getInstance().removeListener(this);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ScanResult result = adapter.getItem(position);
		Bundle args = new Bundle();
		// Only the chosen ScanResult is passed on; this fragment's own arguments are not copied
		// into the new Bundle.
		args.putParcelable("SCAN_RESULT", result);

		FleetBaseFragment fragment;

		if (getArguments() != null
				&& getArguments().getBoolean("SAFETY_CAM_REQUEST_VIDEO_FLOW", false)) {
			fragment = new SCRequestVideoFragment();
		} else {
			fragment = new SafetyCamConfigFragment();
		}
		fragment.setArguments(args);

		// Popping first makes the next screen replace the scan screen, matching how the entry
		// screen opened it.
		AppNavigator.getInstance().popBackStack();
		AppNavigator.getInstance().showFragment(fragment);
	}

	@Override public void onError(String message) {

	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 10002:
				// Only the first entry is checked, which is fine location, the first permission
				// requested; an empty grant array, as when the request is interrupted, counts as
				// denied.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					FileLogger.debug("SafetyCamScanFragment", "Location permission denied");
					if (adapter.getCount() == 0) {
						showEmptyMessage(R.string.safety_cam_permission_error);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override public void onResume() {
		super.onResume();
		// Only the first failing check is shown, and a scan starts only when every check passes
		// and no networks are listed yet, so coming back to this screen keeps earlier results.
		if (!ensureWifiEnabled()) {
			showEmptyMessage(R.string.sc_request_wifi_disabled);
		} else if (!PermissionUtils.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION)) {
			showEmptyMessage(R.string.safety_cam_permission_error);
		} else if (!AppUtils.isLocationEnabled()) {
			showEmptyMessage(R.string.safety_cam_location_error);
		} else {
			if (adapter.getCount() == 0) {
				SafetyCamConnectionManager.getInstance().scanForSsid("DC_");
			}
		}
	}

	@Override protected String getScreenTitle() {
		return null;
	}

	@Override public void onLocation(Location location) {

	}

	@Override public void onConnectionError(String message) {

	}

	private class WifiStateReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// A missing extra gives -1, and any state other than enabled, including enabling
				// and disabling, falls to the Wi-Fi-disabled message.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				if (state == WifiManager.WIFI_STATE_ENABLED) {
					// When Wi-Fi comes on, an empty list starts a scan; otherwise the existing
					// results are shown again in place of the empty layout.
					if (adapter.getCount() == 0) {
						SafetyCamConnectionManager.getInstance().scanForSsid("DC_");
					} else {
						emptyLayout.setVisibility(View.GONE);
						listContainer.setVisibility(View.VISIBLE);
					}
				} else {
					showEmptyMessage(R.string.sc_request_wifi_disabled);
				}
			}
		}
	}
}
