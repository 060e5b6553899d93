/*
 * Collects a device serial number, either typed in or scanned with the camera, checks it with the
 * server, and passes the vehicle details it returns to the next installation screen. A scan result
 * arrives through scanLauncher's callback, which checks the value and asks the user to confirm it
 * before copying it into serialNumField. The continue button checks the field's length again and
 * calls fetchObdDetails. That method shows a loading indicator and calls DeviceValidationTask. For
 * a data-logger device it builds a Bundle holding the serial, a VehicleRecord and an
 * odometer-support flag, then opens either OBDInstallationMethodSelectionFragment or
 * ObdInstallInfoFragment. helpDialog is shared by onClick and onPause, so only one help dialog is
 * open at a time and none outlives a pause.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation.obd;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import scanner.ScanOptions;
import scanner.VinScanContract;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.volleyTasks.DeviceValidationTask;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.DeviceVendor;
import com.evvivan.smartfleet.utility.UserType;
import com.google.gson.JsonObject;

public class ObdInstallSerialNumFragment extends FleetBaseFragment implements View.OnClickListener {

	private EditText serialNumField;
	private AppDialog helpDialog;
	/**
	 * Registering in a field initializer runs during construction, before the fragment reaches the
	 * started state, which the Activity Result API requires.
	 */
	private final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(new VinScanContract(), new ActivityResultCallback<VinScanContract.ScanResult2>() {

		@Override
		public void onActivityResult(VinScanContract.ScanResult2 result) {

			handleScanResult(result);
		}

		// A cancelled scan returns silently. Otherwise the value goes through blank, digits-only
		// and ten-character checks, and each failing check shows its own error and returns. A
		// value that passes all of them gets a yes/no confirmation dialog.
		public void handleScanResult(VinScanContract.ScanResult2 result2) {

			if (result2.status == VinScanContract.ScanStatus.USER_CANCELLED) {
				return;
			}

			AppDialog.Builder dialog = new AppDialog.Builder(getActivity());

			// A blank value only configures the error here; it is shown by the shared show() call
			// at the end of the method.
			if (AppUtils.isBlankString(result2.value)) {
				dialog.setTitle(R.string.error)
						.setMessage(R.string.self_install_scan_err_msg)
						.setCancelable(true)
						.setOkButton(R.string.ok, null);

			}
			else {
				String resultValue = result2.value;
				if (result2.value.contains(",")) {
					// Only the text before the first comma is checked: "1234567890,XYZ" becomes
					// "1234567890", while ",XYZ" becomes "" and is rejected by the blank check
					// below.
					resultValue = result2.value.split(",")[0];
				}
				FileLogger.error("Result Data", resultValue);

				if (AppUtils.isBlankString(resultValue)) {
					dialog.setTitle(R.string.error)
							.setMessage(R.string.self_install_scan_err_msg)
							.setCancelable(true)
							.setOkButton(R.string.ok, null);
					dialog.show();
					return;
				}
				else if (!TextUtils.isDigitsOnly(resultValue)) {
					dialog.setTitle(R.string.error)
							.setMessage(R.string.self_install_serial_num_numeric_err)
							.setCancelable(true)
							.setOkButton(R.string.ok, null);
					dialog.show();
					return;
				}
				else if (resultValue.length() != 10) {
					dialog.setTitle(R.string.error)
							.setMessage(R.string.obd_installation_serial_length_err)
							.setCancelable(true)
							.setOkButton(R.string.ok, null);
					dialog.show();
					return;
				}
				String msg = String.format(BaseApplication.getAppContext().getString(R.string.self_install_scan_msg), "Serial Number", resultValue);
				// Yes copies the scanned value into serialNumField; the user must still press
				// continue, which runs its own checks before any server call.
				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						serialNumField.setText(result2.value);
						dialog.dismiss();
					}
				};
				// No leaves the field as it was and focuses it so the serial can be typed by hand.
				DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						serialNumField.requestFocus();
					}
				};
				// The dialog is not cancellable, so the user has to pick yes or no.
				dialog.setTitle(R.string.self_install_submit_cnfm_title)
						.setMessage(msg)
						.setCancelable(false)
						.setYesButton(R.string.yes, yesListener)
						.setNoButton(R.string.no, noListener);

			}
			dialog.show();
		}
	});

	@Override
	public void initViews() {
	}

	@Override
	public String getScreenName() {

		return "ObdInstallSerialNumFragment";
	}

	@Override
	public String getAnalyticsCategory() {

		return "Installation";
	}

	@Override
	public void onClick(View v) {

		// Any open help dialog is dismissed before a new one is built, so repeated taps don't
		// stack dialogs; the new one is kept in helpDialog so onPause can close it.
		if (v.getId() == R.id.install_obd_serial_help) {
			if (helpDialog != null) {
				helpDialog.dismiss();
			}
			AppDialog.Builder dlgBuilder = new AppDialog.Builder(getActivity());
			dlgBuilder.setCancelable(true)
					.setOkButton(R.string.ok, null);

			dlgBuilder.setTitle(R.string.obd_installation_serial_help);

			dlgBuilder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.installation_obd_scan_help, null));

			helpDialog = dlgBuilder.show();

		}
		else if (v.getId() == R.id.install_obd_serial_scan) {
			// Without camera permission this only requests it and returns, so the scanner is not
			// launched on this tap.
			if (!PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
				PermissionUtils.requestPermission(this, 0,
						R.string.permission_camera_explain, R.string.permission_camera_blocked, Manifest.permission.CAMERA);
				return;
			}

			ScanOptions scanOptions = new ScanOptions();
			scanOptions.setBeepEnabled(true);
			scanOptions.setOrientationLocked(false);
			scanOptions.setPrompt(BaseApplication.getAppContext().getString(R.string.installation_device_serial_scan_title));
			scanOptions.setHelpOverlay(R.drawable.ic_info, BaseApplication.getAppContext().getString(R.string.vehicle_list_scanner_hint), R.layout.device_serial_num_scan_help);
			scanLauncher.launch(scanOptions);
		}
		else if (v.getId() == R.id.install_obd_continue) {
			// The LengthFilter caps typed input at ten characters, so the length check here
			// rejects shorter values, for example nine characters. Unlike the scan path, this path
			// has no digits-only check.
			String serialNum = serialNumField.getText().toString().trim();
			if (AppUtils.isBlankString(serialNum)) {
				AppNavigator.getInstance().showError(R.string.error, R.string.obd_installation_serial_num_empty);
			}
			else if (serialNum.length() != 10) {
				AppNavigator.getInstance().showError(R.string.error, R.string.obd_installation_serial_length_err);
			}
			else {
				fetchObdDetails(serialNum);
			}
		}
	}

	private void fetchObdDetails(final String serialNum) {

		// The network check runs before showLoading, so no loading indicator is left up when the
		// device is offline.
		if (!NetworkUtils.isNetworkAvailable()) {
			AppNavigator.getInstance().showError(R.string.error, R.string.no_network_msg);
			return;
		}

		AppNavigator.getInstance().showLoading(R.string.obd_installation_fetching_details);
		DeviceValidationTask task = new DeviceValidationTask();
		task.validateDevice(serialNum, UserManager.getLoginCustomerId(""), new VolleyCallback() {
			@Override
			public void onError(VolleyError error) {

				FileLogger.error("ObdInstallSerialNumFragment", "Error in validating device.", error);
				// The loader is hidden in both the error and the response callbacks, so it always
				// clears once the request ends.
				AppNavigator.getInstance().hideLoading();
				AppNavigator.getInstance().showError(R.string.error, R.string.obd_installation_vehicle_fetch_error);
			}

			@Override
			public void onResponse(Object response) {

				AppNavigator.getInstance().hideLoading();

				// A null response is treated as an unknown serial, which gets a different message
				// from a request failure.
				if (response == null) {
					AppNavigator.getInstance().showError(R.string.error, R.string.obd_installation_serial_not_found);
				}
				else {
					JsonObject msgObj = (JsonObject)response;

					// A missing or JSON-null dvcTypeId goes to the generic fetch error at the end
					// of this branch.
					if (msgObj.has("dvcTypeId") && !msgObj.get("dvcTypeId").isJsonNull()) {
						int deviceType = msgObj.get("dvcTypeId").getAsInt();
						// Only the data-logger device type may continue; any other type stops with
						// the non-OBD error.
						if (deviceType != DeviceType2.DATA_LOGGER.getTypeConstant()) {
							AppNavigator.getInstance().showError(R.string.error, R.string.obd_installation_non_obd_error);
							return;
						}
						// The vendor defaults to DANLAW unless vendorId is present and non-null,
						// so an absent vendor still qualifies for the method-selection screen.
						DeviceVendor vendor = DeviceVendor.DANLAW;
						if (msgObj.has("vendorId") && !msgObj.get("vendorId").isJsonNull()) {
							vendor = DeviceVendor.fromTypeId(msgObj.get("vendorId").getAsInt());
						}

						// This is true only when odo_support is present, non-null and true; it is
						// false in every other case.
						boolean odoSupport = msgObj.has("odo_support") && !msgObj.get("odo_support").isJsonNull() && msgObj.get("odo_support").getAsBoolean();

						// String fields are copied through AppUtils.getJsonString. Numeric fields
						// are set only when present and non-null, so otherwise the VehicleRecord
						// keeps its own defaults.
						VehicleRecord vehicle = new VehicleRecord();
						vehicle.setDeviceType(deviceType);
						vehicle.setGroupId(AppUtils.getJsonString(msgObj, "groupId"));
						vehicle.setGroupName(AppUtils.getJsonString(msgObj, "groupName"));
						vehicle.setTrackeeName(AppUtils.getJsonString(msgObj, "vehicleName"));
						vehicle.serialNumber = AppUtils.getJsonString(msgObj, "serialNumber");
						vehicle.setMake(AppUtils.getJsonString(msgObj, "make"));
						vehicle.setModel(AppUtils.getJsonString(msgObj, "model"));
						vehicle.setYear(AppUtils.getJsonString(msgObj, "year"));
						vehicle.setLicensePlateNo(AppUtils.getJsonString(msgObj, "licensePlate"));
						vehicle.setAssetNo(AppUtils.getJsonString(msgObj, "assetNumber"));
						vehicle.driverId = AppUtils.getJsonString(msgObj, "driverId");
						vehicle.vin = AppUtils.getJsonString(msgObj, "vin");
						vehicle.setTrackeeId(AppUtils.getJsonString(msgObj, "vehicleId"));
						if (msgObj.has("odometer") && !msgObj.get("odometer").isJsonNull()) {
							vehicle.odometerDeviceCurrent = msgObj.get("odometer").getAsDouble();
						}
						if (msgObj.has("costPerMile") && !msgObj.get("costPerMile").isJsonNull()) {
							vehicle.costPerMile = msgObj.get("costPerMile").getAsDouble();
						}
						if (msgObj.has("fuelTypeId") && !msgObj.get("fuelTypeId").isJsonNull()) {
							vehicle.fuelTypeId = msgObj.get("fuelTypeId").getAsInt();
						}
						if (msgObj.has("vehicleType") && !msgObj.get("vehicleType").isJsonNull()) {
							vehicle.vehicleTypeId = msgObj.get("vehicleType").getAsInt();
						}

						// These keys make up the arguments of whichever screen is opened next.
						Bundle bundle = new Bundle();
						bundle.putString("INSTALLATION_SERIAL_NUM", serialNum);
						bundle.putSerializable("INSTALLATION_VEHICLE", vehicle);
						bundle.putBoolean("INSTALLATION_ODO_SUPPORT", odoSupport);

						// Method selection opens only when all five conditions hold. getInt
						// returns 0 for a missing key, so a non-null bundle without
						// INSTALLATION_DVC_TYPE_KEY goes to the info screen.
						if (UserManager.getUserRole() == UserType.DRIVER &&
								vendor == DeviceVendor.DANLAW &&
								(getArguments() == null || getArguments().getInt("INSTALLATION_DVC_TYPE_KEY") == 1) &&
								AppUtils.isVehiclePairingEnabled() && AppUtils.shouldSelectVehicle()) {
							// Show the installation method selection screen

							OBDInstallationMethodSelectionFragment methodSelectionFragment = new OBDInstallationMethodSelectionFragment();
							methodSelectionFragment.setArguments(bundle);
							AppNavigator.getInstance().navigateTo(methodSelectionFragment);
						}
						else {
							ObdInstallInfoFragment installInfoFragment = new ObdInstallInfoFragment();
							installInfoFragment.setArguments(bundle);
							AppNavigator.getInstance().navigateTo(installInfoFragment);
						}
					}
					else {
						AppNavigator.getInstance().showError(R.string.error, R.string.obd_installation_vehicle_fetch_error);
					}
				}
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_installation_obd_serial, container, false);

		serialNumField = (EditText) rootView.findViewById(R.id.install_obd_serial_text);
		// AllCaps upper-cases letters as they are entered, and LengthFilter(10) stops input beyond
		// ten characters.
		serialNumField.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(10)});

		rootView.findViewById(R.id.install_obd_continue).setOnClickListener(this);
		rootView.findViewById(R.id.install_obd_serial_scan).setOnClickListener(this);
		rootView.findViewById(R.id.install_obd_serial_help).setOnClickListener(this);

		return rootView;
	}

	@Override
	protected String getScreenTitle() {

		return BaseApplication.getAppContext().getString(R.string.obd_installation_title);
	}

	@Override
	public void onPause() {

		super.onPause();

		// The reference is cleared after dismissing so a later help tap doesn't dismiss a dialog
		// that is already gone.
		if (helpDialog != null) {
			helpDialog.dismiss();
			helpDialog = null;
		}
	}
}
