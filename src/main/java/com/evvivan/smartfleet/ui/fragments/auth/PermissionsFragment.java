/*
 * Lists the runtime permissions the app needs for the current user, shows each group as granted or
 * denied, and requests a group when it is tapped. buildPermissionGroups and the static
 * hasAllPermissions apply the same conditions: storage below API 29, and for subscribed drivers
 * location, physical activity when pairing or mobile tracking is on, and nearby devices from API
 * 31. hasAllPermissions also checks the battery-optimisation exemption, which onCreateView appends
 * as its own row. Rows re-read their state from the system on every bind, so onResume and the
 * permission result only call notifyDataSetChanged.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;

public class PermissionsFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Holds no grant state of its own, since each bind asks the system; rebinding the list is how
	 * new grants appear.
	 */
	private static class PermissionsAdapter extends BaseAdapter {

		private final ArrayList<PermissionGroup> items;

		PermissionsAdapter(ArrayList<PermissionGroup> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public PermissionGroup getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.permission_list_cell, parent, false);
			}

			ImageView imgIndicator = convertView.findViewById(R.id.permission_cell_group_img);
			TextView tvGroupName = convertView.findViewById(R.id.permission_cell_group_name);
			PermissionGroup pg = items.get(position);
			boolean isGranted = false;
			// SYSTEM rows need every listed permission. The battery row has null permissions and
			// checks the exemption instead.
			switch (pg.getType()) {
			case SYSTEM:
				String groupName = pg.getName();
				try {
					// Capitalises only the first letter, so "Nearby Devices" shows as "Nearby
					// devices"; an empty or null name throws and is shown unchanged.
					groupName = groupName.substring(0, 1).toUpperCase() + groupName.substring(1).toLowerCase();
					tvGroupName.setText(groupName);
				} catch (Exception e) {
					tvGroupName.setText(groupName);
				}
				isGranted = PermissionUtils.hasAllPermissions(pg.getPermissions());
				break;
			case BATTERY_OPTIMISATION:
				tvGroupName.setText(pg.getName());
				isGranted = PermissionUtils.isIgnoringBatteryOptimizations();
				break;
			}
			if (isGranted) {
				imgIndicator.setImageResource(R.drawable.ic_permission_granted);
			} else {
				imgIndicator.setImageResource(R.drawable.ic_permission_denied);
			}

			return convertView;
		}
	}
	private PermissionsAdapter permissionsAdapter;

	/**
	 * Returns false at the first missing requirement. For example, a non-driver or unsubscribed
	 * user on API 29 or later has nothing to check and gets true.
	 */
	public static boolean hasAllPermissions() {
		boolean hasPermission = true;

		// Storage applies only below API 29, and there it applies to every user.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			hasPermission = PermissionUtils.hasPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
			if (!hasPermission) {
				return false;
			}
		}
		if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && UserManager.getUserRole() == UserType.DRIVER) {
			hasPermission = PermissionUtils.hasPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
			if (!hasPermission) {
				return false;
			}
			// Background location is a separate permission from API 29, so it is checked only
			// there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				hasPermission = PermissionUtils.hasPermissions(ACCESS_BACKGROUND_LOCATION);
				if (!hasPermission) {
					return false;
				}
			}
		}

		// The exemption counts here even though buildPermissionGroups leaves it out; onCreateView
		// adds that row separately.
		if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && UserManager.getUserRole() == UserType.DRIVER) {
			hasPermission = PermissionUtils.isIgnoringBatteryOptimizations();
			if (!hasPermission) {
				return false;
			}
		}

		if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && UserManager.getUserRole() == UserType.DRIVER
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& (AppUtils.isVehiclePairingEnabled() || AppSettings.getInstance().getBoolean("MOBILE_TRACKING", false))) {
			hasPermission = PermissionUtils.hasPermissions(ACTIVITY_RECOGNITION);
			if (!hasPermission) {
				return false;
			}
		}

		// Greater than R means API 31 and up, where the Bluetooth connect and scan permissions
		// exist.
		if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && UserManager.getUserRole() == UserType.DRIVER && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			hasPermission = PermissionUtils.hasPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
			if (!hasPermission) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void initViews() {

	}

	@Override
	public String getScreenName() {
		return "PermissionsFragment";
	}

	/**
	 * Builds the SYSTEM rows in display order: storage, location, physical activity, then nearby
	 * devices, skipping any group whose conditions fail. The returned list is new and mutable,
	 * which onCreateView relies on when appending.
	 */
	public ArrayList<PermissionGroup> buildPermissionGroups() {
		ArrayList<PermissionGroup> groups = new ArrayList<>();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			PermissionGroup storage = new PermissionGroup();
			storage.setName("Storage");
			storage.setType(PermissionGroupType.SYSTEM);
			ArrayList<String> storageGroup = new ArrayList<>();
			storageGroup.add(WRITE_EXTERNAL_STORAGE);
			storageGroup.add(READ_EXTERNAL_STORAGE);
			storage.setPermissions(storageGroup);
			groups.add(storage);
		}

		if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && UserManager.getUserRole() == UserType.DRIVER) {
			PermissionGroup location = new PermissionGroup();
			location.setName("Location");
			location.setType(PermissionGroupType.SYSTEM);
			ArrayList<String> locationGroup = new ArrayList<>();
			locationGroup.add(ACCESS_COARSE_LOCATION);
			locationGroup.add(ACCESS_FINE_LOCATION);
			// On API 29 and up, background location joins this group; onItemClick splits it out
			// when requesting on API 30 and up.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				locationGroup.add(ACCESS_BACKGROUND_LOCATION);
			}
			location.setPermissions(locationGroup);
			groups.add(location);
		}

		if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && UserManager.getUserRole() == UserType.DRIVER
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& (AppUtils.isVehiclePairingEnabled() || AppSettings.getInstance().getBoolean("MOBILE_TRACKING", false))) {
			PermissionGroup activityRecognition = new PermissionGroup();
			activityRecognition.setName("Physical activity");
			activityRecognition.setType(PermissionGroupType.SYSTEM);
			ArrayList<String> physicalActivityGroup = new ArrayList<>();
			physicalActivityGroup.add(ACTIVITY_RECOGNITION);
			activityRecognition.setPermissions(physicalActivityGroup);
			groups.add(activityRecognition);
		}

		if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && UserManager.getUserRole() == UserType.DRIVER && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			PermissionGroup bluetoothConnectionPermissionGroup = new PermissionGroup();
			bluetoothConnectionPermissionGroup.setName("Nearby Devices");
			bluetoothConnectionPermissionGroup.setType(PermissionGroupType.SYSTEM);
			ArrayList<String> bluetoothConnectPermissionGroup = new ArrayList<>();
			bluetoothConnectPermissionGroup.add(BLUETOOTH_CONNECT);
			bluetoothConnectPermissionGroup.add(BLUETOOTH_SCAN);
			bluetoothConnectionPermissionGroup.setPermissions(bluetoothConnectPermissionGroup);
			groups.add(bluetoothConnectionPermissionGroup);
		}

		return groups;
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.permission_screen_title);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_permission, container, false);
		ListView listView = root.findViewById(R.id.permission_list_view);
		listView.setOnItemClickListener(this);

		ArrayList<PermissionGroup> groups = buildPermissionGroups();

		// Appended last with no permission list; its grant state comes from the exemption check
		// rather than from requestPermissions.
		if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && UserManager.getUserRole() == UserType.DRIVER) {
			PermissionGroup batteryOptimize = new PermissionGroup("Background Mode", null, PermissionGroupType.BATTERY_OPTIMISATION);
			groups.add(batteryOptimize);
		}
		permissionsAdapter = new PermissionsAdapter(groups);
		listView.setAdapter(permissionsAdapter);
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PermissionGroup pg = permissionsAdapter.getItem(position);
		switch (pg.getType()) {
		case BATTERY_OPTIMISATION:
			// The exemption is requested only when it is missing, so tapping an exempt row does
			// nothing.
			if (!PermissionUtils.isIgnoringBatteryOptimizations()) {
				PermissionUtils.requestBatteryOptimizationExemption();
			}
			break;
		case SYSTEM:
			boolean hasPerm = PermissionUtils.hasAllPermissions(pg.getPermissions());
			if (!hasPerm) {
				// A copy is made so that trimming the request leaves the group's own list
				// unchanged, since the adapter still reads that list.
				ArrayList<String> toRequest = new ArrayList<>(pg.getPermissions());
				// From Android 11, background location must be requested on its own, after foreground location.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && toRequest.contains(ACCESS_BACKGROUND_LOCATION)) {
					// For example, on API 30 with coarse and fine location already granted, only
					// background location is requested. With either one missing, coarse and fine
					// are requested alone, and background location becomes requestable on a later
					// tap.
					if (PermissionUtils.hasPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) {
						toRequest.clear();
						toRequest.add(ACCESS_BACKGROUND_LOCATION);
					} else {
						toRequest.remove(ACCESS_BACKGROUND_LOCATION);
					}
				}
				requestPermissions(toRequest.toArray(new String[0]), 101);
			} else {
				Toast.makeText(getActivity(), R.string.permission_screen_already_granted, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The indicators are refreshed first, whatever the outcome.
		permissionsAdapter.notifyDataSetChanged();
		// Only the first denied permission is examined because the loop stops there, so at most
		// one dialog appears per result.
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				// Permanently denied: offer to open the app's system settings.
				if (!shouldShowRequestPermissionRationale(permissions[i])) {
					AppNavigator.getInstance().showConfirmDialog(R.string.permission_screen_denied_title, R.string.permission_screen_denied_desc, R.string.ok,
							(dialog, which) -> openAppSettings(dialog, which), R.string.cancel, null);
				}
				break;
			}
		}
	}

	private void openAppSettings(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Opens the system details page for the package name written here, in a new task.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.evvivan.smartfleet", null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rows are rebound on return, so grants made in system settings or the battery dialog show
		// up.
		permissionsAdapter.notifyDataSetChanged();
	}

	@Override
	public String getFragmentName() {
		return "PermissionsFragment";
	}

	/**
	 * Chooses how a row checks and requests its grant: runtime permissions versus the
	 * battery-optimisation exemption.
	 */
	private enum PermissionGroupType {
		SYSTEM,
		BATTERY_OPTIMISATION,
	}

	/**
	 * Holds one row's display name, permission list and type. The list is stored as passed, not
	 * copied, which is why onItemClick copies it before editing.
	 */
	public static class PermissionGroup {
		private String name;
		private ArrayList<String> permissions;
		private PermissionGroupType type;

		PermissionGroup() {
		}

		PermissionGroup(String name, ArrayList<String> permissions, PermissionGroupType type) {
			this.name = name;
			this.permissions = permissions;
			this.type = type;
		}

		String getName() {
			return name;
		}

		PermissionGroupType getType() {
			return type;
		}

		ArrayList<String> getPermissions() {
			return permissions;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setType(PermissionGroupType type) {
			this.type = type;
		}

		public void setPermissions(ArrayList<String> permissions) {
			this.permissions = permissions;
		}
	}
}
