/*
 * Collects a device serial number, an asset ID and an optional comment, either typed or filled in
 * from a camera scan, and sends them as one installation request. A scan button first stores in
 * scanType which field the scan is for, then launches the scanner. The result callback checks the
 * scanned text against that field's rule and asks the user to confirm before copying it in.
 * Submitting checks both mandatory fields, asks for confirmation, hands the request to the
 * communication service, clears the form and shows a success dialog. That dialog's OK either
 * leaves the screen or keeps it open for another entry, depending on a setting.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation;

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

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.utilities.AssetInstallationCommTask;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

/**
 * Fragment for self installation of devices.
 *
 */

public class AssetInstallationFragment extends FleetBaseFragment implements View.OnClickListener {

  private EditText serialNumField;
  private EditText assetIdField;
  private EditText commentField;

  /**
   * Holds 1 for a serial number scan and 2 for an asset ID scan; -1 until the first scan starts.
   * startScan sets it before launching, and the callback and both dialog handlers read it later,
   * so it must be set before the scanner opens.
   */
  private int scanType = -1;

  /**
   * Registering in a field initializer runs at construction, ahead of the lifecycle point after
   * which the Activity Result API refuses new registrations.
   */
  private final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(new VinScanContract(), new ActivityResultCallback<VinScanContract.ScanResult2>() {

    @Override
    public void onActivityResult(VinScanContract.ScanResult2 result) {
      // A cancelled scan ends here with no dialog at all.
      if (result.status == VinScanContract.ScanStatus.USER_CANCELLED) {
        return;
      }

      AppDialog.Builder builder = new AppDialog.Builder(getActivity());
      // Contents of null on a scan that was not cancelled get a generic scan error dialog instead
      // of a confirmation.
      if (result.contents == null) {
        builder.setTitle(R.string.error)
                .setMessage(R.string.self_install_scan_err_msg)
                .setCancelable(true)
                .setNeutralButton(R.string.ok, null);
      } else {
        String msg = "";
        if (scanType == 2) {
          // Asset ID.
          if (result.contents.length() > 20) {
            // A scanned asset ID of 21 or more characters is rejected here. Otherwise the field's
            // 20-character LengthFilter would cut it silently when the text is set. The early show
            // and return skip the confirmation dialog.
            builder.setTitle(R.string.error)
                    .setMessage(R.string.self_install_asset_length_err_msg)
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, null);
            builder.show();
            return;
          }
          // Fills the shared confirmation message with the field label and the scanned value.
          msg = String.format(BaseApplication.getInstance().getString(R.string.self_install_scan_msg),
              "Asset ID", result.contents);
        } else if (scanType == 1) {
          // Serial Number.
          if (!TextUtils.isDigitsOnly(result.contents)) {
            // Scanned serial numbers must be all digits, so "12A4" fails here, even though typed
            // serial numbers may contain letters.
            builder.setTitle(R.string.error)
                    .setMessage(R.string.self_install_serial_num_numeric_err)
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, null);
            builder.show();
            return;
          }

          msg = String.format(BaseApplication.getInstance().getString(R.string.self_install_scan_msg),
              "Serial Number", result.contents);

        }

        // The lambdas capture this result, so the value copied on Yes is the one the user just
        // saw. No leaves the field unchanged and only moves focus to it.
        DialogInterface.OnClickListener positiveListener = (dialog, which) -> fillScannedValue(result, dialog, which);

        DialogInterface.OnClickListener negativeListener = (dialog, which) -> refocusField(dialog, which);

        // Not cancelable, so the dialog ends only through Yes or No.
        builder.setTitle(R.string.self_install_submit_cnfm_title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, positiveListener)
                .setNegativeButton(R.string.no, negativeListener);
      }

      builder.show();
    }

    // Reads scanType when the button is pressed, not when the scan finished. setText passes
    // through the field's InputFilters, so AllCaps upper-cases the scanned value.
    private void fillScannedValue(VinScanContract.ScanResult2 result, DialogInterface dialog, int which) {
      if (scanType == 2) {
        assetIdField.setText(result.contents);
      } else if (scanType == 1) {
        serialNumField.setText(result.contents);
      }
      dialog.dismiss();
    }

