/*
 * Builds the Utilities grid, with one tile per feature that the app settings turn on and that the
 * current user's role allows. Each tile carries either a fragment class or a Runnable. The
 * Runnables first check pairing state, stored preferences or the local database, then navigate
 * through AppNavigator or show an error. initViews rebuilds the whole tile list and hands it to
 * the adapter field inherited from the base fragment, and createAdapter and getColumnCount give
 * the grid its adapter and two columns. The installation action can call initViews again to
 * rebuild the grid.
 */
package com.evvivan.smartfleet.ui.fragments.utilities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.batteryHealth.BatteryHealthFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.batteryHealth.BatteryHealthVinSelectionFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.engineMonitor.EngineMonitorFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.fif.FIFMainFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.fuelentry.FuelExpenseFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.installation.DeviceSelectionFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.leads.LeadInfoFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.leads.LeadStartFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance.ARSStartFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance.ARSTrackingFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.vehicleHealth.VehicleHealthDtcFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.wherezat.WherezatFragment;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.pojo.NavItem;

import database.DatabaseManager;

import app.home.HomeItemAdapter;

import java.util.ArrayList;

import app.telematics2.ConnectionState;

public class UtilitiesFragment extends HomeFragment {

	/**
	 * Serves both as the log tag for FileLogger and as the value returned by getFragmentTag.
	 */
	private static final String TAG = "UtilitiesFragment";

	public UtilitiesFragment() {
	}

	@Override
	public void initViews() {
		// Runs before the tile list is built, so it is invoked on every rebuild, including the one
		// the installation action can trigger.
		showPairingReminderOnce();
		UserType role = UserManager.getUserRole();

		// Tiles appear in the order they are added here. Every setting lookup defaults to false or
		// 0, so a tile shows only when its setting is present and enabled.
		ArrayList<NavItem> items = new ArrayList<>();
		// The ELD tile needs all three conditions: the driver role, the setting, and a current
		// user flagged as an ELD driver.
		if (role == UserType.DRIVER && AppSettings.getInstance().getBoolean("ELOGS_UTILITY_VISTRACK", false)) {
			if (UserManager.getCurrentUser().isEldDriver) {
				NavItem item = new NavItem(R.string.utility_item_evvivan_eld, R.drawable.utils_ic_eld,
						R.drawable.utils_ic_elogs_bg, "ELOGS_UTILITY_VISTRACK", new LaunchElogsApp());
				items.add(item);
			}
		}

		if (role == UserType.DRIVER && AppSettings.getInstance().getBoolean("TRACKME", false)) {
			NavItem item = new NavItem(R.string.trackme_title_caps, R.drawable.utils_ic_trackme,
					R.drawable.utils_ic_trackme_bg, "TRACKME", TrackMeFragment.class);
			items.add(item);
		}

		// Unlike the other tiles, this one passes null instead of a setting name as its fourth
		// argument, and it is shown for any role.
		if (AppSettings.getInstance().getBoolean("ROADSIDE_ASSISTANCE", false)) {
			NavItem item = new NavItem(R.string.ars_title, R.drawable.utils_ic_app_ars, R.drawable.utils_ic_app_ars_bg,
					null, buildRoadsideAssistanceAction());
			items.add(item);
		}

		// The same setting also gates the engine monitor tile further down, so for drivers these
		// two tiles always appear or vanish together.
		if (role == UserType.DRIVER && AppSettings.getInstance().getBoolean("UTILITIES_VEHICLE_HEALTH", false)) {
			NavItem item = new NavItem(R.string.utility_item_title_vehicle_health, R.drawable.utils_ic_vhealth,
					R.drawable.utils_ic_vhealth_bg, "UTILITIES_VEHICLE_HEALTH", buildVehicleHealthAction());
			items.add(item);
		}

		// Both conditions are required: with the flag on but a device-type value of 0, the tile is
		// hidden.
		if (AppSettings.getInstance().getBoolean("INSTALLATION_SELF_INSTALL", false)
				&& AppSettings.getInstance().getInt("device.types.for.installation", 0) > 0) {
			NavItem item = new NavItem(R.string.installation_title, R.drawable.utils_ic_installation,
					R.drawable.utils_ic_installation_bg, "INSTALLATION_SELF_INSTALL", buildInstallationAction());
			items.add(item);
		}

		if (role == UserType.DRIVER && AppSettings.getInstance().getBoolean("UTILITIES_WHERE_DID_I_PARK", false)) {
			NavItem item = new NavItem(R.string.utility_item_title_wzat, R.drawable.utils_ic_wzat,
					R.drawable.utils_ic_wzat_bg, "UTILITIES_WHERE_DID_I_PARK", WherezatFragment.class);
			items.add(item);
		}

		if (AppSettings.getInstance().getBoolean("UTILITIES_FIND_IT_FORWARD", false)) {
			NavItem item = new NavItem(R.string.utility_item_title_fif, R.drawable.utils_ic_fif,
					R.drawable.utils_ic_fif_bg, "UTILITIES_FIND_IT_FORWARD", FIFMainFragment.class);
			items.add(item);
		}

		if (role == UserType.DRIVER && AppSettings.getInstance().getBoolean("BATTERY_HEALTH", false)) {
			NavItem item = new NavItem(R.string.utility_item_battery_health, R.drawable.utils_ic_bhealth,
					R.drawable.utils_ic_bhealth_bg, "BATTERY_HEALTH", buildBatteryHealthAction());
			items.add(item);
		}

		if (role == UserType.DRIVER && AppSettings.getInstance().getBoolean("UTILITIES_VEHICLE_HEALTH", false)) {
			NavItem item = new NavItem(R.string.utility_item_title_engine_monitor, R.drawable.utils_ic_engine_monitor,
					R.drawable.utils_ic_vhealth_bg, "UTILITIES_VEHICLE_HEALTH", buildEngineMonitorAction());
			items.add(item);
		}

		if (AppSettings.getInstance().getBoolean("SUBMIT_LEAD", false)) {
			NavItem item = new NavItem(R.string.utility_submit_a_lead, R.drawable.utils_submit_lead,
					R.drawable.utils_submit_lead_bg, "SUBMIT_LEAD", buildLeadSubmitAction());
			items.add(item);
		}

		if (AppSettings.getInstance().getBoolean("APP_GALLERY", false)) {
			NavItem item = new NavItem(R.string.app_gallery_title, R.drawable.utils_ic_app_gallery,
					R.drawable.utils_ic_app_gallery_bg, "APP_GALLERY", AppGalleryFragment.class);
			items.add(item);
		}

		if (AppSettings.getInstance().getBoolean("FUEL_ENTRY_UTILITY", false)) {
			NavItem item = new NavItem(R.string.fuel_entry_title, R.drawable.utils_ic_fuel_entry,
					R.drawable.utils_ic_fuel_entry_bg, "FUEL_ENTRY_UTILITY", FuelExpenseFragment.class);
			items.add(item);
		}

		// Replaces the adapter's contents with the freshly built list rather than appending to it.
		adapter.setItems(items);
	}

