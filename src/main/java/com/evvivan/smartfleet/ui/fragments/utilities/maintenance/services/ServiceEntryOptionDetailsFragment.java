/*
 * Collects the optional details of a service entry (odometer, engine hours, service center,
 * invoice number, comments and service duration) plus file attachments, writes them into the
 * MaintenanceServiceEntryBean passed in the fragment arguments, and submits it through
 * ServiceEntryCreateCommTask. Attachments come from AttachmentPickerHelper, which calls back into
 * pickGalleryImage, openCamera, pickFile and addAttachment. Those callbacks request runtime
 * permissions when they are missing, and onRequestPermissionsResult resumes the matching action by
 * request code. The bean is the shared state: the duration picker, attachment add and delete, and
 * submit all write into it, and the attachment list adapter is refreshed from the bean's list
 * after each add or delete. onResume and onPause pair an access check with registering and
 * removing the CommunicationService listener.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.Logger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.ServiceEntryCreateCommTask;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.AttachmentPickerHelper;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceHomeFragment;
import com.evvivan.smartfleet.ui.widget.DurationPicker;
import com.evvivan.smartfleet.ui.widget.EditTextWithCustomFont;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Contains the screen view to enter the optional fields and attachments of service entry.
 */

public class ServiceEntryOptionDetailsFragment extends FleetBaseFragment
    implements View.OnClickListener, AttachmentListAdapter.OnAttachmentDeleteListener, AttachmentPickerHelper.Callback,
    AdapterView.OnItemClickListener, ClassCallback {

    /**
     * Request codes passed to requestPermissions; they must stay distinct so
     * onRequestPermissionsResult can tell which action to resume. The camera code has its own
     * branch, while the other three share the storage branch.
     */
    private static final int REQUEST_CAM_PERMISSION = 1001;
    private static final int REQUEST_STORAGE_PERMISSION = 1002;
    private static final int REQUEST_GALLERY_PERMISSION = 1003;
    private static final int REQUEST_FILE_PERMISSION = 1004;

    private EditTextWithCustomFont odometerInput;
    private EditTextWithCustomFont engineHoursInput;
    private EditTextWithCustomFont serviceCenterInput;
    private EditTextWithCustomFont invoiceNumberInput;
    private EditTextWithCustomFont commentsInput;
    private TextViewWithCustomFont durationText;

    /**
     * Entry being built, read from the fragment arguments in onCreate; inputs on this screen are
     * written into it, and the whole bean is handed to the comm task on submit.
     */
    private MaintenanceServiceEntryBean serviceEntry;
    /**
     * Bottom sheet that hosts the duration picker; kept in a field so a new open can replace a
     * showing one and onDestroyView can dismiss it.
     */
    private BottomSheetDialog durationSheet;
    private AppDialog successDialog;

    private AttachmentListAdapter attachmentAdapter;
    private AttachmentPickerHelper attachmentPicker;
    /**
     * Unit setting read in onCreate, defaulting to MILES; it picks the odometer label and decides
     * whether submitEntry converts the reading to kilometers.
     */
    private String distanceUnit;

    /**
     * Rejects a typed or pasted chunk unless every character is a letter, digit, underscore,
     * hyphen, apostrophe, whitespace, line break, #, comma or period. Returning an empty string
     * drops the whole chunk, and returning null keeps it unchanged, so "Oil #2, ok." is kept while
     * "a&b" is discarded entirely rather than trimmed to "ab".
     */
    private final InputFilter commentsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (!source.toString().matches("[-a-zA-Z0-9_'\\n\\r\\s#,.]+$")) {
                return "";
            }

            return null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold the bean under this key, because onCreateView reads its
        // attachments straight away.
        serviceEntry = (MaintenanceServiceEntryBean) getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
        distanceUnit = AppSettings.getInstance().getString("distance", "MILES");
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.se_service_entry_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.se_additional_details, container, false);

        odometerInput = (EditTextWithCustomFont) rootView.findViewById(R.id.se_odometer);
        engineHoursInput = (EditTextWithCustomFont) rootView.findViewById(R.id.se_engine_hours);
        serviceCenterInput = (EditTextWithCustomFont) rootView.findViewById(R.id.se_service_center);
        invoiceNumberInput = (EditTextWithCustomFont) rootView.findViewById(R.id.se_invoice_number);
        durationText = (TextViewWithCustomFont) rootView.findViewById(R.id.se_days_service);
        commentsInput = (EditTextWithCustomFont) rootView.findViewById(R.id.se_comments);
        // The character filter runs before the 400-character cap, so text that fails the filter is
        // dropped before its length is checked.
        commentsInput.setFilters(new InputFilter[] {commentsFilter, new InputFilter.LengthFilter(400)});

        // Any unit value other than MILES, compared ignoring case, gets the kilometer label.
        if ("MILES".equalsIgnoreCase(distanceUnit)) {
            ((TextViewWithCustomFont) rootView.findViewById(R.id.se_odometer_label)).setText(R.string.fuel_entry_odometer_mi);
        }
        else {
            ((TextViewWithCustomFont) rootView.findViewById(R.id.se_odometer_label)).setText(R.string.fuel_entry_odometer_km);
        }

        rootView.findViewById(R.id.se_submit_btn).setOnClickListener(this);
        rootView.findViewById(R.id.se_add_attachments).setOnClickListener(this);
        rootView.findViewById(R.id.se_days_service_info).setOnClickListener(this);
        durationText.setOnClickListener(this);

        attachmentAdapter = new AttachmentListAdapter(true, true);
        attachmentAdapter.setDeleteListener(this);
        // The list starts with whatever attachments the bean already holds.
        attachmentAdapter.setItems(serviceEntry.getAttachments());

        ListView attachmentList = (ListView) rootView.findViewById(R.id.se_attachment_list);
        // Tapping a row previews that file through onItemClick.
        attachmentList.setOnItemClickListener(this);
        attachmentList.setAdapter(attachmentAdapter);
        return rootView;
    }

    @Override
    public String getLogTag() {
        return "ServiceEntryOptionDetailsFragment";
    }

    @Override
    public void initViews() {

    }

    @Override
    public String getModuleName() {
        return "Maintenance";
    }


    /**
     * Dispatches by view id. Submit is gated by the SERVICE_ENTRY_ADD setting, which defaults to
     * false, so an unset flag also shows the feature-disabled error instead of submitting.
     */
    @Override
    public void onClick(View v) {
        // submit button
        if (v.getId() == R.id.se_submit_btn) {
            if (!AppSettings.getInstance().getBoolean("SERVICE_ENTRY_ADD", false)) {
                //This is only to handle if SE is disabled in the settings.
                AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.feature_disabled_error, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            AppNavigator.getInstance().clearDialogs();
                        }
                    });
                return;
            }

            submitEntry();

        } else if (v.getId() == R.id.se_add_attachments) {

            pickAttachment();

        } else if (v.getId() == R.id.se_days_service) {

            showDurationPicker();

        } else if (v.getId() == R.id.se_days_service_info) {

            AppNavigator.getInstance().showError(R.string.info, R.string.se_add_service_days_info);

        }
    }

    /**
     * Creates the picker helper lazily; the picker callbacks, onActivityResult and the permission
     * branches all use it after this point. Below API 29 the storage permission must be granted
     * first; the request returns under REQUEST_STORAGE_PERMISSION, whose grant branch calls this
     * method again.
     */
    private void pickAttachment() {
        if (attachmentPicker == null) {
            attachmentPicker = new AttachmentPickerHelper(this, this);
        }

        if (android.os.Build.VERSION.SDK_INT < 29 && !PermissionUtils.hasPermission(READ_EXTERNAL_STORAGE)) {
            requestPermissions(new String[] {READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return;
        }
        attachmentPicker.showAttachmentOptions();
    }

    /**
     * A sheet that is still showing is dismissed first, so only one duration sheet is open at a
     * time.
     */
    private void showDurationPicker() {
        if (null != durationSheet && durationSheet.isShowing()) {
            durationSheet.dismiss();
            durationSheet = null;
        }

        durationSheet = new BottomSheetDialog(durationText.getContext());

        // The bean keeps the duration as total minutes, which is split into the three columns:
        // 1530 minutes gives 1 day (1530/1440), 1 hour (90/60) and 30 minutes (90%60). A null
        // value starts every column at zero.
        int durationMinutes = serviceEntry.getDaysOfService() == null ? 0 : serviceEntry.getDaysOfService();
        DurationPicker picker = new DurationPicker.DurationPickerBuilder(getContext())
            .setFirstColumn(new DurationPicker.PickerColumn(R.string.day, 0, 364, durationMinutes/(60*24))) // up to 364 days
            .setSecondColumn(new DurationPicker.PickerColumn(R.string.hrs_full, 0, 23, (durationMinutes % (60 * 24)) / 60))
            .setThirdColumn(new DurationPicker.PickerColumn(R.string.min_full, 0, 59, (durationMinutes % (60 * 24)) % 60))
            .build();

        picker.setApplyDurationListener(new DurationPicker.DurationApplyListener() {
            @Override
            public void onApply(Integer days, Integer hours, Integer minutes) {
                // The sheet closes before validation, so a rejected value leaves the stored
                // duration and the label unchanged. 525600 is 365 × 1440 minutes, so the integer
                // division is above zero exactly when the total reaches 365 days.
                durationSheet.dismiss();

                // a duration of a full year or more is rejected
                if ((days * 1440 + hours * 60 + minutes) / 525600 > 0) {
                    AppNavigator.getInstance().showError(R.string.error, R.string.se_number_of_days_exceeded_err);
                    return;
                }

                // Stored as total minutes, for example 2 days 3 hours 15 minutes gives 2880 + 180
                // + 15 = 3075.
                serviceEntry.setDaysOfService(days * 1440 + hours * 60 + minutes);
                // Builds the label from the days, hours and mins plurals and skips zero parts.
                // Days and hours each get a trailing space, and an all-zero duration leaves the
                // label empty.
                StringBuilder displayValue = new StringBuilder();
                if (days > 0) {
                    displayValue.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.days, days, days))
                        .append(" ");
                }

                if (hours > 0) {
                    displayValue.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.hours, hours, hours))
                        .append(" ");

                }
                if (minutes > 0) {
                    displayValue.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.mins, minutes, minutes));

                }
                durationText.setText(displayValue);
            }
        });

        durationSheet.setContentView(picker,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // After setContentView the picker's parent is the sheet's container, so its behavior can
        // be fetched here; dragging is turned off so swipes stay with the picker's columns.
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from((View) picker.getParent());
        behavior.setDraggable(false);
        durationSheet.setCancelable(false);
        durationSheet.setCanceledOnTouchOutside(true);

        durationSheet.show();
    }

    /**
     * The network check comes first, and nothing is written to the bean when it fails.
     */
    private void submitEntry() {
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.TYPE_NETWORK);
            return;
        }

        //Setting odometer value into SE, converting miles to kilometers
        final String odometer = odometerInput.getText().toString();
        // A blank odometer leaves the bean's reading untouched. The reading is stored in
        // kilometers, rounded to a whole number: with MILES, 100 becomes 160.9344 and is formatted
        // as 161. Locale.US keeps the digits and the format independent of the device locale.
        if (!AppUtils.isBlankString(odometer)) {
            if ("MILES".equalsIgnoreCase(distanceUnit)) {
                serviceEntry.setOdometerReading(String.format(Locale.US, "%.0f", Double.parseDouble(odometer) * 1.609344));
            } else {
                serviceEntry.setOdometerReading(String.format(Locale.US, "%.0f", Double.valueOf(odometer)));
            }
        }

        // Every attached path must still exist on disk. The first missing file aborts the
        // submission before the text fields are copied or anything is sent, and the error names
        // that file.
        if (serviceEntry.getAttachments() != null && !serviceEntry.getAttachments().isEmpty()) {
            for (String path : (List<String>) serviceEntry.getAttachments()) {
                File f = new File(path);
                if (!f.exists()) {
                    String errorString = String.format(BaseApplication.getAppContext().getString(R.string.se_attachment_missing_err), f.getName());
                    AppNavigator.getInstance().showErrorMessage(
                        BaseApplication.getAppContext().getString(R.string.se_attachment_size_exceed_title), errorString);
                    return;
                }
            }
        }

        // Text fields are copied as typed, and empty inputs are stored as empty strings.
        serviceEntry.setInvoiceNumber(invoiceNumberInput.getText().toString());
        serviceEntry.setComments(commentsInput.getText().toString());
        serviceEntry.setEngineHours(engineHoursInput.getText().toString());
        serviceEntry.setVendor(serviceCenterInput.getText().toString());


        // The progress indicator stays up until the handler runs. The handler hides it first, even
        // when the fragment has since detached.
        AppNavigator.getInstance().showProgress(R.string.se_service_create_progress);
        ServiceEntryCreateCommTask commTask = new ServiceEntryCreateCommTask(serviceEntry, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                AppNavigator.getInstance().hideProgress();
                if (getActivity() == null) {
                    //Fragment detached, return to not cause any error due to loss of context/activity.
                    return;
                }

                // A what value of 1 means success and 0 means failure. Error code 1011 gets its
                // own message; any other failure shows the server's text, or a generic message
                // when that text is blank. Any other what value only hides the progress.
                switch (msg.what) {
                    case 1:
                        showSuccessDialog();
                        break;
                    case 0:
                        if (CommunicationHandler.getErrorCode(msg) == 1011) {
                            AppNavigator.getInstance().showError(R.string.error, R.string.se_create_entry_exception);
                        } else {
                            String errorText = AppUtils.getErrorFromMessage(msg);
                            if (AppUtils.isBlankString(errorText)) {
                                errorText = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                            }

                            AppNavigator.getInstance().showErrorMessage(
                                BaseApplication.getAppContext().getString(R.string.error), errorText);
                        }
                        break;
                }
            }
        });
        // Sending is asynchronous, and the result arrives later through the handler above.
        CommunicationService.getInstance().enqueue(commTask);
    }

    /**
     * Dismisses a success dialog that is still showing, then builds a non-cancelable one from the
     * confirmation layout and keeps it in successDialog. Its OK button navigates to
     * MaintenanceHomeFragment.
     */
    private void showSuccessDialog() {
        if (null != successDialog && successDialog.isShowing()) {
            successDialog.dismiss();
        }

        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.se_submit_data_dialog, null);
        ((TextView) layout.findViewById(R.id.se_confirmation_text)).setText(R.string.se_service_create_success);

        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppNavigator.getInstance().navigateTo(MaintenanceHomeFragment.class.getName());
            }
        });

        successDialog = builder.create();
    }

    /**
     * Dismisses the dialogs this screen owns so they do not outlive its view; the success dialog
     * uses dismissAllowingStateLoss because this can run after state has been saved.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (null != successDialog && successDialog.isShowing()) {
            successDialog.dismissAllowingStateLoss();
            successDialog = null;
        }

        if (null != durationSheet && durationSheet.isShowing()) {
            durationSheet.dismiss();
            durationSheet = null;
        }
    }

    /**
     * Called by the adapter's delete action. Only the Delete button removes the path from the bean
     * and refreshes the list, Cancel has no listener, and the message shows only the file name
     * taken from the path.
     */
    @Override
    public void onAttachmentDelete(final String filePath) {
        // ask before removing the attachment from the entry
        Context ctx = BaseApplication.getAppContext();
        AppNavigator.getInstance().showConfirmDialog(ctx.getString(R.string.se_deleted_attachment_title),
            String.format(ctx.getString(R.string.se_deleted_attachment_msg), FilenameUtils.getName(filePath)),
            ctx.getString(R.string.cancel), null,
            ctx.getString(R.string.delete), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    serviceEntry.removeAttachment(filePath);
                    attachmentAdapter.setItems(serviceEntry.getAttachments());
                }
            });
    }

    /**
     * Forwards camera, gallery and file-picker results to the helper; before the helper exists
     * there is nothing to forward.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (attachmentPicker != null) {
            attachmentPicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resumes the action that asked for a permission, keyed by request code. On a storage grant,
     * pickAttachment runs again, while gallery and file first close the helper's options dialog
     * and then open their picker. A denial that can still be explained shows a rationale.
     * Otherwise the user has chosen not to be asked again and is offered the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION: // Storage permission for attachment
            case REQUEST_GALLERY_PERMISSION: // Gallery permission in take photo
            case REQUEST_FILE_PERMISSION: // File picker permission
                // An empty result, which Android returns when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // storage permission granted
                    if (requestCode == REQUEST_STORAGE_PERMISSION) {
                        pickAttachment();
                    } else if (requestCode == REQUEST_GALLERY_PERMISSION) {
                        attachmentPicker.dismissOptionsDialog();
                        attachmentPicker.openGallery();
                    } else {
                        attachmentPicker.dismissOptionsDialog();
                        attachmentPicker.openFilePicker();
                    }
                } else if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
                    AppNavigator.getInstance().showRationaleDialog(R.string.app_name, R.string.permission_storage_explain, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true);
                } else {
                    // Never ask again permission is selected.
                    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // open the app's system settings page
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
                            // NEW_TASK is required because the activity is started from the
                            // application context rather than an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseApplication.getAppContext().startActivity(intent);
                        }
                    };

                    AppNavigator.getInstance().showSettingsDialog(R.string.permission_screen_denied_title,
                        R.string.permission_storage_blocked, R.string.ok, onClick,
                        R.string.cancel, null, true);
                }
                break;
            // Same pattern for the camera: on a grant the options dialog is closed and the camera
            // started, otherwise a rationale or the settings offer is shown.
            case REQUEST_CAM_PERMISSION: // go to camera
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // init and start camera
                    attachmentPicker.dismissOptionsDialog();
                    attachmentPicker.startCamera();
                } else if (shouldShowRequestPermissionRationale(CAMERA)) {
                    AppNavigator.getInstance().showRationaleDialog(R.string.app_name, R.string.permission_camera_explain, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true);
                } else {
                    // Never ask again permission is selected.
                    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // open the app's system settings page
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseApplication.getAppContext().startActivity(intent);
                        }
                    };

                    AppNavigator.getInstance().showSettingsDialog(R.string.permission_screen_denied_title, R.string.permission_camera_blocked,
                        R.string.ok, onClick, R.string.cancel, null, true);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String filePath = attachmentAdapter.getItem(position);
        File file = new File(filePath);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (null == mime) {
            mime = "*/*";
        }

        // Get the URI for the attached file
        Uri fileURI = FileProvider.getUriForFile(BaseApplication.getAppContext(), "com.evvivan.smartfleet.file_provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(fileURI, mime);

        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("ServiceEntryAttachmentAdapter", "Error previewing attachment.", e);
        }
    }

    /**
     * Re-checks maintenance access each time the screen resumes, then listens to
     * CommunicationService until onPause removes the listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        onClass(null);
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppNavigator.getInstance().dismissLoading();
        CommunicationService.getInstance().removeListener(this);
    }

    /**
     * The argument is ignored; when access is missing, it is requested through
     * MaintenanceAccessHelper.
     */
    @Override
    public void onClass(Class unusedClass) {
        if (!MaintenanceAccessHelper.hasAccess()) {
            MaintenanceAccessHelper.requestAccess();
        }
    }

    /**
     * Picker callback. Below API 29 without storage permission the request goes out under
     * REQUEST_GALLERY_PERMISSION, and the gallery opens from onRequestPermissionsResult instead of
     * here.
     */
    @Override
    public void pickGalleryImage() {
        if (android.os.Build.VERSION.SDK_INT < 29 && !PermissionUtils.hasPermission(READ_EXTERNAL_STORAGE)) {
            requestPermissions(new String[] {READ_EXTERNAL_STORAGE}, REQUEST_GALLERY_PERMISSION);
            return;
        }

        attachmentPicker.openGallery();
    }

    /**
     * The camera permission is checked on every API level; when it is missing, a grant under
     * REQUEST_CAM_PERMISSION starts the camera from onRequestPermissionsResult.
     */
    @Override
    public void openCamera() {
        if (!PermissionUtils.hasPermission(CAMERA)) {
            requestPermissions(new String[] {CAMERA}, REQUEST_CAM_PERMISSION);
        } else {
            attachmentPicker.startCamera();
        }
    }

    /**
     * Accepts a new path only if the existing and new files together stay below 50 MB (52,428,800
     * bytes), and File.length() counts a missing file as 0. For example, 30 MB already attached
     * plus a 20 MB file totals exactly 50 MB and is rejected.
     */
    @Override
    public void addAttachment(String path) {
        long totalSize = 0;
        if (serviceEntry.getAttachments() != null) {
            for (String existingPath : (List<String>) serviceEntry.getAttachments()) {
                File f = new File(existingPath);
                totalSize += f.length();
            }
        }

        File newFile = new File(path);
        totalSize += newFile.length();
        if (totalSize >= 50 * 1024 * 1024) { // 50 mb
            AppNavigator.getInstance().showError(R.string.se_attachment_size_exceed_title, R.string.se_attachment_size_exceed);
            return;
        }

        // The adapter is reloaded from the bean so the list matches the entry.
        serviceEntry.addAttachment(path);
        attachmentAdapter.setItems(serviceEntry.getAttachments());
    }

    /**
     * Same permission gate as the gallery, but under REQUEST_FILE_PERMISSION, so a grant opens the
     * file picker from onRequestPermissionsResult.
     */
    @Override
    public void pickFile() {
        if (android.os.Build.VERSION.SDK_INT < 29 && !PermissionUtils.hasPermission(READ_EXTERNAL_STORAGE)) {
            requestPermissions(new String[] {READ_EXTERNAL_STORAGE}, REQUEST_FILE_PERMISSION);
            return;
        }

        attachmentPicker.openFilePicker();
    }
}
