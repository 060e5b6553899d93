/*
 * Screen that connects to a safety camera found by a Wi-Fi scan, lets the user pick a date, a time
 * range and a camera view, estimates the download size, and then copies the matching videos to
 * phone storage. The views connect on creation, fill the form once connected, and the Continue
 * button first shows a summary and then starts the download. The download is a chain of camera
 * requests whose answers all come back through onResponseReceived: a catalogue check, a loop file
 * request, a second catalogue listing, then one transfer and one delete per file. The fields
 * catalogue, pendingFiles, the two counters and videoRequest carry progress between these
 * callbacks. Any failed camera call ends in handleConnectionFailure.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.request;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamResponseListener;
import com.evvivan.smartfleet.camera.safetyCam.ConnectionListener;
import com.evvivan.smartfleet.camera.safetyCam.FileTransfer;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamConnectionManager;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamException;
import com.evvivan.smartfleet.camera.safetyCam.data.BaseResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.FileInfo;
import com.evvivan.smartfleet.camera.safetyCam.data.FileInfoResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.FileNamesResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.MediaItem;
import com.evvivan.smartfleet.communication.volleyTasks.SafetyCamVolleyTask;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.SafetyCamVideoRequest;
import database.DatabaseManager;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.safetycam.SafetyCamLandingFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.manage.SafetyCamScanFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.VideoMetadataRetriever;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Receives the camera's connection, response and transfer callbacks, and the clicks and radio
 * changes of its own views, so one instance coordinates the whole request.
 */