	private Runnable buildLeadSubmitAction() {
		return new Runnable() {
			@Override
			public void run() {
				// The preference defaults to true, so the start screen is shown until something
				// stores false for this key.
				if (AppPreferences.getInstance().getBoolean("APP_SUBMIT_LEAD_SHOW_EULA", true)) {
					AppNavigator.getInstance().navigateTo(new LeadStartFragment());
				} else {
					AppNavigator.getInstance().navigateTo(new LeadInfoFragment());
				}
			}
		};
	}

	private Runnable buildVehicleHealthAction() {
		return new Runnable() {
			@Override
			public void run() {
				try {
					// Only pairing types 1 and 3 are accepted; any other type, or pairing being
					// disabled, stops here with a message.
					if (!AppUtils.isVehiclePairingEnabled() || (AppUtils.getPairingType() != 1
								&& AppUtils.getPairingType() != 3)) {
						AppNavigator.getInstance().showMessage(R.string.error, R.string.vehicle_health_pairing_disabled);
						return;
					}
					// A stored manual vehicle selection override also blocks the screen, even when
					// the pairing type is accepted.
					if (AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE",
								false)) {
						AppNavigator.getInstance()
								.showMessage(R.string.error, R.string.vehicle_health_manual_paired);
						return;
					}
					AppNavigator.getInstance().navigateTo(new VehicleHealthDtcFragment());
				} catch (Exception e) {
					FileLogger.error(TAG, "Fragment Initialization error ", e);
					AppNavigator.getInstance().showErrorDialog(R.string.app_name, R.string.unexpected_error_msg,
							R.string.ok, null);
				}
			}
		};
	}

	private Runnable buildBatteryHealthAction() {
		return new Runnable() {
			@Override
			public void run() {
				Cursor cursor = null;
				try {
					// Reads each distinct VIN that has stored battery voltage data.
					cursor = DatabaseManager.getInstance().rawQuery("SELECT DISTINCT(VIN) FROM BatteryVoltage");

					ArrayList<String> vinList = new ArrayList<>();
					// A null cursor or an empty result leaves vinList empty, which is handled
					// below as the no-VIN case.
					if (cursor != null && cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							vinList.add(cursor.getString(cursor.getColumnIndexOrThrow("VIN")));
							cursor.moveToNext();
						}
					}

					Bundle bundle = new Bundle();
					FleetBaseFragment fragment;
					// With two or more VINs, the selection screen receives the list. With exactly
					// one, BatteryHealthFragment receives it under BH_VIN. With none,
					// BatteryHealthFragment gets an empty bundle.
					if (vinList.size() > 1) {
						bundle.putStringArrayList("BH_VIN_LIST", vinList);
						fragment = new BatteryHealthVinSelectionFragment();
					} else {
						fragment = new BatteryHealthFragment();
						if (vinList.size() == 1) {
							bundle.putString("BH_VIN", vinList.get(0));
						}
					}
					fragment.setArguments(bundle);
					AppNavigator.getInstance().navigateTo(fragment);
				} catch (Exception e) {
					FileLogger.error(TAG, "Fragment Initialization error ", e);
					AppNavigator.getInstance().showErrorDialog(R.string.app_name, R.string.unexpected_error_msg,
							R.string.ok, null);
				} finally {
					// The cursor is closed in finally, so it is released whether navigation
					// succeeded or threw.
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		};
	}

	private Runnable buildInstallationAction() {
		return new Runnable() {
			@Override
			public void run() {
				int value = AppSettings.getInstance().getInt("device.types.for.installation", 0);
				// The setting is a bit mask: bit value 2 marks tablet and bit value 1 marks
				// Bluetooth. For example, 3 sets both and 1 sets only Bluetooth.
				boolean isTabletSelected = (value & 2) == 2;
				boolean isBTSelected = (value & 1) == 1;
				// A value such as 4 passes the greater-than-zero check in initViews, so the tile
				// shows, but it sets neither bit. Tapping the tile then only rebuilds the grid.
				if (isTabletSelected || isBTSelected) {
					AppNavigator.getInstance().navigateTo(new DeviceSelectionFragment());
				} else {
					initViews();
				}
			}
		};
	}

	private Runnable buildEngineMonitorAction() {
		return new Runnable() {
			@Override
			public void run() {
				try {
					if (!AppUtils.isVehiclePairingEnabled() || (AppUtils.getPairingType() != 1
							&& AppUtils.getPairingType() != 3)) {
						AppNavigator.getInstance().showMessage(R.string.error, R.string.engine_monitor_pairing_disabled);
						return;
					}
					if (AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false)) {
						AppNavigator.getInstance().showMessage(R.string.error, R.string.engine_monitor_manual_paired);
						return;
					}
					// Navigation happens only when the Bluetooth connection state is SHOW_TIME;
					// any other state shows a dialog offering to pair instead.
					if (BluetoothManager.getInstance(getActivity()).getState2() != ConnectionState.SHOW_TIME) {
						View.OnClickListener onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The dialog is dismissed first. Pairing is checked again at tap
								// time, so if it has been disabled since the dialog opened, the
								// pairing screen is not launched.
								AppNavigator.getInstance().dismissDialog();
								if (AppUtils.isVehiclePairingEnabled()) {
									AppUtils.launchPairingScreen(false);
								}
							}
						};
						AppNavigator.getInstance().showConfirmDialog(R.string.vehicle_not_paired_error, R.string.pair,
								onClickListener, AppNavigator.dialogStyle);
					} else {
						AppNavigator.getInstance().navigateTo(new EngineMonitorFragment());
					}
				} catch (Exception e) {
					FileLogger.error(TAG, "Fragment Initialization error ", e);
					AppNavigator.getInstance().showErrorDialog(R.string.app_name, R.string.unexpected_error_msg,
							R.string.ok, null);
				}
			}
		};
	}

	private Runnable buildRoadsideAssistanceAction() {
		return new Runnable() {
			@Override
			public void run() {
				// With nothing stored the lookup yields null. A non-blank stored request id opens
				// the tracking screen; otherwise the start screen opens.
				String activeRequestId = AppPreferences.getInstance().getString(
						"ARS_ACTIVE_REQUEST_ID", null);
				if (!AppUtils.isBlankString(activeRequestId)) {
					AppNavigator.getInstance().navigateTo(new ARSTrackingFragment());
				} else {
					AppNavigator.getInstance().navigateTo(new ARSStartFragment());
				}
			}
		};
	}

	@Override
	protected HomeItemAdapter createAdapter() {
		return new HomeItemAdapter(null, false);
	}

	@Override
	protected int getColumnCount() {
		// Lays the tiles out two per row.
		return 2;
	}

	@Override
	public String getScreenName() {
		return "Utilities";
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.utilities_title);
	}

	@Override
	protected boolean isPermissionEnabled() {
		return false;
	}

	@Override
	protected boolean isPanicEnabled() {
		return false;
	}

	/**
	 * Opens the package's launch intent when the package is installed and a launch intent exists;
	 * otherwise it opens the Play Store page for that package.
	 */
	class LaunchElogsApp implements Runnable {

		@Override
		public void run() {
			PackageManager manager = BaseApplication.getAppContext().getPackageManager();
			// PackageManager returns null here when the package is absent or has no launch
			// activity, and the null check below covers that case.
			Intent intent = manager.getLaunchIntentForPackage("com.vistracks.evvivan");
			if (AppUtils.isPackageInstalled("com.vistracks.evvivan") && intent != null) {
				try {
					BaseApplication.getAppContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					AppUtils.openPlayStore(BaseApplication.getAppContext(), "com.vistracks.evvivan");
				}
			} else {
				AppUtils.openPlayStore(BaseApplication.getAppContext(), "com.vistracks.evvivan");
			}
		}
	}
}
