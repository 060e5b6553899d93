/*
 * Shows the signed-in user's profile and lets the user replace the profile picture, log out, or
 * open the password, agreement, privacy and contact screens. On each resume it queries the local
 * database for the user's record. onDataLoaded keeps that record, and updateProfileViews fills the
 * text fields and picture on the UI thread. Picking a picture first works through the camera
 * permission and, below Android 10, the storage permission; each grant comes back through
 * onRequestPermissionsResult and calls pickProfilePicture again. The picked file goes to
 * ProfilePicUploadTask, which uploads it to S3 and then queues a server update of the picture URL.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.ProfileUpdateCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.dbobjects.ProfilePicCache;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.ui.fragments.auth.EULAFragment;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.ui.widget.CircularImageView;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.evvivan.smartfleet.utility.PhoneNumberFormatWatcher;
import com.evvivan.smartfleet.utility.UserType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import photo.ImageCapture;
import database.DataQueryListener;
import database.DatabaseManager;

public class ProfileFragment extends FleetBaseFragment implements DataQueryListener, View.OnClickListener, ClassCallback {

    /**
     * Set when the logout confirmation opens and cleared only by its No button or by a new view
     * creation. While it is set, the edit-picture button is ignored.
     */
    private boolean isClickBusy = false;
    private TextView phoneView;
    private TextView nameView;
    private TextView emailView;
    private TextView displayNameView;
    private CircularImageView profilePicView;
    /**
     * First record returned by the user-name query. It stays null until onDataLoaded runs, and
     * updateProfileViews draws nothing while it is null.
     */
    private UserRecord userProfile;
    /**
     * Filled in onCreate from the SIM, the network or the device locale, in that order of
     * preference.
     */
    private String countryCode;
    private View logoutButton;

    @Override
    public void initViews() {
        // The query is asynchronous: its result arrives at onDataLoaded because this fragment is
        // passed as the listener.
        DatabaseManager objDBManager = DatabaseManager.getInstance();
        // Single quotes in the user name are doubled so the name stays inside the SQL literal;
        // O'Neil becomes 'O''Neil'. String.valueOf turns a null name into the text null rather
        // than throwing.
        String strQuery = "USER_NAME=" + "'"
                + String.valueOf(UserManager.getUserName(null)).replace("'", "''") + "'";
        objDBManager.query(UserRecord.class, strQuery, null, this);
    }

    private void pickProfilePicture() {
        // Camera permission is checked first. A grant returns through onRequestPermissionsResult
        // with code 1111, which calls this method again so the checks rerun in order.
        if (!PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 1111);
        } else {
            // Storage read permission is requested only below Android 10 (API 29). On newer
            // versions the picker opens with camera permission alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (!PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1112);
                    return;
                }
            }

            // The network is checked before the picker opens because the picked image is uploaded
            // straight away.
            if (NetworkUtils.isNetworkAvailable()) {
                // The listener is set on the shared ImageCapture instance on every call, replacing
                // any earlier one, so the latest pick drives the upload.
                ImageCapture.getInstance().setListener(new ImageCapture.CaptureListener() {
                    @Override
                    public void onImageReady(final String path) {
                        // Upload the picture.
                        ProfilePicUploadTask task = new ProfilePicUploadTask(path);
                        task.execute();
                    }

                    @Override
                    public void onError(final String errorMsg) {
                        AppNavigator.getInstance().showErrorMessage(errorMsg);
                    }
                });
                ImageCapture.getInstance().pickImage(getActivity(), true, true, false);
            } else {
                AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.no_network_msg);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Profile";
    }

    @Override
    public String getFragmentName() {
        return "ProfileFragment";
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.profile_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The country code falls back from the SIM to the network to the device locale; each
        // source is used only when the one before it gave an empty value.
        TelephonyManager telephonyManager =
                (TelephonyManager)BaseApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = telephonyManager.getSimCountryIso();
        if (StringUtils2.isEmpty(countryCode)) {
            countryCode = telephonyManager.getNetworkCountryIso();
        }
        if (StringUtils2.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any progress indicator that is still showing and resets the click guard, since a
        // new view means no logout dialog is pending.
        AppNavigator.getInstance().hideProgress();
        isClickBusy = false;

        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        profilePicView = (CircularImageView)view.findViewById(R.id.profile_user_pic);
        displayNameView = (TextView)view.findViewById(R.id.profile_display_user_name);
        emailView = (TextView)view.findViewById(R.id.profile_user_email);
        nameView = (TextView)view.findViewById(R.id.profile_user_name);
        phoneView = (TextView)view.findViewById(R.id.profile_user_ph);
        logoutButton = view.findViewById(R.id.profile_btn_logout);
        logoutButton.setOnClickListener(this);

        view.findViewById(R.id.profile_edit_pic_button).setOnClickListener(this);

        view.findViewById(R.id.profile_change_pwd).setOnClickListener(this);

        view.findViewById(R.id.profile_misc_eua).setOnClickListener(this);

        view.findViewById(R.id.profile_misc_privacy_policy).setOnClickListener(this);

        TextView customerTextView = (TextView)view.findViewById(R.id.profile_customer_id);
        customerTextView.setText(UserManager.getLoginCustomerId("--"));

        TextView customerNameTextView = (TextView)view.findViewById(R.id.profile_customer_name);
        customerNameTextView.setText(UserManager.getLoginCustomerName("--"));

        // The contact-us row appears only when the stored fleet-subscription flag is true.
        // Otherwise it is removed from the layout and gets no click listener.
        if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false)) {
            view.findViewById(R.id.profile_misc_contact_us).setVisibility(View.VISIBLE);
            view.findViewById(R.id.profile_misc_contact_us).setOnClickListener(this);
        } else {
            view.findViewById(R.id.profile_misc_contact_us).setVisibility(View.GONE);
        }

        // Drivers lose the change-password row unless they signed in by email, SSO or Google.
        // Other roles always keep it.
        if (UserManager.getUserRole() == UserType.DRIVER) {
            if (UserManager.getLoginMethod(LoginMethod.UNKNOWN) != LoginMethod.EMAIL
                    && UserManager.getLoginMethod(LoginMethod.UNKNOWN) != LoginMethod.EVVIVAN_SSO
                    && UserManager.getLoginMethod(LoginMethod.UNKNOWN) != LoginMethod.GOOGLE) {
                view.findViewById(R.id.profile_change_pwd).setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume so the communication service stops calling back into
        // a paused fragment.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // On an empty or denied result, two cases follow. If the system still allows a rationale,
        // only an explanation dialog is shown. Otherwise the permission is treated as blocked, and
        // a dialog offers to open the app's settings page.
        if (requestCode == 1111) {
            // Check for camera permission and pick photo.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    AppNavigator.getInstance().showOneButtonDialog(R.string.app_name,
                            R.string.permission_camera_explain, R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }, true);
                } else {
                    DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            // The app-details screen is started as a new task because it is
                            // launched from the application context rather than from an activity.
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.fromParts("package",
                                            BaseApplication.getInstance().getServerUrl(),
                                            null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseApplication.getAppContext().startActivity(intent);
                        }
                    };

                    AppNavigator.getInstance().showTwoButtonDialog(R.string.permission_screen_denied_title,
                            R.string.permission_camera_blocked, R.string.ok, settingsListener,
                            R.string.cancel, null, true);
                }
            } else {
                // Camera granted: rerunning the checks moves on to the storage request or straight
                // to the picker.
                pickProfilePicture();
            }
        } else if (requestCode == 1112) {
            // Check for storage permission as well and pick photo.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Same handling as for the camera, using the storage-specific texts.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AppNavigator.getInstance().showOneButtonDialog(R.string.app_name,
                            R.string.permission_storage_explain, R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }, true);
                } else {
                    DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.fromParts("package",
                                            BaseApplication.getInstance().getServerUrl(),
                                            null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseApplication.getAppContext().startActivity(intent);
                        }
                    };

                    AppNavigator.getInstance().showTwoButtonDialog(R.string.permission_screen_denied_title,
                            R.string.permission_storage_blocked, R.string.ok, settingsListener,
                            R.string.cancel, null, true);
                }
            } else {
                // Storage granted: rerunning the checks now reaches the picker.
                pickProfilePicture();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress indicator is hidden after a 100 ms delay, posted on the picture view.
        profilePicView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppNavigator.getInstance().hideProgress();
            }
        }, 100);
        // The user record is reloaded on every resume, so changes made on other screens show up
        // here.
        initViews();
        // Applies the logout setting at once instead of waiting for the service's first callback.
        onClass(SyncCommTask.class);
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public void onDataLoaded(final ArrayList arrResult) {
        // A null or empty result leaves the previous record and views unchanged and only shows an
        // error.
        if (arrResult == null || arrResult.isEmpty()) {
            AppNavigator.getInstance().showErrorMessage("Error while loading data");
        } else {
            // Only the first matching record is used.
            userProfile = (UserRecord)arrResult.get(0);
            updateProfileViews();
        }
    }

    @Override
    public void onSyncStarted() {
        // Do nothing.
    }

    @Override
    public void onSyncError(final Exception ex) {
        AppNavigator.getInstance().showErrorMessage(R.string.profile_syn_error_msg);
    }

    /**
     * Called by the communication service through ClassCallback. The class argument is never read,
     * so any notification re-reads the logout.allowed setting (default true) and shows or hides
     * the logout button.
     */
    @Override
    public void onClass(final Class commTaskClass) {
        if (AppSettings.getInstance().getBoolean("logout.allowed", true)) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        AppNavigator.getInstance().hideKeyboard();
        if (v.getId() == R.id.profile_btn_logout) {
            // Blocks the edit-picture button while the confirmation is open. Only the No button
            // clears the flag, because Yes goes on to log out.
            isClickBusy = true;

            AppNavigator.getInstance().showConfirmDialog(R.string.profile_misc_logout, R.string.logout_msg,
                    R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                            UserManager.logoutDefault(true, false);
                        }
                    }, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            isClickBusy = false;
                            dialog.cancel();
                        }
                    });
        } else if (v.getId() == R.id.profile_misc_eua) {
            AppNavigator.getInstance().navigateTo(new EULAFragment());
        } else if (v.getId() == R.id.profile_misc_privacy_policy) {
            // If no app can handle the view intent, the failure is only logged.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.fleetvendor.example/privacy-policy"));
                startActivity(browserIntent);
            } catch (ActivityNotFoundException ex) {
                FileLogger.error("ProfileFragment", "Error in opening privacy policy.", ex);
            }
        } else if (v.getId() == R.id.profile_misc_contact_us) {
            AppNavigator.getInstance().navigateTo(new ContactUsFragment());
        } else if (v.getId() == R.id.profile_edit_pic_button) {
            // The tap is dropped while the logout confirmation holds the click guard.
            if (!isClickBusy) {
                pickProfilePicture();
            } else {
                FileLogger.error("ProfileFragment", "Already processing a click event. Ignore this one.");
            }
        } else if (v.getId() == R.id.profile_change_pwd) {
            AppNavigator.getInstance().navigateTo(new ChangePasswordFragment());
        }
    }

    private void updateProfileViews() {
        // Returns quietly when the fragment has left its activity or no record has loaded yet.
        if (getActivity() == null || isDetached() || userProfile == null) {
            return;
        }

        // Views are set through AppNavigator's UI-thread runner, so this works whichever thread
        // delivers the query result.
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // phone holds the formatted text to show; userPhone keeps the raw stored number as
                // a fallback.
                String phone = "--";
                String userPhone = "";
                displayNameView.setText(userProfile.getFullName());
                emailView.setText(AppUtils.isBlankString(userProfile.email) ? "--" : userProfile.email);
                nameView.setText(AppUtils.isBlankString(userProfile.userName) ? "--" : userProfile.userName);
                if (!AppUtils.isBlankString(userProfile.primaryContactNumber)) {
                    userPhone = userProfile.primaryContactNumber;

                    // A number with a dash is treated as prefix plus number: "+1-4155550123"
                    // gives "+1" followed by the masked "4155550123". Without a dash the whole
                    // value is masked. Further dashes stay in the number part, which is masked.
                    String[] phoneSplit = userProfile.primaryContactNumber.split("-", 2);

                    if (phoneSplit.length == 2) {
                        phone = phoneSplit[0] + " " + PhoneNumberFormatWatcher.applyMask("(###) ###-####",
                                phoneSplit[1]);
                    } else {
                        phone = PhoneNumberFormatWatcher.applyMask("(###) ###-####", phoneSplit[0]);
                    }
                }

                // Shows the masked text first, then the raw stored number, then "--".
                if (!AppUtils.isBlankString(phone)) {
                    phoneView.setText(phone);
                } else if (!AppUtils.isBlankString(userPhone)) {
                    phoneView.setText(userPhone);
                } else {
                    phoneView.setText("--");
                }

                // The picture comes from the URL held by UserManager, which during an upload is
                // the local file URL. The no-picture drawable is the fallback.
                ProfilePicUtils.displayImage(profilePicView, UserManager.getProfilePicUrl(null),
                        R.drawable.score_ic_nopic);
            }
        });
    }

    /**
     * A static nested task, so it holds no reference to the fragment and reaches the UI only
     * through AppNavigator and UserManager. AsyncTask runs onPreExecute, doInBackground and
     * onPostExecute in that order.
     */
    private static class ProfilePicUploadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Local path of the picked image. The file is deleted only after a completed upload.
         */
        private final String filePath;

        ProfilePicUploadTask(final String picturePath) {
            this.filePath = picturePath;
        }

        /**
         * Runs on the background thread. It returns as soon as the transfer is queued and its
         * listener set, so onPostExecute runs before the upload ends; the outcome arrives later
         * through the listener.
         */
        protected Void uploadPicture(final Void... params) {
            // Upload the picture to AWS.
            final Regions region = Regions.US_WEST_2;
            // Cognito identity-pool credentials for the US West 2 region back the S3 client.
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    BaseApplication.getAppContext(),
                    "us-west-2:YOUR_IDENTITY_POOL_ID",
                    region);
            AmazonS3Client s3 = new AmazonS3Client(credentialsProvider, Region.getRegion(region));

            // Remove the old picture before uploading new one.
            String imgUrl = UserManager.getProfilePicUrl(null);
            // Only URLs in the profile picture bucket are deleted. The object key is the text
            // after ".amazonaws.com/", whose 15 characters are skipped; a URL ending in that
            // marker plus "newton/42_1700" yields the key "newton/42_1700". A failed delete is
            // logged and the upload continues.
            if (!AppUtils.isBlankString(imgUrl) && imgUrl.startsWith("https://profilepicstore.s3.")) {
                String oldPicPath = imgUrl.substring(imgUrl.indexOf(".amazonaws.com/") + 15);
                try {
                    s3.deleteObject("profilepicstore", oldPicPath);
                } catch (Exception ex) {
                    FileLogger.error("PicUploadTask", "Error in deleting old profile pic.", ex);
                }
            }

            // Visual helper to display new profile pic when uploading
            UserManager.setProfilePicUrl("file://" + filePath);
            // Returning to the profile screen redraws it with the local file URL just stored, so
            // the new image shows while the upload runs.
            AppNavigator.getInstance().popTo(ProfileFragment.class);

            // The key is an environment prefix, the user id and the current time in milliseconds.
            // For user 42 at 1700000000000 outside production it is "newton/42_1700000000000". The
            // time suffix gives each upload its own key.
            String key = (AppUtils.isProdEnvironment() ? "hubble/" : "newton/")
                    + UserManager.getCurrentUser().userId + "_" + System.currentTimeMillis();
            // The public URL is built from the same key and is stored only once the upload
            // completes.
            final String fileUri = "https://profilepicstore.s3.amazonaws.com/" + key;

            TransferUtility transfer = TransferUtility.builder().context(BaseApplication.getAppContext()).s3Client(s3).build();

            // TransferUtility runs the upload in the background and reports through the observer.
            TransferObserver observer = transfer.upload("profilepicstore", key, new File(filePath));

            // Initialises the SDK's network-loss handler so the transfer can pause and resume as
            // connectivity changes.
            TransferNetworkLossHandler.getInstance(BaseApplication.getAppContext());

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(final int id, final TransferState state) {
                    // On success the local file is removed and the stored URL switched to the
                    // remote one. On failure the local file and the file URL stay in place.
                    if (state == TransferState.COMPLETED) {
                        // Upload complete, update the URL on server as well.
                        FileTransferUtils.deleteFileByPath(filePath);
                        UserManager.setProfilePicUrl(fileUri);
                        UserRecord user = UserManager.getCurrentUser();
                        // The cache entry takes the record's picture URL as read before the next
                        // line overwrites it, so the order of these two lines matters.
                        DatabaseManager.getInstance().insert(new ProfilePicCache(user.profilePicUrl));
                        user.profilePicUrl = fileUri;
                        UserManager.saveCurrentUser(user);
                        // Redraws the profile screen, now with the remote URL.
                        AppNavigator.getInstance().popTo(ProfileFragment.class);

                        // Inform server of the profile pic url update.
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("profilepicUrl", fileUri);

                        // The server learns the new URL through a queued request. In the handler,
                        // what 1 refreshes the picture and what 0 shows an error; any other value
                        // is ignored.
                        CommunicationService.getInstance().enqueue(new ProfileUpdateCommTask(param,
                                new CommunicationHandler() {
                                    @Override
                                    public void handleMessage(final Message msg) {
                                        switch (msg.what) {
                                            case 1:

                                                // When popTo reports false, the image at the new URL
                                                // is loaded directly instead.
                                                if (!AppNavigator.getInstance().popTo(ProfileFragment.class)) {
                                                    ProfilePicUtils.loadImage(UserManager.getProfilePicUrl(null));
                                                }

                                                break;
                                            case 0:
                                                // Show error message.
                                                String errorMsg = AppUtils.getErrorFromMessage(msg);

                                                // Falls back to a generic message when the response
                                                // carries no error text.
                                                if (!AppUtils.isBlankString(errorMsg)) {
                                                    AppNavigator.getInstance().showErrorMessage(errorMsg);
                                                } else {
                                                    AppNavigator.getInstance().showErrorMessage(
                                                            R.string.unexpected_error_msg);
                                                }
                                                break;
                                        }
                                    }
                                }));
                    } else if (state == TransferState.CANCELED || state == TransferState.FAILED) {
                        // Cancelled and failed transfers end the progress dialog with a generic
                        // error. Other states, such as in progress or paused, are ignored.
                        AppNavigator.getInstance().dismissProgressDialog();
                        AppNavigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
                    }
                }

                @Override
                public void onProgressChanged(final int id, final long bytesCurrent, final long bytesTotal) {
                    // Ignore progress.
                }

                @Override
                public void onError(final int id, final Exception ex) {
                    // Transfer errors get the same generic message as failed or cancelled states.
                    AppNavigator.getInstance().dismissProgressDialog();
                    AppNavigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
                }
            });

            return null;
        }

        /**
         * Called from onPostExecute. It dismisses the progress dialog once the background step has
         * queued the transfer, not when the upload finishes.
         */
        protected void onUploadComplete(Void result) {
            super.onPostExecute(result);
            AppNavigator.getInstance().dismissProgressDialog();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return uploadPicture(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onUploadComplete(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts. It is dismissed in onUploadComplete or when
            // the transfer fails.
            AppNavigator.getInstance().showProgress(R.string.profile_upload_pic_progress);
        }
    }
}