public class SCRequestVideoFragment extends FleetBaseFragment implements SafetyCamResponseListener, ConnectionListener,
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "SCRequestVideoFragment";
    private RadioGroup videoTypeGroup;

    private TextView fromTimeView;
    private TextView toTimeView;
    private TextView selectedDateView;
    private TextView selectedFromTimeView;
    private TextView selectedToTimeView;
    private TextView selectedTypeView;
    private TextView videoSizeView;

    private TextView continueButton;

    private View buttonContainer;
    private View viewVideosButton;
    private View errorButtonContainer;

    private EmptyDataLayout loaderView;
    private ViewFlipper viewFlipper;

    /**
     * Wi-Fi scan result passed in the "SCAN_RESULT" argument; its SSID after the first three
     * characters is used as the serial number everywhere it is shown or sent.
     */
    private ScanResult scanResult;

    /**
     * Only the date part of startDate matters for the request; fromTime and toTime supply just the
     * clock part and are joined to startDate through withTime before use.
     */
    private DateTime startDate;
    private DateTime fromTime;
    private DateTime toTime;

    private TextView progressMessageView;
    private TextView progressDetailView;
    private ProgressBar progressBar;

    private AppDialog progressDialog;

    private int totalVideos; // Total videos to download.
    private int downloadedCount; // Videos downloaded already.

    /**
     * Null until the first catalogue response is accepted; a non-null value marks any later
     * catalogue response as the listing of files to download rather than the initial check.
     */
    private List catalogue;
    /**
     * Files still to fetch from the camera; startNextDownload always takes element 0, and a
     * FILE_TRANSFER response removes the finished file.
     */
    private List<FileInfo> pendingFiles;

    /**
     * 0 means both views, 1 road and 2 driver, as set by onCheckedChanged; the loop file request
     * sends 3 in place of 0.
     */
    private int videoType;

    /**
     * Database record of the current download, created on the LOOP_FILE response and saved again
     * after every change to its count, video list, vehicle name or error flag.
     */
    private SafetyCamVideoRequest videoRequest;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private TextView dateView;

    @Override
    public void initViews() {

    }

    @Override
    public void onScanFailed() {
        FileLogger.debug(TAG, "onScanError");
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public void onConnected(WifiInfo connectionInfo) {
        try {
            FileLogger.debug(TAG, "onDeviceConnected");

            // Response listener is added only once the connection exists, so camera answers reach
            // onResponseReceived from then on.
            SafetyCamConnectionManager.getInstance().addResponseListener(this);

            // resetTimeRange writes to views, so it is posted to the UI thread; passing true fills
            // the form with fresh defaults.
            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetTimeRange(true);
                }
            });
        } catch (Exception e) {
            FileLogger.error(TAG, "Error while processing device connected.", e);
        }
    }

    @Override
    public String getTrackingName() {
        return TAG;
    }

    @Override
    public String getCategory() {
        return "SafetyCam";
    }

    @Override
    public void onScanResults(List result) {
        FileLogger.debug(TAG, "onScanResults");
    }

    @Override
    public void onError(String reqType, JsonObject response, Exception e) {
        FileLogger.error(TAG, "onError for " + reqType, e);

        // Only the two request types below are handled; errors for any other request type are
        // logged and nothing else happens.
        switch (reqType) {
            case "CATALOGUE":
                // A failed catalogue request is retried by requesting it again; only a
                // SafetyCamException thrown by that call ends in handleConnectionFailure.
                try {
                    SafetyCamConnectionManager.getInstance().requestCatalogue();
                } catch (SafetyCamException e1) {
                    handleConnectionFailure();
                }
                break;

            case "LOOP_FILE":
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_request_loop_fail);
                break;
        }
    }

    @Override
    public void onConnectionError(String message) {
        FileLogger.debug(TAG, "onConnectionError");
        // Restores the loader's empty state, which setup in onCreateView configured with the
        // connect error icon and message.
        loaderView.restoreEmptyState(true);
    }

    @Override
    public void onScanStarted() {
        FileLogger.debug(TAG, "onScanStarted");
    }

    @Override
    public void onFileError(FileTransfer transfer, Exception e) {
        FileLogger.error(TAG, "Error while downloading file " + transfer.getFile().getName(), e);

        // From Android Q each transfer writes to a MediaStore entry inserted in startNextDownload,
        // so the partial entry is removed here; below Q nothing is deleted in this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BaseApplication.getAppContext().getContentResolver().delete(transfer.getUri(), null, null);
        }

        // Delete corrupted video, then continue with downloading next one.
        startNextDownload();
    }

    /**
     * Losing the camera link is handled the same way as a failed camera call.
     */
    @Override
    public void onDisconnected(WifiInfo connectionInfo) {
        FileLogger.debug(TAG, "onDeviceDisconnected");
        handleConnectionFailure();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than driver or road, including the "both" button, maps to 0.
        if (checkedId == R.id.sc_request_video_type_driver) {
            videoType = 2;
        } else if (checkedId == R.id.sc_request_video_type_road) {
            videoType = 1;
        } else {
            videoType = 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sc_request_continue) {
            // The flipper child tells the step: 1 is the form, so Continue validates it and shows
            // the summary; 2 is the summary, so Continue starts the download.
            if (viewFlipper.getDisplayedChild() == 1) {
                showSummary();
            } else if (viewFlipper.getDisplayedChild() == 2) {
                showDownloadProgressDialog();
            }
        } else if (v.getId() == R.id.sc_request_date) {
            // Dismissing and dropping an earlier picker keeps at most one date dialog open for
            // repeated taps.
            if (datePickerDialog != null) {
                datePickerDialog.dismiss();
                datePickerDialog = null;
            }

            // The picker opens on today; DatePicker months count from 0 while Joda months count
            // from 1, hence the minus one here and the plus one in onDateSet.
            DateTime dateTime = DateTime.now();

            datePickerDialog = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            startDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0);
                            dateView.setText(AppUtils.formatDateAndTime(startDate, false, null));
                        }
                    }, dateTime.getYear(), dateTime.monthOfYear().get() - 1,
                    dateTime.getDayOfMonth());

            // Selectable dates run from 1 January 2019 at midnight up to the present moment.
            dateTime = dateTime.withDate(2019, 1, 1).withTime(0, 0, 0, 0);
            datePickerDialog.getDatePicker().setMinDate(dateTime.getMillis());
            datePickerDialog.getDatePicker().setMaxDate(DateTime.now().getMillis());
            datePickerDialog.show();
        } else if (v.getId() == R.id.sc_request_from_time) {
            if (timePickerDialog != null) {
                timePickerDialog.dismiss();
                timePickerDialog = null;
            }

            DateTime dateTime = DateTime.now();
            // The start picker opens one hour before now, matching the default range built in
            // resetTimeRange.
            dateTime = dateTime.minusHours(1);

            timePickerDialog = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Only hour and minute are meaningful; seconds and millis are zeroed
                            // so the range begins on a whole minute.
                            fromTime = DateTime.now().withTime(hourOfDay, minute, 0, 0);
                            fromTimeView.setText(AppUtils.formatClockTime(fromTime));
                        }
                    }, dateTime.getHourOfDay(), dateTime.getMinuteOfHour(),
                    AppPreferences.getInstance().getBoolean("SETTINGS_USE_24H_TIME_FORMAT",
                            false));

            timePickerDialog.show();
        } else if (v.getId() == R.id.sc_request_to_time) {
            if (timePickerDialog != null) {
                timePickerDialog.dismiss();
                timePickerDialog = null;
            }

            DateTime dateTime = DateTime.now();

            timePickerDialog = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The end time is pushed to second 59.999 so the chosen end minute is
                            // included; for 10:00 to 10:30 the range covers 10:00:00.000 to
                            // 10:30:59.999.
                            toTime = DateTime.now().withTime(hourOfDay, minute, 59, 999);
                            toTimeView.setText(AppUtils.formatClockTime(toTime));
                        }
                    }, dateTime.getHourOfDay(), dateTime.getMinuteOfHour(),
                    AppPreferences.getInstance().getBoolean("SETTINGS_USE_24H_TIME_FORMAT",
                            false));

            timePickerDialog.show();
        } else if (v.getId() == R.id.sc_request_view_videos) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            Bundle bundle = new Bundle();
            // The list screen gets the same request record that was saved to the database during
            // the download.
            bundle.putSerializable("VIDEO_REQUEST_OBJ", videoRequest);

            SCRequestVideoListFragment videoList = new SCRequestVideoListFragment();
            videoList.setArguments(bundle);

            // Pop back stack and navigate to Video details screen.
            AppNavigator.getInstance().popBackStack(SafetyCamLandingFragment.class.getName());
            AppNavigator.getInstance().navigateTo(videoList);
        } else if (v.getId() == R.id.sc_request_cancel) {
            // Close progress dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Pop back stack and navigate to SafetyCamLaunch screen.
            AppNavigator.getInstance().popBackStack(SafetyCamLandingFragment.class.getName());
        } else if (v.getId() == R.id.sc_request_retry) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Navigate to request Video screen.
            AppNavigator.getInstance().popBackStack(SafetyCamRequestedVideoOptionsFragment.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "SCAN_RESULT" argument must be present; onCreateView reads scanResult.SSID right
        // away.
        scanResult = getArguments().getParcelable("SCAN_RESULT");

        // Registered here and removed in onDestroy, so connection callbacks outlive view
        // recreation but not the fragment.
        SafetyCamConnectionManager.getInstance().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_video, container, false);

        continueButton = view.findViewById(R.id.sc_request_continue);
        viewFlipper = view.findViewById(R.id.sc_request_video_flipper);

        loaderView = view.findViewById(R.id.sc_request_loader_view);
        loaderView.setup(R.drawable.nodata_ic_err, R.string.safety_cam_connect_err_msg, true);
        loaderView.setTextColor(Color.WHITE);

        ((TextView) view.findViewById(R.id.sc_request_date_can_serial)).setText("#" +
                scanResult.SSID.substring(3));

        dateView = view.findViewById(R.id.sc_request_date);

        fromTimeView = view.findViewById(R.id.sc_request_from_time);
        toTimeView = view.findViewById(R.id.sc_request_to_time);
        videoTypeGroup = view.findViewById(R.id.sc_request_video_type_group);

        dateView.setOnClickListener(this);
        fromTimeView.setOnClickListener(this);
        toTimeView.setOnClickListener(this);
        videoTypeGroup.setOnCheckedChangeListener(this);

        selectedDateView = view.findViewById(R.id.sc_request_date_selected);
        selectedFromTimeView = view.findViewById(R.id.sc_request_from_time_selected);
        selectedToTimeView = view.findViewById(R.id.sc_request_to_time_selected);
        selectedTypeView = view.findViewById(R.id.sc_request_video_type_selected);
        videoSizeView = view.findViewById(R.id.sc_request_video_size_msg);

        // Continue stays hidden while child 0 shows the connecting loader; resetTimeRange shows it
        // once the camera connects.
        continueButton.setVisibility(View.GONE);
        continueButton.setOnClickListener(this);

        viewFlipper.setDisplayedChild(0);
        loaderView.showLoading(R.string.safety_cam_status_connecting);

        // Connecting starts every time the view is created; onConnected or onDisconnected decides
        // what follows.
        SafetyCamConnectionManager.getInstance().connect(scanResult);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the listener before disconnecting stops the disconnect from calling
        // handleConnectionFailure on a destroyed fragment.
        SafetyCamConnectionManager.getInstance().removeListener(this);
        SafetyCamConnectionManager.getInstance().disconnect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The dialogs hold views of this screen, so they are closed with the view; the progress
        // dialog is cancelled rather than dismissed.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }

        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 1102 is the request code passed to PermissionUtils in showDownloadProgressDialog; the
        // download starts again only when every requested permission was granted, and an empty
        // result from an interrupted request is ignored.
        if (requestCode == 1102) {
            if (permissions.length == 0 || grantResults.length == 0) {
                return;
            }

            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            showDownloadProgressDialog();
        }
    }

    @Override
    public boolean isFullScreen() {
        // The summary page, child 2, is the only full screen step.
        return viewFlipper.getDisplayedChild() == 2;
    }

    private void startNextDownload() {
        // Null means no download has listed its files yet, so a stray call does nothing.
        if (pendingFiles == null) {
            return;
        }

        // No more pending files remaining.
        if (pendingFiles.isEmpty()) {
            // Request the catalogue again.
            try {
                SafetyCamConnectionManager.getInstance().requestCatalogue();
            } catch (SafetyCamException e) {
                handleConnectionFailure();
            }

            return;
        }

        // The progress line shows files finished so far against the current total, for example 2
        // of 5 while the third file is being fetched.
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDetailView.setText(String.format(
                        BaseApplication.getAppContext().getString(R.string.sc_request_video_progress_remaining_msg),
                        downloadedCount, totalVideos));
                progressBar.setProgress(downloadedCount);
            }
        });

        FileInfo camFile = pendingFiles.get(0);

        FileTransfer ft = new FileTransfer();
        ft.setFile(camFile);
        // The target path sits in the public Movies/Evvivan/SafetyCam folder and uses the camera's
        // file name unchanged.
        ft.setName(getDownloadFolder().getAbsolutePath() + File.separator + camFile.getName());

        // From Q the file is created through MediaStore instead of a raw path; IS_PENDING = 1
        // hides it from other apps until addVideoToGallery clears the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, camFile.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.SIZE, camFile.getSize());
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + File.separator + "Evvivan" + File.separator + "SafetyCam");

            Uri mediaUri = BaseApplication.getAppContext()
                    .getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            ft.setUri(mediaUri);
        }

        // The transfer result arrives later as a FILE_TRANSFER response or through onFileError.
        try {
            SafetyCamConnectionManager.getInstance().sendFileTransfer(ft);
        } catch (SafetyCamException e) {
            handleConnectionFailure();
        }
    }

    /**
     * Below Q the transfer writes to this path. From Q the MediaStore RELATIVE_PATH names the same
     * Movies/Evvivan/SafetyCam folder.
     */
    private static File getDownloadFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "Evvivan" + File.separator + "SafetyCam");
    }

    /**
     * Camera file names are resolved inside the download folder and accepted only when the
     * canonical result sits directly in that folder, so a name with a separator or ".." that leads
     * elsewhere returns false, as does any IOException.
     */
    private static boolean isInDownloadFolder(String fileName) {
        try {
            File folder = getDownloadFolder().getCanonicalFile();
            File target = new File(folder, fileName).getCanonicalFile();
            return folder.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onReturnedToForeground() {
        // Returning to the summary sends the user back to the form while keeping the chosen
        // values; on other steps the base class behaviour applies.
        if (viewFlipper.getDisplayedChild() == 2) {
            resetTimeRange(false);
        } else {
            super.onReturnedToForeground();
        }
    }

    /**
     * Insert downloaded file into media gallery, so that they can be accessed from photos/gallery/filemanager apps.
     */
    private void addVideoToGallery(Context context, MediaItem media) {
        // Below Q the file was written to a plain path, so a new MediaStore row is inserted from
        // its metadata with media.getName() used as that path; any failure is only logged.
        if (Build.VERSION.SDK_INT <
                Build.VERSION_CODES.Q) {
            try (VideoMetadataRetriever retriever = new VideoMetadataRetriever()) {
                File file = new File(media.getName());
                retriever.setDataSource(context, Uri.fromFile(file));

                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.Media.DATE_TAKEN,
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
                values.put(MediaStore.Images.Media.MIME_TYPE,
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));

                String durStr =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                // Duration is stored only when the metadata gives a non-blank, all-digit string,
                // so a missing or odd value leaves the column unset instead of throwing.
                if (!AppUtils.isBlankString(durStr) && TextUtils.isDigitsOnly(durStr)) {
                    values.put(MediaStore.Images.Media.DURATION, Long.parseLong(durStr));
                }

                values.put(MediaStore.Images.Media.SIZE, file.length());
                values.put(MediaStore.Images.Media.DATA, file.getPath());

                context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values);
            } catch (Exception e) {
                FileLogger.error(TAG, "Error adding file to gallery.", e);
            }
        } else {
            // Mark file as available, i.e. IS_PENDING = 0. That means file has been loaded completely and is available
            // to other apps.
            ContentValues values = new ContentValues();
            // From Q no new row is inserted; the row created in startNextDownload only has its
            // IS_PENDING flag cleared through media's Uri.
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(media.getUri(), values, null, null);
        }
    }

    /**
     * Shared end point for every camera failure: it flags a partly finished request in the
     * database, then either turns the progress dialog into an error view or shows a disconnect
     * alert that leads back to scanning.
     */
    private void handleConnectionFailure() {
        // Close any open dialogs.
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }

        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }

        // If some videos were downloaded and rest failed, then mark request as incomplete.
        if (videoRequest != null && videoRequest.getCount() > 0 &&
                (videoRequest.getVideos() == null || videoRequest.getVideos().size() != videoRequest.getCount())) {
            // For example a request counting 5 videos with 3 saved is flagged; a request that
            // never reached the LOOP_FILE step has no record and is not flagged.
            videoRequest.setError(true);
            DatabaseManager.getInstance().save(videoRequest);
        }

        if (progressDialog != null) {
            // Without a flagged partial download the dialog is cancelled and the code falls
            // through to the disconnect alert below.
            if (videoRequest == null || !videoRequest.isError()) {
                progressDialog.cancel();
            } else {
                // Keeps the dialog open with the retry and cancel buttons and reports how many
                // videos were saved, for example 3 of 5; returning here skips the disconnect
                // alert.
                AppNavigator.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        buttonContainer.setVisibility(View.VISIBLE);
                        viewVideosButton.setVisibility(View.GONE);
                        errorButtonContainer.setVisibility(View.VISIBLE);

                        progressMessageView.setText(R.string.sc_request_video_progress_downloaded_error_msg);
                        progressDetailView.setText(String.format(
                                BaseApplication.getAppContext().getString(R.string.sc_request_video_progress_downloaded_error_sub_msg),
                                videoRequest.getVideos() == null ? 0 : videoRequest.getVideos().size(),
                                videoRequest.getCount()));

                        progressDetailView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dt_overdue, 0, 0,
                                0);
                    }
                });

                return;
            }
        }

        // Confirming the alert pops back to the options screen and opens the scan screen with the
        // request video flag set, so the user can connect again.
        AppNavigator.getInstance()
                .showAlertWithListener(R.string.error, R.string.safety_cam_disconnected_msg, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppNavigator.getInstance().popBackStack(SafetyCamRequestedVideoOptionsFragment.class.getName());

                                SafetyCamScanFragment scFragment = new SafetyCamScanFragment();

                                Bundle bundle = new Bundle();
                                bundle.putBoolean("SAFETY_CAM_REQUEST_VIDEO_FLOW", true);
                                scFragment.setArguments(bundle);

                                AppNavigator.getInstance().navigateTo(scFragment);
                            }
                        });
    }

    private void resetTimeRange(boolean resetVideoType) {
        // With true every value starts fresh: today's date, a range from one hour ago to now and
        // both views; with false only missing values are filled, so earlier choices survive.
        if (resetVideoType || startDate == null) {
            startDate = DateTime.now();
        }

        if (resetVideoType || toTime == null) {
            toTime = DateTime.now();
        }

        if (resetVideoType || fromTime == null) {
            fromTime = toTime.minusHours(1);
        }

        if (resetVideoType) {
            videoType = 0;
        }

        dateView.setText(AppUtils.formatDateAndTime(startDate, false, null));
        fromTimeView.setText(AppUtils.formatClockTime(fromTime));
        toTimeView.setText(AppUtils.formatClockTime(toTime));

        // The radio button is set from videoType so the form matches the stored choice; check also
        // fires onCheckedChanged with the same value.
        if (videoType == 1) {
            videoTypeGroup.check(R.id.sc_request_video_type_road);
        } else if (videoType == 2) {
            videoTypeGroup.check(R.id.sc_request_video_type_driver);
        } else {
            videoTypeGroup.check(R.id.sc_request_video_type_both);
        }

        // Showing the form, child 1, makes Continue lead to showSummary.
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setText(R.string.Continue);
        viewFlipper.setDisplayedChild(1);
    }

    private void showSummary() {
        // An end before the start is rejected; equal times pass and give a duration of zero
        // minutes.
        if (toTime.isBefore(fromTime)) {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_request_time_error);
            return;
        }

        selectedDateView.setText(AppUtils.formatDateAndTime(startDate, false, null));
        selectedFromTimeView.setText(AppUtils.formatClockTime(fromTime));
        selectedToTimeView.setText(AppUtils.formatClockTime(toTime));

        if (videoType == 1) {
            selectedTypeView.setText(R.string.safetycam_road_view);
        } else if (videoType == 2) {
            selectedTypeView.setText(R.string.safetycam_driver_view);
        } else {
            selectedTypeView.setText(R.string.sc_request_video_type_both);
        }

        // TimeUnit.convert truncates, so 10:00:00.000 to 10:30:59.999, which is 1,859,999 ms,
        // counts as 30 minutes.
        long durationMins = TimeUnit.MINUTES.convert(toTime.getMillis() - fromTime.getMillis(), TimeUnit.MILLISECONDS);
        long size = 110 << 20; // 110 MB per minute.

        // 110 << 20 is 115,343,360 bytes per minute for both views; a single view halves it to
        // 57,671,680 bytes.
        if (videoType == 1 || videoType == 2) { // Half size of total for each type.
            size = size >> 1;
        }

        // For 30 minutes of both views the estimate is 30 × 115,343,360 = 3,460,300,800 bytes,
        // which Formatter renders in readable units.
        size *= durationMins;

        String expSize = Formatter.formatFileSize(BaseApplication.getAppContext(), size);

        // Free space is read from the external storage root, next to the estimate, so the user can
        // compare the two before starting.
        String freeSize = Formatter.formatFileSize(BaseApplication.getAppContext(),
                Environment.getExternalStorageDirectory().getUsableSpace());

        String phoneMsg = String.format(
                BaseApplication.getAppContext().getString(R.string.sc_request_disclaimer_msg), durationMins, expSize,
                freeSize);

        // The disclaimer string is formatted with minutes, expected size and free space, then
        // parsed as HTML so its markup shows.
        videoSizeView.setText(Html.fromHtml(phoneMsg));
        viewFlipper.setDisplayedChild(2);

        continueButton.setVisibility(View.VISIBLE);
        continueButton.setText(R.string.sc_request_video_btn);
    }

    private void showDownloadProgressDialog() {
        // When PermissionUtils returns false the method stops here; onRequestPermissionsResult
        // calls it again once the 1102 request is fully granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Storage permission is needed before Android Q to write the videos.
            if (!PermissionUtils.requestPermission(this, 1102, R.string.permission_storage_explain,
                    R.string.permission_storage_blocked, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
        }

        // The dialog cannot be cancelled by back or by touching outside, so only its buttons or
        // handleConnectionFailure close it.
        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        builder.setCancelable(false).setCanceledOnTouchOutside(false);

        View view =
                LayoutInflater.from(getActivity()).inflate(R.layout.layout_sc_request_video_progress, null);

        progressMessageView = view.findViewById(R.id.sc_request_progress_dialog_msg);
        progressDetailView = view.findViewById(R.id.sc_request_progress_dialog_progress_msg);
        progressBar = view.findViewById(R.id.sc_request_progress_bar);

        buttonContainer = view.findViewById(R.id.sc_request_btn_container);
        viewVideosButton = view.findViewById(R.id.sc_request_view_videos);
        errorButtonContainer = view.findViewById(R.id.sc_request_error_btn_container);

        view.findViewById(R.id.sc_request_view_videos).setOnClickListener(this);
        view.findViewById(R.id.sc_request_cancel).setOnClickListener(this);
        view.findViewById(R.id.sc_request_retry).setOnClickListener(this);

        progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#93CF48")));

        builder.setView(view);

        // The progress views are fields because later callbacks, some posted to the UI thread,
        // update them while the dialog is open.
        progressDialog = builder.show();

        progressMessageView.setText(R.string.sc_request_loop_command_msg);
        progressDetailView.setVisibility(View.GONE);

        // The bar stays indeterminate until the LOOP_FILE response gives the number of files.
        progressBar.setIndeterminate(true);

        // The first catalogue request begins the chain; catalogue must be null here for the
        // response to be treated as the initial check.
        try {
            SafetyCamConnectionManager.getInstance().requestCatalogue();
        } catch (SafetyCamException e) {
            handleConnectionFailure();
        }
    }

    /**
     * Process all different responses received from the Safety Cam. First the catalogue is queried to check the
     * files on the device. Then loop recording files for the requested range are generated with a loop file
     * request, the catalogue is queried again to list them, and each file is downloaded and then deleted from
     * the device.
     */
    @Override
    public void onResponseReceived(BaseResponse response) {
        FileLogger.debug(TAG, "onResponse");

        // Each case answers one request sent earlier and sends the next, so the steps always run
        // in the order CATALOGUE, LOOP_FILE, CATALOGUE, then FILE_TRANSFER and DELETE for each
        // file.
        switch (response.getReqType()) {
            case "CATALOGUE":
                // A second or later catalogue lists the files created on the camera; the same
                // branch runs again each time startNextDownload finds the pending list empty.
                if (catalogue != null) { // Catalogue was already received, collect the loop recordings to download.
                    pendingFiles = ((FileInfoResponse) response).getFiles();

                    // Remove snapshots and other files except for loop recordings.
                    Iterator<FileInfo> iterator = pendingFiles.iterator();
                    while (iterator.hasNext()) {
                        String fileName = iterator.next().getName();
                        // A file is kept only if its name starts with "L_" and resolves directly
                        // inside the download folder.
                        if (!fileName.startsWith("L_") || !isInDownloadFolder(fileName)) {
                            iterator.remove();
                        }
                    }

                    // No files left after filtering means the download is finished; the dialog
                    // switches to its done state with the view videos button.
                    if (pendingFiles.isEmpty()) {
                        // Update progress view and stop processing.
                        AppNavigator.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                progressMessageView.setText(R.string.sc_request_video_downloaded_msg);
                                progressDetailView.setText(String.format(
                                        BaseApplication.getAppContext().getString(R.string.sc_request_video_progress_downloaded_msg),
                                        downloadedCount, totalVideos));
                                buttonContainer.setVisibility(View.VISIBLE);
                                viewVideosButton.setVisibility(View.VISIBLE);
                                errorButtonContainer.setVisibility(View.GONE);
                            }
                        });

                        return;
                    }

                    // The total only grows, for example 2 downloaded with 3 pending and a total of
                    // 4 raises the total to 5, and the new count is saved with the request.
                    if (totalVideos < downloadedCount + pendingFiles.size()) {
                        totalVideos = downloadedCount + pendingFiles.size();
                        videoRequest.setCount(totalVideos);
                        progressBar.setMax(totalVideos);
                        DatabaseManager.getInstance().save(videoRequest);
                    }

                    startNextDownload();
                    return;
                }

                // First response for catalogue request, check the files on the device and request loop files.
                FileInfoResponse fileResponse = (FileInfoResponse) response;
                // Only names starting with "L_" are counted; 13 or more such files already on the
                // camera stop the request with a full catalogue error.
                int loopVideosCount = 0;

                if (fileResponse.getFiles() != null) {
                    for (FileInfo fileInfo : (List<FileInfo>) fileResponse.getFiles()) {
                        if (fileInfo.getName().startsWith("L_")) {
                            loopVideosCount++;
                        }
                    }

                    if (loopVideosCount >= 13) {
                        progressDialog.cancel();
                        AppNavigator.getInstance()
                                .showAlert(R.string.error, R.string.sc_request_video_catalogue_full_error);
                        return;
                    }
                }

                // Storing the list marks the initial check as done, so the next catalogue response
                // takes the download branch above.
                catalogue = fileResponse.getFiles();

                try {
                    // Start requesting loop files.
                    long durationSecs = TimeUnit.SECONDS.convert(toTime.getMillis() - fromTime.getMillis(),
                            TimeUnit.MILLISECONDS);

                    // The start is the chosen date at the from time, and the duration covers the
                    // whole range in seconds, for example 1,859 seconds for 10:00 to 10:30:59.999.
                    DateTime timestamp =
                            startDate.withTime(fromTime.getHourOfDay(), fromTime.getMinuteOfHour(),
                                    fromTime.getSecondOfMinute(), fromTime.getMillisOfSecond());

                    int type = videoType;

                    // The request sends 1 or 2 for a single view and 3 for both.
                    if (type != 1 && type != 2) {
                        type = 3;
                    }

                    SafetyCamConnectionManager.getInstance()
                            .requestLoopFile(timestamp.getMillis(), durationSecs, type);
                } catch (SafetyCamException e) {
                    handleConnectionFailure();
                }
                break;

            case "LOOP_FILE":
                FileNamesResponse fileNamesResponse = (FileNamesResponse) response;

                // No files for the range closes the dialog and clears catalogue, so a new attempt
                // begins again with the initial check; the alert leads back to the form with
                // choices kept.
                if (fileNamesResponse.getFileNames() == null || fileNamesResponse.getFileNames().isEmpty()) {
                    progressDialog.cancel();
                    progressDialog = null;
                    catalogue = null;
                    AppNavigator.getInstance()
                            .showAlertWithListener(R.string.error, R.string.sc_request_no_loop_video, R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            resetTimeRange(false);
                                        }
                                    });
                    return;
                }

                // The file count becomes the first total, and the counter restarts for this
                // request.
                totalVideos = fileNamesResponse.getFileNames().size();
                downloadedCount = 0;

                AppNavigator.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setIndeterminate(false);
                        progressBar.setMax(totalVideos);
                        progressMessageView.setText(R.string.sc_request_download_msg);
                        progressDetailView.setVisibility(View.VISIBLE);
                    }
                });

                // Create request object.
                videoRequest = new SafetyCamVideoRequest();
                // The record id is the current time in whole seconds.
                videoRequest.setId(System.currentTimeMillis() / 1000L);
                videoRequest.setCount(totalVideos);
                videoRequest.setSerialNumber(scanResult.SSID.substring(3));

                // Start and end times are saved with seconds kept and millis set to zero, unlike
                // the tracking message below, which keeps the millis.
                long startTime =
                        startDate.withTime(fromTime.getHourOfDay(), fromTime.getMinuteOfHour(),
                                fromTime.getSecondOfMinute(), 0).getMillis();

                videoRequest.setStartTime(startTime);

                long endTime =
                        startDate.withTime(toTime.getHourOfDay(), toTime.getMinuteOfHour(),
                                toTime.getSecondOfMinute(), 0).getMillis();

                videoRequest.setEndTime(endTime);
                // The record is saved before any file arrives, so a later failure can find it and
                // flag it as incomplete.
                DatabaseManager.getInstance().save(videoRequest);

                (new SafetyCamVolleyTask()).fetchVehicleName(scanResult.SSID.substring(3), new VolleyCallback() {
                    @Override
                    public void onResponse(Object obj) {
                        // The vehicle name is looked up on the server by serial and saved when it
                        // arrives; an error leaves the record without a name.
                        if (obj != null) {
                            videoRequest.setVehicleName((String) obj);
                            DatabaseManager.getInstance().save(videoRequest);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Do nothing.
                    }
                });

                // Request catalogue again, to check files.
                try {
                    SafetyCamConnectionManager.getInstance().requestCatalogue();
                } catch (SafetyCamException e) {
                    handleConnectionFailure();
                }

                // Send request to server, for tracking downloads.
                try {
                    // The tracking message sends serial, user id, full start and end times with
                    // millis, request time and the file count; any failure here is only logged and
                    // does not stop the download.
                    JSONObject request = new JSONObject();
                    request.put("serialNum", scanResult.SSID.substring(3));
                    request.put("driverId", UserManager.getCurrentUser().userId);
                    request.put("startTime", startDate.withTime(fromTime.getHourOfDay(), fromTime.getMinuteOfHour(),
                            fromTime.getSecondOfMinute(), fromTime.getMillisOfSecond()).getMillis());
                    request.put("endTime", startDate.withTime(toTime.getHourOfDay(), toTime.getMinuteOfHour(),
                            toTime.getSecondOfMinute(), toTime.getMillisOfSecond()).getMillis());
                    request.put("requestTime", System.currentTimeMillis());
                    request.put("totalVideos", totalVideos);

                    (new SafetyCamVolleyTask()).sendDownloadStatus(request);
                } catch (Exception e) {
                    FileLogger.error(TAG, "Error sending download status.", e);
                }
                break;

            case "FILE_TRANSFER":
                MediaItem media = (MediaItem) response;

                // The count and the pending list change before the record is saved, so the list no
                // longer holds the finished file when the next download starts.
                downloadedCount++;
                pendingFiles.remove(media.getFile());

                // The record's video list is created on the first file and grows by one name per
                // completed transfer; the error check in handleConnectionFailure compares its size
                // with the count.
                ArrayList<String> downloadedVideos = videoRequest.getVideos();

                if (downloadedVideos == null) {
                    downloadedVideos = new ArrayList<>();
                }

                downloadedVideos.add(media.getName());
                videoRequest.setVideos(downloadedVideos);
                DatabaseManager.getInstance().save(videoRequest);

                // Notify media gallery about the file made available.
                addVideoToGallery(BaseApplication.getAppContext(), media);

                // Finally delete file from safety cam.
                try {
                    // The next download waits for the DELETE response, so files are fetched one at
                    // a time and each is removed from the camera after it is saved.
                    SafetyCamConnectionManager.getInstance().deleteFile(media.getFile().getName());
                } catch (SafetyCamException e) {
                    handleConnectionFailure();
                }
                break;

            case "DELETE":
                // After each delete the loop continues with the next pending file or, once none
                // remain, a new catalogue request.
                startNextDownload();
                break;
        }
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }
}