    private void refocusField(DialogInterface dialog, int which) {
      dialog.dismiss();
      if (scanType == 2) {
        assetIdField.requestFocus();
      } else if (scanType == 1) {
        serialNumField.requestFocus();
      }
    }

  });

  /**
   * Nothing to do here; all view setup happens in onCreateView.
   */
  @Override
  public void initViews() {
    return;
  }

  @Override
  public String getScreenName() {
    return "AssetInstallationFragment";
  }

  @Override
  protected String getScreenTitle() {
    return getString(R.string.self_install_title);
  }

  @Override
  public String getSectionName() {
    return "Installation";
  }

  @Override
  public void onClick(View v) {
    // Validation runs before the confirmation dialog, so the request is only built once both
    // mandatory fields are filled.
    if (v.getId() == R.id.self_install_btn_submit) {
      if (validateInputs()) {
        DialogInterface.OnClickListener okListener =
            (dialog, which) -> submitInstallation(dialog, which);

        AppNavigator.getInstance().showConfirmDialog(R.string.self_install_submit_cnfm_title,
            R.string.self_install_submit_cnfm_msg, R.string.yes, okListener, R.string.no, null);
      }
    } else if (v.getId() == R.id.self_install_serial_scan) {
      // The arguments 1 and 2 become the scanType values that the scan callback checks.
      startScan(1);
    } else if (v.getId() == R.id.self_install_asset_scan) {
      startScan(2);
    } else if (v.getId() == R.id.self_install_serial_num_help) {
      AppNavigator.getInstance().showInfoDialog(R.string.self_install_serial_title,
          R.string.self_install_serial_num_help, R.string.ok, null);
    } else if (v.getId() == R.id.self_install_asset_id_help) {
      AppNavigator.getInstance().showInfoDialog(R.string.self_install_asset_id,
          R.string.self_install_asset_id_help, R.string.ok, null);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_installation_asset, container, false);

    serialNumField = v.findViewById(R.id.self_install_serial_text);
    // Typed letters are upper-cased and the serial number is capped at 50 characters. The asset ID
    // below is capped at 20.
    InputFilter[] filters = new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(50) };
    serialNumField.setFilters(filters);

    assetIdField = v.findViewById(R.id.self_install_asset_text);
    filters = new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(20) };
    assetIdField.setFilters(filters);

    commentField = v.findViewById(R.id.self_install_comment);

    // All five clickable views share this fragment as listener, and onClick tells them apart by
    // view id.
    v.findViewById(R.id.self_install_btn_submit).setOnClickListener(this);

    v.findViewById(R.id.self_install_serial_scan).setOnClickListener(this);
    v.findViewById(R.id.self_install_asset_scan).setOnClickListener(this);

    v.findViewById(R.id.self_install_serial_num_help).setOnClickListener(this);
    v.findViewById(R.id.self_install_asset_id_help).setOnClickListener(this);

    return v;
  }

  /**
   * Validation of form fields.
   *
   * @return true if validation success
   */
  private boolean validateInputs() {
    // The serial number is checked first, so only the first empty field is focused and reported.
    // The comment field is optional and never checked.
    if (serialNumField.getText() == null || AppUtils.isNullOrEmpty(serialNumField.getText().toString())) {
      serialNumField.requestFocus();
      AppNavigator.getInstance().showAlert(
          BaseApplication.getInstance()
              .getString(R.string.error),
          String.format(BaseApplication.getInstance().getString(R.string.self_install_mandatory_field_err),
              BaseApplication.getInstance().getString(R.string.self_install_serial_num)));
      return false;
    } else if (assetIdField.getText() == null || AppUtils.isNullOrEmpty(assetIdField.getText().toString())) {
      assetIdField.requestFocus();
      AppNavigator.getInstance().showAlert(
          BaseApplication.getInstance()
              .getString(R.string.error),
          String.format(BaseApplication.getInstance().getString(R.string.self_install_mandatory_field_err),
              BaseApplication.getInstance().getString(R.string.self_install_asset_id)));
      return false;
    }

    return true;
  }

  /**
   * Submit installation details entered on the fragment.
   */
  private void submitInstallation(DialogInterface dialog, int which) {

    // Sends the three texts as they stand at confirmation time. The fields are cleared and the
    // success dialog is shown as soon as execute returns, with no result checked here.
    CommunicationService.getInstance().execute(
        new AssetInstallationCommTask(serialNumField.getText().toString(),
            assetIdField.getText().toString(), commentField.getText().toString()));

    serialNumField.setText(null);
    assetIdField.setText(null);
    commentField.setText(null);
    dialog.dismiss();

    DialogInterface.OnClickListener okListener = (dialog1, which1) -> onSubmitSuccessOk(dialog1, which1);

    AppNavigator.getInstance().showInfoDialog(R.string.success, R.string.self_install_submitted_msg, R.string.ok,
        okListener);
  }

  /**
   * Handles the OK button of the success dialog.
   */
  private void onSubmitSuccessOk(DialogInterface dialog, int which) {
    dialog.dismiss();
    // When the setting is false or missing, the screen closes after OK. When it is true, the
    // screen stays and focus returns to the serial field for the next device.
    if (!AppSettings.getInstance().getBoolean("INSTALLATION_SELF_INSTALL", false)) {
      AppNavigator.getInstance().goBack();
    } else {
      serialNumField.requestFocus();
    }
  }

  private void startScan(final int scanType) {
    // Without camera permission, the code requests it and returns. Nothing here restarts the scan
    // after a grant, so the user taps scan again and scanType keeps its previous value.
    if (!PermissionUtils.hasPermission(Manifest.permission.CAMERA) ) {

      PermissionUtils.requestPermissions(this, 0, R.string.permission_camera_explain,
              R.string.permission_camera_blocked,
              Manifest.permission.CAMERA);

      return;
    }

    // Set only after the permission check passes, just before the scanner is launched.
    this.scanType = scanType;

    ScanOptions options = new ScanOptions();
    options.setBeepEnabled(true);
    options.setOrientationLocked(false);

    // Any value other than 1 gets the asset ID title and help layout.
    if (scanType == 1) {
      // Serial Num.
      options.setTitle(BaseApplication.getInstance().getString(R.string.installation_device_serial_scan_title));
      options.setHelp(R.drawable.ic_info, BaseApplication.getInstance().getString(R.string.vehicle_list_scanner_hint),
          R.layout.asset_serial_num_scan_help);
    } else {
      // Asset ID.
      options.setTitle(BaseApplication.getInstance().getString(R.string.installation_asset_id_scan_title));
      options.setHelp(R.drawable.ic_info, BaseApplication.getInstance().getString(R.string.vehicle_list_scanner_hint),
          R.layout.asset_id_scan_help);
    }
    // The outcome arrives in the scanLauncher callback declared above.
    scanLauncher.launch(options);
  }

}
