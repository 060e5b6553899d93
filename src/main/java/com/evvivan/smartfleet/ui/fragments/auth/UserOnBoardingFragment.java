/*
 * Runs the first-setup checklist as an ordered list of TaskRow views, each wrapping an action such
 * as a permission request or a server fetch. createTaskRows builds the first rows from OS level,
 * fleet subscription and user role, and the profile sync row later appends feature rows through
 * loadTaskList. currentTaskIndex points at the running row: markPassed calls advanceTasks to start
 * the next one, while markFailed shows a retry bar and, for skippable rows, a skip button.
 * Permission rows settle through ActivityResult callbacks, delayed posts or the onResume re-check,
 * coordinated by awaitingPermissionResult. After the last row a done view animates in.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import org.joda.time.DateTime;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;
import app.firebase.FirebaseConfigRequest;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.SyncCompleteListener;
import com.evvivan.smartfleet.TileManager;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.addon.InstallHandler;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.DriverTrainingCommTask;
import com.evvivan.smartfleet.communication.commTasks.ScoreCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.communication.commTasks.auth.CustomCssLogoCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.FetchGroupCommTask;
import com.evvivan.smartfleet.communication.commTasks.rewards.RewardHistoryCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.GetJobContactsCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.GetJobWorkflowCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.GetJobsCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles taps on the retry, skip and done buttons itself. It is registered as a connectivity
 * listener only between onCreateView and onDestroyView, so a dropped connection in that window
 * fails whichever row is running.
 */
public class UserOnBoardingFragment extends FleetBaseFragment implements View.OnClickListener, ConnectivityReceiver.ConnectivityListener
{
    /**
     * Log tag for the FileLogger lines written by advanceTasks and by each row's pass and fail.
     */
    private static final String STR = "UserOnBoardingFragment";
    /**
     * onStoragePermissionResult passes the storage row only when both of these entries are
     * granted.
     */
    private final String[] storagePermissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Both entries are requested together, but onLocationPermissionResult passes the location row
     * only on the fine entry; coarse alone fails it.
     */
    private final String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Both Bluetooth entries must be granted in onBluetoothPermissionResult for the Bluetooth row
     * to pass.
     */
    private final String[] bluetoothPermissions = new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
    /**
     * The launchers are registered while the fragment instance is being constructed, because
     * ActivityResult registration has to happen before the fragment is created. Each launcher
     * hands its permission-to-result map to a handler method.
     */
    ActivityResultLauncher locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result ->
    {
        onLocationPermissionResult(result);
    });
    ActivityResultLauncher storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result ->
    {
        onStoragePermissionResult(result);
    });
    /**
     * Package-private so the disclaimer's negative listener can fail it. It stays null unless
     * createTaskRows added a background-location row, which is why onResume null-checks it.
     */
    TaskRow backgroundLocationTask;
    /**
     * Package-private for SyncTaskHandler and set only by addProfileTasks. runSyncTask and
     * loadTaskList dereference it, and both are reached only from the profile row's own action.
     */
    TaskRow profileTask;
    /**
     * Single-permission launcher for background location. It records that the system prompt was
     * shown, so requestPermissions switches to the rationale or settings dialogs next time.
     */
    ActivityResultLauncher backgroundLocationLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>()
    {
        @Override
        public void onActivityResult(Boolean result)
        {
            AppPreferences.getInstance().setBoolean("APP_ONBOARDING_BG_LOC_PERMISSION_REQUESTED", true);

            // A grant is not handled here. The row is left to the onResume re-check, which finds
            // the permission held and passes it, since this callback never raises
            // awaitingPermissionResult.
            if (!result)
            {
                backgroundLocationTask.markFailed();
            }
        }
    });
    ActivityResultLauncher bluetoothPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result ->
    {
        onBluetoothPermissionResult(result);
    });
    /**
     * Mirrors the background launcher. It records the request in preferences and fails the
     * notification row on denial, leaving a grant to the onResume re-check.
     */
    ActivityResultLauncher notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>()
    {
        @Override
        public void onActivityResult(Boolean result)
        {
            AppPreferences.getInstance().setBoolean("APP_ONBOARDING_NOTIFICATION_PERMISSION_REQUESTED", true);

            if (!result)
            {
                notificationTask.markFailed();
            }
        }
    });
    /**
     * Index into taskRows of the running row. Retry steps it back one before advanceTasks steps it
     * forward again, so it is briefly -1 when the first row is retried.
     */
    private int currentTaskIndex = 0;
    /**
     * Rows in run order. Rows are appended while the flow runs, through loadTaskList and
     * addVehicleTask. The list is cleared when the flow ends, which turns later advanceTasks and
     * updateRowVisibility calls into no-ops.
     */
    private ArrayList<TaskRow> taskRows;
    private TaskRow storageTask;
    private TaskRow locationTask;
    private TaskRow bluetoothTask;
    private TaskRow notificationTask;
    private TaskRow dozeTask;
    private LinearLayout dataHolder;
    private TaskRow addOnTask;
    private View buttonsLayout;
    private View skipButton;
    private View finalView;
    private VolleyCallback completionListener;
    private String backgroundPermissionLabel;
    /**
     * Raised in onCreate and whenever a permission row passes by callback, and cleared at the end
     * of every onResume. While raised, the next onResume skips its permission re-check once, so it
     * does not judge the row advanceTasks has just started.
     */
    private boolean awaitingPermissionResult = false;

    public UserOnBoardingFragment()
    {
    }

    @Override
    public void initViews()
    {

    }

    @Override
    public void loadData()
    {

    }

    /**
     * Appends the vehicle row for ADMIN or WEB_ADMIN users with VEHICLES_VIEW on. Callers invoke
     * it before marking the group row passed, so the new row is already in the list when
     * advanceTasks checks for the end.
     */
    final void addVehicleTask()
    {
        if (((UserManager.getUserRole() == UserType.ADMIN) || (UserManager.getUserRole() == UserType.WEB_ADMIN)) && AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false))
        {
            // Skippable row whose action syncs trackees through runTrackeeTask.
            TaskRow vehicleTask = new TaskRow(R.string.initial_setup_vehicle, true);

            vehicleTask.setAction(() -> runTrackeeTask(vehicleTask));

            taskRows.add(vehicleTask);
        }
    }

    @Override
    public String getTrackingName()
    {
        return "UserOnboardingFragment";
    }

    public void setCompletionListener(VolleyCallback listener)
    {
        completionListener = listener;
    }


    @Override
    public String getScreenName()
    {
        return "OnBoarding";
    }

    @Override
    public void onConnectivityChanged(boolean connected)
    {
        // Acts only on a disconnect, and only while currentTaskIndex points inside a non-empty
        // list. Failing the row shows the retry bar rather than moving on.
        if (taskRows != null && !taskRows.isEmpty() && currentTaskIndex > -1 && currentTaskIndex < taskRows.size() && !connected)
        {
            // network gone, fail the current task
            taskRows.get(currentTaskIndex).markFailed();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.user_onboarding_btn_retry)
        {
            buttonsLayout.setVisibility(View.GONE);
            // Stepping back one lets advanceTasks step forward again, so the failed row restarts.
            // With currentTaskIndex 3 and five rows, the index becomes 2, and advanceTasks moves
            // it to 3 and starts that row again.
            currentTaskIndex--;
            advanceTasks();
        }
        else if (v.getId() == R.id.user_onboarding_btn_skip)
        {
            // The skip button is visible only for skippable rows. If a later row exists it starts
            // directly; otherwise the flow ends here the same way advanceTasks ends it.
            if (currentTaskIndex < taskRows.size() - 1)
            {
                buttonsLayout.setVisibility(View.GONE);
                currentTaskIndex++;
                taskRows.get(currentTaskIndex).start();
            }
            else
            {
                if (!taskRows.isEmpty())
                {
                    taskRows.clear();
                }
                finalView.setVisibility(View.VISIBLE);
                showDoneAnimation();
                UserManager.startSession(false);
            }
        }
        else if (v.getId() == R.id.user_onboarding_btn_done)
        {
            // Records the setup time before any navigation. A registered completion listener then
            // takes over, and none of the navigation below runs.
            UserManager.setFirstSetupTime(System.currentTimeMillis());
            AppNavigator.getInstance().finishOnboarding();

            if (completionListener != null)
            {
                completionListener.onResponse(null);

                return;
            }

            // Goes to the pairing screen when isAppetize is false, vehicle pairing is enabled, and
            // the user is a DRIVER with a current user object. In addition, at least one must
            // hold: the pairing type is not 7, pairing is not required, or no profile picture URL
            // is set.
            if (!AppUtils.isAppetize() && (AppUtils.isVehiclePairingEnabled() && (UserManager.getUserRole() == UserType.DRIVER) && (UserManager.getCurrentUser() != null) && ((AppUtils.getPairingType() != 7) || !UserManager.getCurrentUser().pairingRequired || AppUtils.isBlankString(UserManager.getCurrentUser()
                    .getProfilePicUrl()))))
            {
                AppUtils.launchPairingScreen(true);
                return;
            }

            // Read before startMainScreen, so it reflects whether an activity was on top
            // beforehand. The landing tile is loaded only when none was.
            boolean topAvailable = AppNavigator.getInstance().getTopActivity() != null;

            AppNavigator.getInstance().startMainScreen();

            if (!topAvailable)
            {
                TileManager.loadLandingTile();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Makes the onResume that follows first creation skip the permission re-check; onResume
        // clears the flag at its end.
        awaitingPermissionResult = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_user_onboarding, container, false);

        finalView = v.findViewById(R.id.user_onboarding_final);

        buttonsLayout = v.findViewById(R.id.user_onboarding_btns);
        buttonsLayout.findViewById(R.id.user_onboarding_btn_retry).setOnClickListener(this);
        buttonsLayout.findViewById(R.id.user_onboarding_btn_skip).setOnClickListener(this);
        skipButton = buttonsLayout.findViewById(R.id.user_onboarding_btn_skip);
        v.findViewById(R.id.user_onboarding_btn_done).setOnClickListener(this);

        // Must be assigned before createTaskRows, because every TaskRow constructor inflates its
        // view into this layout.
        dataHolder = v.findViewById(R.id.user_onboarding_data_holder);

        buttonsLayout.setVisibility(View.GONE);

        currentTaskIndex = 0;
        createTaskRows();

        // createTaskRows always adds the picture row, so index 0 exists here.
        taskRows.get(currentTaskIndex).start();

        // Paired with removeListener in onDestroyView, so connectivity changes do not reach a
        // fragment whose views are gone.
        ConnectivityReceiver.getInstance().addListener(this);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        ConnectivityReceiver.getInstance().removeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes navigation 100 ms after resume, skipped if the fragment has lost its activity
        // by then.
        finalView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null)
                {
                    return;
                }

                AppNavigator.getInstance().updateNavigation();
            }
        }, 100);

        // Re-checks the running permission row on return from elsewhere, for example the app
        // settings page opened by a blocked-permission alert. It passes or fails the row from the
        // permission's current state.
        if (!awaitingPermissionResult)
        {
            // indexOf gives -1 for rows that were never created, which does not match a valid
            // currentTaskIndex, so absent rows are never checked.
            int storageIndex = taskRows.indexOf(storageTask);
            int locationIndex = taskRows.indexOf(locationTask);
            int backgroundLocationIndex = taskRows.indexOf(backgroundLocationTask);
            int dozeIndex = taskRows.indexOf(dozeTask);
            int bluetoothIndex = taskRows.indexOf(bluetoothTask);
            int addOnIndex = taskRows.indexOf(addOnTask);
            int notificationIndex = taskRows.indexOf(notificationTask);

            if (currentTaskIndex == storageIndex)
            {
                if (PermissionUtils.hasPermissions(storagePermissions))
                {
                    awaitingPermissionResult = true;
                    storageTask.markPassed();
                }
                else
                {
                    storageTask.markFailed();
                }
            }
            else if (currentTaskIndex == locationIndex)
            {
                if (PermissionUtils.hasPermissions(locationPermissions))
                {
                    awaitingPermissionResult = true;
                    locationTask.markPassed();
                }
                else
                {
                    locationTask.markFailed();
                }
            }
            else if (backgroundLocationTask != null && currentTaskIndex == backgroundLocationIndex)
            {
                if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                {
                    awaitingPermissionResult = true;
                    backgroundLocationTask.markPassed();
                }
                else
                {
                    backgroundLocationTask.markFailed();
                }
            }
            else if (dozeTask != null && currentTaskIndex == dozeIndex)
            {
                // The doze row passes on resume when isDeviceIdle reports true and fails
                // otherwise. It does not raise awaitingPermissionResult.
                if (PermissionUtils.isDeviceIdle())
                {
                    dozeTask.markPassed();
                }
                else
                {
                    dozeTask.markFailed();
                }
            }
            else if (bluetoothTask != null && currentTaskIndex == bluetoothIndex)
            {
                if (PermissionUtils.hasPermissions(bluetoothPermissions))
                {
                    awaitingPermissionResult = true;
                    bluetoothTask.markPassed();
                }
                else
                {
                    bluetoothTask.markFailed();
                }
            }
            else if (addOnTask != null && currentTaskIndex == addOnIndex)
            {
                // With onStart false, an add-on package that is still missing fails the row
                // instead of starting an install.
                handleAddOnTask(false);
            }
            else if (notificationTask != null && currentTaskIndex == notificationIndex)
            {
                if (PermissionUtils.hasPermissions(Manifest.permission.POST_NOTIFICATIONS))
                {
                    awaitingPermissionResult = true;
                    notificationTask.markPassed();
                }
                else
                {
                    notificationTask.markFailed();
                }
            }
        }

        // Cleared after every resume, so a skip requested by onCreate or by a passing permission
        // callback lasts for one onResume only.
        awaitingPermissionResult = false;
    }

    @Override
    public boolean isFullScreen()
    {
        return true;
    }

    @Override
    protected String getScreenTitle()
    {
        return getString(R.string.initial_setup_title);
    }

    /**
     * The image scales from nothing to full size about its centre over 1000 ms. Meanwhile the
     * message fades to full opacity over 800 ms and is made visible when the fade ends.
     */
    public void showDoneAnimation()
    {
        final View doneImg = finalView.findViewById(R.id.user_onboarding_done_img);
        final View doneMessage = finalView.findViewById(R.id.user_onboarding_done_msg);

        Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setDuration(1000);
        doneImg.startAnimation(anim);

        doneMessage.animate().alpha(1.0f).setDuration(800).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                doneMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onReturnedToForeground()
    {
        AppNavigator.getInstance().handleForeground();
    }

    /**
     * Settles the add-on row from whether either add-on package is installed. onStart true comes
     * from the row's own action: a missing package may trigger an install and leaves the row
     * processing. onStart false comes from onResume: a missing package fails the row. Nothing
     * happens unless one of the three derived settings is on, which loadTaskList also requires
     * before creating the row.
     */
    private void handleAddOnTask(boolean onStart)
    {
        if (addOnTask == null)
        {
            return;
        }

        if (AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false) || AppSettings.getInstance().getBoolean("AFM_DRIVE_SAFE_DERIVED", false) || AppSettings
                .getInstance()
                .getBoolean("PHONE_MONITOR_LOCKING_DERIVED", false))
        {
            if (AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon") || AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon.mdm"))
            {
                // Once a package is present, the downloaded installer file is removed and the row
                // passes. The add-on is then connected and asked to sync its status.
                FileTransferUtils.deleteFile(InstallHandler.getInstance().getDownloadedFile());
                addOnTask.markPassed();
                AddOnCommunicator.connect();
                AddOnCommunicator.syncStatus();
            }
            else
            {
                if (onStart)
                {
                    int installStatus = InstallHandler.getInstance().getInstallStatus();

                    // An install starts only for install status 8 or 16. For any other status the
                    // row stays processing until onResume or a retry settles it.
                    if ((installStatus == 8) || (installStatus == 16))
                    {
                        AddOnCommunicator.startInstall(false);
                    }
                }
                else
                {
                    addOnTask.markFailed();
                }
            }
        }
    }

    /**
     * Fails at once without network; otherwise TrackeeTaskHandler settles the row when the trackee
     * sync reports back.
     */
    private void runTrackeeTask(final TaskRow vtRow)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            vtRow.markFailed();

            return;
        }

        TrackeeManager.getInstance().syncTrackees(new TrackeeTaskHandler(this, vtRow));
    }

    /**
     * Builds the initial rows, where list position is run order because advanceTasks walks
     * indexes. Example: a fleet-subscribed driver on API 33 gets nine rows: location, Bluetooth,
     * background location, notification, doze, personalization, picture, setup and profile. A
     * non-subscribed user on API 33 gets only notification and picture.
     */
    private void createTaskRows()
    {
        taskRows = new ArrayList<>();

        // The storage row exists only below Android Q and is not skippable, so a failure can only
        // be retried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            storageTask = new TaskRow(R.string.initial_setup_permissions_storage, false);
            storageTask.setAction(() -> requestStoragePermission());
            taskRows.add(storageTask);
        }

        // The location row is added for fleet-subscribed users and is skippable.
        if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false))
        {
            locationTask = new TaskRow(R.string.initial_setup_permissions_location, true);

            locationTask.setAction(new Runnable()
            {
                @Override
                public void run()
                {
                    // The disclaimer appears until either of its buttons is pressed once, because
                    // both buttons clear the preference. Later runs go straight to the location
                    // request.
                    if (AppPreferences.getInstance().getBoolean("SHOW_LOCATION_PERMISSION_PROMPT", true))
                    {
                        View dialogualog = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.location_disclaimer_prompt, null);
                        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();

                                AppPreferences.getInstance().setBoolean("SHOW_LOCATION_PERMISSION_PROMPT", false);
                                requestPermissions(10002);
                            }
                        });
                        builder.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();

                                AppPreferences.getInstance().setBoolean("SHOW_LOCATION_PERMISSION_PROMPT", false);
                                locationTask.markFailed();
                            }
                        });
                        builder.setView(dialogualog);
                        builder.show();
                    }
                    else
                    {
                        requestPermissions(10002);
                    }
                }
            });

            taskRows.add(locationTask);
        }

        // The Bluetooth row is added for fleet-subscribed drivers on versions above R. It is not
        // skippable.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.R) && AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && (UserManager.getUserRole() == UserType.DRIVER))
        {
            bluetoothTask = new TaskRow(R.string.initial_setup_permissions_bt, false);
            bluetoothTask.setAction(() -> requestBluetoothPermission());
            taskRows.add(bluetoothTask);
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
                AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) &&
                UserManager.getUserRole() == UserType.DRIVER)
        {
            PackageManager pm = BaseApplication.getAppContext().getPackageManager();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            {
                // The platform label for the background option is read only above Q. It is
                // substituted into the background-location dialog messages in requestPermissions.
                backgroundPermissionLabel = pm.getBackgroundPermissionOptionLabel().toString();
            }

            if (AppUtils.isBlankString(backgroundPermissionLabel)) // fall back to the bundled label
            {
                backgroundPermissionLabel = BaseApplication.getAppContext().getString(R.string.permission_background_loc_label);
            }

            backgroundLocationTask = new TaskRow(R.string.initial_setup_permissions_background, true);
            backgroundLocationTask.setAction(() -> showBackgroundLocationPrompt());
            taskRows.add(backgroundLocationTask);
        }

        // The notification row is added from Tiramisu on and is skippable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            notificationTask = new TaskRow("Enable Notification", true);
            notificationTask.setAction(() -> requestNotificationPermission());
            taskRows.add(notificationTask);
        }

        // The doze row is added for fleet-subscribed drivers. It is not skippable, so either
        // checkDozeStatus passes it or the user retries.
        if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false) && UserManager.getUserRole() == UserType.DRIVER)
        {
            dozeTask = new TaskRow(R.string.initial_setup_doze, false);
            dozeTask.setAction(() -> checkDozeStatus());
            taskRows.add(dozeTask);
        }

        // The personalization row is added for fleet-subscribed users and fails immediately when
        // there is no network.
        if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false))
        {
            TaskRow customCssLogoTask = new TaskRow(R.string.initial_setup_personalization, true);

            customCssLogoTask.setAction(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!NetworkUtils.isNetworkAvailable())
                    {
                        AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
                        customCssLogoTask.markFailed();

                        return;
                    }

                    // The reply arrives through an inline handler: code 1 passes the row and code
                    // 0 fails it. Any other code leaves the row processing.
                    CommunicationService.getInstance().enqueue(new CustomCssLogoCommTask(new CommunicationHandler()
                    {
                        @Override
                        public void handleMessage(Message msg)
                        {
                            switch (msg.what)
                            {
                                case 1 ->
                                        customCssLogoTask.markPassed();

                                case 0 ->
                                        customCssLogoTask.markFailed();
                            }
                        }
                    }));
                }
            });

            taskRows.add(customCssLogoTask);
        }

        // The picture row is added for every user, so the list is never empty after
        // createTaskRows.
        TaskRow pictureTask = new TaskRow(R.string.initial_setup_pic, true);
        pictureTask.setAction(() -> runPictureTask(pictureTask));
        taskRows.add(pictureTask);

        // Setup and profile come last, so the profile row's success can append further rows behind
        // it.
        if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false))
        {
            addProfileTasks();
        }
    }

    private void addProfileTasks()
    {
        TaskRow setupTask = new TaskRow(R.string.initial_setup_setup, true);
        setupTask.setAction(() -> runSetupTask(setupTask));
        taskRows.add(setupTask);

        // The profile row is not skippable, because the feature rows appended by loadTaskList come
        // only from its sync succeeding.
        profileTask = new TaskRow(R.string.initial_setup_profile, false);
        profileTask.setAction(() -> runSyncTask());
        taskRows.add(profileTask);
    }

    /**
     * A blank profile picture URL passes the row at once; otherwise PictureTaskCallback settles it
     * when the image load finishes.
     */
    private void runPictureTask(final TaskRow picTask)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            picTask.markFailed();

            return;
        }

        String url = UserManager.getProfilePicUrl(null);

        if (!AppUtils.isBlankString(url))
        {
            ProfilePicUtils.loadImageWithCallback(url, new PictureTaskCallback(this, picTask));
        }
        else
        {
            picTask.markPassed();
        }
    }

    /**
     * Fails without network; otherwise it enqueues the FirebaseConfigRequest, and SetupTaskHandler
     * passes or fails the setup row from its reply.
     */
    private void runSetupTask(final TaskRow setupTask)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            setupTask.markFailed();

            return;
        }

        CommunicationService.getInstance().enqueue(new FirebaseConfigRequest(new SetupTaskHandler(this, setupTask)));
    }

    /**
     * Uses the profileTask field rather than a parameter, because SyncTaskHandler and loadTaskList
     * have to reach the same row.
     */
    private void runSyncTask()
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            profileTask.markFailed();

            return;
        }

        CommunicationService.getInstance().enqueue(new SyncCommTask(new SyncTaskHandler(this)));
    }

    // called once the profile sync has succeeded
    final void loadTaskList()
    {
        // Sync completion is reported before the activity check, so it is announced even when the
        // fragment has lost its activity. In that case the method returns before the profile row
        // is marked passed, and the flow stays on that row.
        SyncCompleteListener.getInstance().onClass(SyncCommTask.class);

        if (getActivity() == null)
        {
            return;
        }

        // Read once here and handed to the reward row's action.
        final String userName = UserManager.getUserName(null);

        // Each row appended here goes after the profile row. Example: a driver with SCORE, JOB and
        // JOB_CONTACT_VIEW on gets score, workflow, job contacts and jobs, in that order.
        if (AppSettings.getInstance().getBoolean("SCORE", false))
        {
            final TaskRow scoreTask = new TaskRow(R.string.initial_setup_score, true);
            scoreTask.setAction(() -> runScoreTask(scoreTask));
            taskRows.add(scoreTask);
        }

        if (UserManager.getUserRole() == UserType.DRIVER)
        {
            if (AppSettings.getInstance().getBoolean("JOB", false))
            {
                // Inside the job block, the workflow row runs first, contacts next when enabled,
                // and the job list last.
                final TaskRow jobWorkflowTask = new TaskRow(R.string.initial_setup_workflow, true);
                jobWorkflowTask.setAction(() -> runWorkflowTask(jobWorkflowTask));
                taskRows.add(jobWorkflowTask);

                if (AppSettings.getInstance().getBoolean("JOB_CONTACT_VIEW", false))
                {
                    final TaskRow jobContactTask = new TaskRow(R.string.initial_setup_job_contact, true);
                    jobContactTask.setAction(() -> runJobContactsTask(jobContactTask));
                    taskRows.add(jobContactTask);
                }

                final TaskRow jobTask = new TaskRow(R.string.initial_setup_jobs, true);
                jobTask.setAction(() -> runJobsTask(jobTask));
                taskRows.add(jobTask);
            }
        }

        if ((UserManager.getUserRole() == UserType.DRIVER) && AppSettings.getInstance().getBoolean("REWARDS_REWARDS", false))
        {
            final TaskRow rewardTask = new TaskRow(R.string.initial_setup_reward, true);

            rewardTask.setAction(() ->
            {
                runRewardTask(rewardTask, userName);
            });

            taskRows.add(rewardTask);
        }

        // The tag row needs both TAGS_TAGS and TAGS_TRIP.
        if (AppSettings.getInstance().getBoolean("TAGS_TAGS", false) && AppSettings.getInstance().getBoolean("TAGS_TRIP", false))
        {
            TaskRow tagTask = new TaskRow(R.string.initial_setup_tag, true);
            tagTask.setAction(() -> runTagTask(tagTask));

            taskRows.add(tagTask);
        }

        if ((UserManager.getUserRole() == UserType.DRIVER) && AppSettings.getInstance().getBoolean("DRIVER_COACHING", false))
        {
            TaskRow coachingTask = new TaskRow(R.string.initial_setup_coach, true);
            coachingTask.setAction(() -> runCoachTask(coachingTask));

            taskRows.add(coachingTask);
        }

        // The add-on row is non-skippable and is created only under the same three settings that
        // handleAddOnTask checks. Its action therefore always reaches the package check.
        if ((UserManager.getUserRole() == UserType.DRIVER) && (AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false) || AppSettings.getInstance()
                .getBoolean("AFM_DRIVE_SAFE_DERIVED", false) || AppSettings.getInstance().getBoolean("PHONE_MONITOR_LOCKING_DERIVED", false)))
        {
            // the add-on app task
            addOnTask = new TaskRow(R.string.initial_setup_cb, false);

            addOnTask.setAction(new Runnable()
            {
                @Override
                public void run()
                {
                    handleAddOnTask(true);
                }
            });

            taskRows.add(addOnTask);
        }

        // The group row is added for ADMIN or WEB_ADMIN users with GROUPS_VIEW on. Its success may
        // append the vehicle row after it.
        if (((UserManager.getUserRole() == UserType.ADMIN) || (UserManager.getUserRole() == UserType.WEB_ADMIN)) && AppSettings.getInstance().getBoolean("GROUPS_VIEW", false))
        {
            TaskRow grpTask = new TaskRow(R.string.initial_setup_group, true);

            grpTask.setAction(() -> runGroupTask(grpTask));

            taskRows.add(grpTask);
        }

        // Must come after every append, so advanceTasks sees the longer list and moves into the
        // new rows instead of ending the flow. Example: profile at index 8 with four rows appended
        // gives size 13; index 8 is below 12, so row 9 starts.
        profileTask.markPassed();
    }

    /**
     * Records the request, so requestPermissions takes its re-check path next time. It then passes
     * the storage row only when both storage entries are granted; a missing map entry counts as
     * denied.
     */
    private void onStoragePermissionResult(Map<String, Boolean> result)
    {
        AppPreferences.getInstance().setBoolean("APP_ONBOARDING_STORAGE_PERMISSION_REQUESTED", true);

        Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);

        if ((fineLocationGranted != null) && fineLocationGranted && (coarseLocationGranted != null) && coarseLocationGranted)
        {
            // Raised before markPassed, so the onResume after the system dialog does not re-check
            // the row that advanceTasks starts next.
            awaitingPermissionResult = true;
            storageTask.markPassed();
        }
        else
        {
            storageTask.markFailed();
        }
    }

    /**
     * Fine location is required: coarse-only and full denial both fail the row and leave the retry
     * bar. On a retry, requestPermissions handles the coarse-only case with the precise-location
     * path.
     */
    private void onLocationPermissionResult(Map<String, Boolean> result)
    {
        AppPreferences.getInstance().setBoolean("APP_ONBOARDING_PERMISSION_REQUESTED", true);

        Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
        Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);

        if ((fineLocationGranted != null) && fineLocationGranted)
        {
            awaitingPermissionResult = true;
            locationTask.markPassed();
        }
        else if ((coarseLocationGranted != null) && coarseLocationGranted)
        {
            // only approximate location granted
            locationTask.markFailed();
        }
        else
        {
            locationTask.markFailed();
        }
    }

    /**
     * The Bluetooth row passes only when both scan and connect are granted; a missing map entry
     * counts as denied.
     */
    private void onBluetoothPermissionResult(Map<String, Boolean> result)
    {
        AppPreferences.getInstance().setBoolean("APP_ONBOARDING_BT_PERMISSION_REQUESTED", true);

        Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.BLUETOOTH_SCAN, false);
        Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.BLUETOOTH_CONNECT, false);

        if ((fineLocationGranted != null) && fineLocationGranted && (coarseLocationGranted != null) && coarseLocationGranted)
        {
            awaitingPermissionResult = true;
            bluetoothTask.markPassed();
        }
        else
        {
            bluetoothTask.markFailed();
        }
    }

    /**
     * Fails without network; otherwise the tag fetch goes through TagManager, and TagTaskHandler
     * settles the row.
     */
    private void runTagTask(TaskRow tagTask)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            tagTask.markFailed();

            return;
        }

        TagManager.getInstance().fetchTags(new TagTaskHandler(this, tagTask));
    }

    /**
     * Fails without network; otherwise it enqueues DriverTrainingCommTask, and TrainingTaskHandler
     * settles the coaching row.
     */
    private void runCoachTask(final TaskRow coachTask)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            coachTask.markFailed();

            return;
        }

        CommunicationService.getInstance().enqueue(new DriverTrainingCommTask(new TrainingTaskHandler(this, coachTask)));
    }

    /**
     * Requests reward history for the user name read in loadTaskList, starting 365 days before
     * now, with null as the third argument. RewardTaskHandler settles the row.
     */
    private void runRewardTask(final TaskRow rewardTask, final String userName)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            rewardTask.markFailed();

            return;
        }

        CommunicationService.getInstance().enqueue(new RewardHistoryCommTask(userName, DateTime.now().minusDays(365), null, new RewardTaskHandler(this, rewardTask)));
    }

    /**
     * Fails without network; otherwise it enqueues the job-list fetch, and JobsTaskHandler settles
     * the row.
     */
    private void runJobsTask(final TaskRow jobTask)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            jobTask.markFailed();

            return;
        }

        CommunicationService.getInstance().enqueue(new GetJobsCommTask(new JobsTaskHandler(this, jobTask)));
    }

    /**
     * Fails without network; otherwise it enqueues the job-contacts fetch, and
     * JobContactsTaskHandler settles the row.
     */
    private void runJobContactsTask(final TaskRow jobContactTask)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            jobContactTask.markFailed();

            return;
        }

        CommunicationService.getInstance().enqueue(new GetJobContactsCommTask(new JobContactsTaskHandler(this, jobContactTask)));
    }

    /**
     * Fails without network; otherwise it enqueues the workflow fetch, and WorkflowTaskHandler
     * settles the row.
     */
    private void runWorkflowTask(final TaskRow workflowTask)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            workflowTask.markFailed();

            return;
        }

        CommunicationService.getInstance().enqueue(new GetJobWorkflowCommTask(new WorkflowTaskHandler(this, workflowTask)));
    }

    /**
     * Fails without network; otherwise it enqueues ScoreCommTask, and ScoreTaskHandler settles the
     * row.
     */
    private void runScoreTask(final TaskRow scoreTask)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            scoreTask.markFailed();

            return;
        }

        CommunicationService.getInstance().enqueue(new ScoreCommTask(new ScoreTaskHandler(this, scoreTask)));
    }

    /**
     * Runs one permission flow chosen by request code: 10001 storage, 10002 location, 10003
     * background location, 10004 Bluetooth and 10005 notifications. When a permission is already
     * granted, the flow passes its row after a 1000 ms delay. The first time, it launches the
     * system prompt, tracked by a preference that the result callback sets. Afterwards
     * shouldShowRequestPermissionRationale decides between asking again, explaining, or sending
     * the user to the app settings page, whose outcome onResume picks up.
     */
    final void requestPermissions(int requestCode)
    {
        if (requestCode == 10001)
        {
            // Check if permissions are already granted, if so, mark task as passed and advance to next task.
            if (PermissionUtils.hasPermissions(storagePermissions))
            {
                // Post a delayed task to move to next step
                finalView.postDelayed(() -> markStorageDone(), 1000);
            }
            else
            {
                // Check if first time launching permission popup or not. First time we check the app preferences which we update on launch response
                if (!AppPreferences.getInstance().getBoolean("APP_ONBOARDING_STORAGE_PERMISSION_REQUESTED", false))
                {
                    // Launch permission popup
                    storagePermissionLauncher.launch(storagePermissions);
                }
                else
                {
                    // The return stops the loop at the first missing permission with no rationale,
                    // so the settings alert replaces any relaunch. The prompt is relaunched only
                    // when every missing permission can still be asked.
                    List<String> permsList = new ArrayList<>();

                    for (String perm : storagePermissions)
                    {
                        if (ContextCompat.checkSelfPermission(BaseApplication.getAppContext(), perm) != PackageManager.PERMISSION_GRANTED)
                        {
                            permsList.add(perm);

                            // check for permanent denial of permission
                            if (!shouldShowRequestPermissionRationale(perm))
                            {
                                // open the app settings page
                                DialogInterface.OnClickListener listener = (dialog, which) -> openStorageSettings(dialog, which);
                                // show the alert to user.
                                AppNavigator.getInstance().showAlert(R.string.permission_screen_denied_title, R.string.permission_storage_blocked, R.string.ok, listener, false);

                                return;
                            }
                        }
                    }

                    // Launch permission popup for permission is not permanently denied from user
                    if (!permsList.isEmpty())
                    {
                        storagePermissionLauncher.launch(storagePermissions);
                    }
                }
            }
        }
        else if (requestCode == 10002)
        {
            // Check if permissions are already granted, if so, mark task as passed and advance to next task.
            if (PermissionUtils.hasPermissions(locationPermissions))
            {
                // post a delayed task to move to next step
                finalView.postDelayed(() -> markLocationDone(), 1000);
            }
            else
            {
                // check if first time launching permission popup or not. First time we check the app preferences which we update on launch response
                if (!AppPreferences.getInstance().getBoolean("APP_ONBOARDING_PERMISSION_REQUESTED", false))
                {
                    // launch permission popup
                    locationPermissionLauncher.launch(locationPermissions);
                }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                {
                    // Below Android S, the same per-permission denial check as the storage flow.
                    List<String> permsList = new ArrayList<>();

                    for (String perm : locationPermissions)
                    {
                        if (!PermissionUtils.hasPermissions(perm))
                        {
                            permsList.add(perm);

                            // check for permanent denial of permission
                            if (!shouldShowRequestPermissionRationale(perm))
                            {
                                // open the app settings page
                                DialogInterface.OnClickListener listener = (dialog, which) -> openLocationSettings(dialog, which);
                                // show the alert to user.
                                AppNavigator.getInstance().showAlert(R.string.permission_screen_denied_title, R.string.permission_gps_blocked, R.string.ok, listener, false);

                                return;
                            }
                        }
                    }

                    // Launch permission popup for permission is not permanently denied from user
                    if (!permsList.isEmpty())
                    {
                        locationPermissionLauncher.launch(locationPermissions);
                    }
                }
                else
                {
                    // OS version 31 and above
                    // check if only approximate location is allowed, if yes then show explanation message to require precise location

                    if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // From Android S on, with only coarse granted, the system prompt is
                        // relaunched once for precise location, remembered by its own preference.
                        // After that, the explanation or settings alert takes over.
                        if (!AppPreferences.getInstance().getBoolean("APP_ONBOARDING_LOC_FINE_PERMISSION_REQUESTED", false))
                        {
                            // launch permission popup
                            locationPermissionLauncher.launch(locationPermissions);

                            AppPreferences.getInstance().setBoolean("APP_ONBOARDING_LOC_FINE_PERMISSION_REQUESTED", true);
                        }
                        else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                        {
                            // only approximate location is allowed, ask again for precise location
                            DialogInterface.OnClickListener listener = (dialog, which) -> retryPreciseLocation(dialog, which);

                            // OK relaunches the location prompt through retryPreciseLocation;
                            // Cancel fails the row.
                            AppNavigator.getInstance()
                                        .showConfirmAlert(R.string.permission_screen_denied_title, R.string.permission_gps_precise_explain, R.string.ok, listener, R.string.cancel, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();

                                                // mark task as failed
                                                locationTask.markFailed();
                                            }
                                        }, false);
                        }
                        else
                        {
                            // open the app settings page
                            DialogInterface.OnClickListener listener = (dialog, which) -> openPreciseLocationSettings(dialog, which);
                            // show the alert to user.
                            AppNavigator.getInstance().showAlert(R.string.permission_screen_denied_title, R.string.permission_gps_precise_blocked, R.string.ok, listener, false);
                        }
                    }
                    else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        // open the app settings page
                        DialogInterface.OnClickListener listener = (dialog, which) -> openBlockedLocationSettings(dialog, which);
                        // show the alert to user.
                        AppNavigator.getInstance().showAlert(R.string.permission_screen_denied_title, R.string.permission_gps_blocked, R.string.ok, listener, false);
                    }
                    else
                    {
                        // user denied - retry
                        DialogInterface.OnClickListener listener = (dialog, which) -> retryLocation(dialog, which);

                        AppNavigator.getInstance()
                                    .showConfirmAlert(R.string.permission_screen_denied_title, R.string.permission_gps_explain, R.string.ok, listener, R.string.cancel, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();

                                            // mark task as failed
                                            locationTask.markFailed();
                                        }
                                    }, false);
                    }
                }
            }
        }
        else if (requestCode == 10003)
        {
            // Check if permissions are already granted, if so, mark task as passed and advance to next task.
            if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            {
                // Post a delayed task to move to next step
                finalView.postDelayed(() -> markBackgroundLocationDone(), 1000);
            }
            else
            {
                // Check if first time launching permission popup or not. First time we check the app preferences which we update on launch response
                if (!AppPreferences.getInstance().getBoolean("APP_ONBOARDING_BG_LOC_PERMISSION_REQUESTED", false))
                {
                    // Launch permission popup
                    backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                else
                {
                    // When a rationale may be shown, the explanation names the platform label. On
                    // OK, the system prompt is relaunched if fine or coarse location is held;
                    // otherwise the app settings page opens, because background location cannot be
                    // requested without foreground location.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    {
                        // dialog will explain that, we need background location access
                        AppNavigator.getInstance().showAlertMessage(BaseApplication.getAppContext().getString(R.string.permission_screen_denied_title),
                                                                    String.format(Locale.US,
                                                                                  BaseApplication.getAppContext().getString(R.string.permission_background_loc_explain),
                                                                                  backgroundPermissionLabel),
                                                                    BaseApplication.getAppContext().getString(R.string.ok),
                                                                    new DialogInterface.OnClickListener()
                                                                    {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which)
                                                                        {
                                                                            dialog.dismiss();

                                                                            // If either the approximate or precise location permission are already granted, then launch the relevant screen - otherwise go to app permission screen
                                                                            if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtils.hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION))
                                                                            {
                                                                                backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                                                                            }
                                                                            else
                                                                            {
                                                                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
                                                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                                                                BaseApplication.getAppContext().startActivity(i);
                                                                            }
                                                                        }
                                                                    });
                    }
                    else
                    {
                        // open the app settings page
                        // show the alert to user.
                        DialogInterface.OnClickListener listener = (dialog, which) -> openBackgroundLocationSettings(dialog, which);

                        // Blocked case: OK opens settings through openBackgroundLocationSettings
                        // and Cancel fails the row. What the user does in settings is judged by
                        // onResume.
                        String msg = String.format(Locale.US, BaseApplication.getAppContext().getString(R.string.permission_background_loc_denied), backgroundPermissionLabel);

                        AppNavigator.getInstance().showConfirmAlertMessage(BaseApplication.getAppContext().getString(R.string.permission_screen_denied_title),
                                                                           msg,
                                                                           BaseApplication.getAppContext().getString(R.string.ok),
                                                                           listener,
                                                                           BaseApplication.getAppContext().getString(R.string.cancel),
                                                                           new DialogInterface.OnClickListener()
                                                                           {
                                                                               @Override
                                                                               public void onClick(DialogInterface dialog, int which)
                                                                               {
                                                                                   dialog.dismiss();

                                                                                   backgroundLocationTask.markFailed();
                                                                               }
                                                                           }, false);
                    }
                }
            }
        }
        else if (requestCode == 10004)
        {
            // Check if permissions are already granted, if so, mark task as passed and advance to next task.
            if (PermissionUtils.hasPermissions(bluetoothPermissions))
            {
                // Post a delayed task to move to next step
                finalView.postDelayed(() -> markBluetoothDone(), 1000);
            }
            else
            {
                // Check if first time launching permission popup or not. First time we check the app preferences which we update on launch response
                if (!AppPreferences.getInstance().getBoolean("APP_ONBOARDING_BT_PERMISSION_REQUESTED", false))
                {
                    // Launch permission popup
                    bluetoothPermissionLauncher.launch(bluetoothPermissions);
                }
                else
                {
                    // The same permanent-denial check as the storage flow, applied to the
                    // Bluetooth pair.
                    List<String> permsList = new ArrayList<>();

                    for (String perm : bluetoothPermissions)
                    {
                        if (ContextCompat.checkSelfPermission(BaseApplication.getAppContext(), perm) != PackageManager.PERMISSION_GRANTED)
                        {
                            permsList.add(perm);

                            // check for permanent denial of permission
                            if (!shouldShowRequestPermissionRationale(perm))
                            {
                                // open the app settings page
                                DialogInterface.OnClickListener listener = (dialog, which) -> openBluetoothSettings(dialog, which);
                                // show the alert to user.
                                AppNavigator.getInstance().showAlert(R.string.permission_screen_denied_title, R.string.permission_bluetooth_blocked, R.string.ok, listener, false);

                                return;
                            }
                        }
                    }

                    // Launch permission popup for permission is not permanently denied from user
                    if (!permsList.isEmpty())
                    {
                        bluetoothPermissionLauncher.launch(bluetoothPermissions);
                    }
                }
            }
        }
        else if (requestCode == 10005)
        {
            // Check if permissions are already granted, if so, mark task as passed and advance to next task.
            if (PermissionUtils.hasPermissions(Manifest.permission.POST_NOTIFICATIONS))
            {
                // Post a delayed task to move to next step
                finalView.postDelayed(() -> markNotificationDone(), 1000);
            }
            else
            {
                // Check if first time launching permission popup or not. First time we check the app preferences which we update on launch response
                if (!AppPreferences.getInstance().getBoolean("APP_ONBOARDING_NOTIFICATION_PERMISSION_REQUESTED", false))
                {
                    // Launch permission popup
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
                else
                {
                    // The message depends on role: DRIVER gets the driver text, and every other
                    // role gets the admin text.
                    String msg = (UserManager.getUserRole() == UserType.DRIVER) ? BaseApplication.getAppContext().getString(R.string.permission_notification_explain_driver) : BaseApplication.getAppContext()
                                                                                                                                                                               .getString(R.string.permission_notification_explain_admin);

                    // With a rationale available, the explanation's OK relaunches the prompt. The
                    // row is not failed here, since this dialog offers no cancel button.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                    {
                        AppNavigator.getInstance().showAlertMessage(BaseApplication.getAppContext().getString(R.string.permission_screen_denied_title),
                                                                    msg,
                                                                    BaseApplication.getAppContext().getString(R.string.ok),
                                                                    new DialogInterface.OnClickListener()
                                                                    {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which)
                                                                        {
                                                                            dialog.dismiss();
                                                                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                                                        }
                                                                    });
                    }
                    else
                    {
                        // The blocked case switches to the role-specific denied text; OK opens
                        // settings and Cancel fails the row.
                        msg = (UserManager.getUserRole() == UserType.DRIVER) ? BaseApplication.getAppContext().getString(R.string.permission_notification_denied_driver) : BaseApplication.getAppContext()
                                                                                                                                                                              .getString(R.string.permission_notification_denied_admin);

                        // open the app settings page
                        DialogInterface.OnClickListener listener = (dialog, which) -> openNotificationSettings(dialog, which);
                        // show the alert to user.
                        AppNavigator.getInstance()
                                    .showConfirmAlertMessage(BaseApplication.getAppContext().getString(R.string.permission_screen_denied_title),
                                                             msg,
                                                             BaseApplication.getAppContext().getString(R.string.ok),
                                                             listener,
                                                             BaseApplication.getAppContext().getString(R.string.cancel),
                                                             new DialogInterface.OnClickListener()
                                                             {
                                                                 @Override
                                                                 public void onClick(DialogInterface dialog, int which)
                                                                 {
                                                                     dialog.dismiss();

                                                                     // explicitly deny the notification
                                                                     notificationTask.markFailed();
                                                                 }
                                                             }, false);
                    }
                }
            }
        }
    }

    /**
     * Both retry helpers dismiss the confirm dialog and relaunch the full location request, whose
     * result again goes through onLocationPermissionResult.
     */
    private void retryPreciseLocation(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        locationPermissionLauncher.launch(locationPermissions);
    }

    private void retryLocation(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        locationPermissionLauncher.launch(locationPermissions);
    }

    /**
     * Passes when isDeviceIdle reports true. Otherwise the row fails when the fragment is not
     * resumed or battery optimization is not ignored. With optimization ignored, it re-checks 200
     * ms later in checkDozeResumed.
     */
    private void checkDozeStatus()
    {
        if (PermissionUtils.isDeviceIdle())
        {
            dozeTask.markPassed();
        }
        else
        {
            if (!isResumed())
            {
                dozeTask.markFailed();
            }
            else
            {
                if (!PermissionUtils.isBatteryOptimizationIgnored())
                {
                    dozeTask.markFailed();
                }
                else
                {
                    // re-check shortly after
                    finalView.postDelayed(() -> checkDozeResumed(), 200);
                }
            }
        }
    }

    private void checkDozeResumed()
    {
        // The delayed re-check acts only if the doze row is still current and the fragment is
        // attached, not being removed and resumed. It then fails the row if isDeviceIdle still
        // reports false.
        if (currentTaskIndex == taskRows.indexOf(dozeTask) && getActivity() != null && !isRemoving() && isResumed())
        {
            if (!PermissionUtils.isDeviceIdle())
            {
                dozeTask.markFailed();
            }
        }
    }

    private void requestNotificationPermission()
    {
        requestPermissions(10005);
    }

    /**
     * Shows the disclaimer, wired to LocationPromptPositiveListener and
     * LocationPromptNegativeListener, until either button is pressed once. After that the row goes
     * straight to the background request flow.
     */
    private void showBackgroundLocationPrompt()
    {
        if (AppPreferences.getInstance().getBoolean("SHOW_BACKGROUND_LOCATION_PROMPT", true))
        {
            // show prompt to notify user

            View dialogualog = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.location_disclaimer_prompt, null);
            AppDialog.Builder builder = new AppDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.grant, new LocationPromptPositiveListener(this));
            builder.setNegativeButton(R.string.deny, new LocationPromptNegativeListener(this));
            builder.setView(dialogualog);
            builder.show();
        }
        else
        {
            requestPermissions(10003);
        }
    }

    private void requestBluetoothPermission()
    {
        requestPermissions(10004);
    }

    private void requestStoragePermission()
    {
        requestPermissions(10001);
    }

    /**
     * These mark-done helpers are the delayed targets that requestPermissions posts when a
     * permission is already granted.
     */
    private void markStorageDone()
    {
        storageTask.markPassed();
    }

    /**
     * Dismisses the alert and launches the application-details settings screen as a new task,
     * using BaseApplication.getServerUrl() as the package part of the URI. The outcome is judged
     * by onResume when the user comes back.
     */
    private static void openStorageSettings(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // open the app settings page
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(i);
    }

    private void markLocationDone()
    {
        locationTask.markPassed();
    }

    private static void openLocationSettings(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // open the app settings page
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(i);
    }

    private static void openPreciseLocationSettings(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // open the app settings page
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(i);
    }

    private static void openBlockedLocationSettings(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // open the app settings page
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(i);
    }

    private void markBackgroundLocationDone()
    {
        backgroundLocationTask.markPassed();
    }

    /**
     * Unlike the storage, location and Bluetooth helpers, this intent also gets CLEAR_TOP and
     * NO_HISTORY, as the notification helper's does.
     */
    private static void openBackgroundLocationSettings(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // open the app settings page
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        BaseApplication.getAppContext().startActivity(i);
    }

    private void markBluetoothDone()
    {
        bluetoothTask.markPassed();
    }

    private static void openBluetoothSettings(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // open the app settings page
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(i);
    }

    private void markNotificationDone()
    {
        notificationTask.markPassed();
    }

    private static void openNotificationSettings(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // open the app settings page
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        BaseApplication.getAppContext().startActivity(i);
    }

    /**
     * Skips the fetch when the stored counts show all groups already fetched. Example: total 40
     * and fetched 40 passes at once. Total 40 and fetched 25, or total -1 (never stored), enqueues
     * FetchGroupCommTask.
     */
    private void runGroupTask(TaskRow grpTask)
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastType);
            grpTask.markFailed();

            return;
        }

        int totalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
        int fetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);

        // all groups already fetched
        if (totalCount != -1 && totalCount <= fetchedCount)
        {
            // The vehicle row is appended before the group row passes, so advanceTasks sees it.
            addVehicleTask();
            grpTask.markPassed();

            return;
        }

        CommunicationService.getInstance().enqueue(new FetchGroupCommTask(new GroupTaskHandler(this, grpTask)));
    }

    /**
     * Ends the flow when the current row is the last one; otherwise starts the next. Example: with
     * size 5 and index 4, it clears the list, shows and animates the done view, and starts the
     * session. With index 2, it moves to 3 and starts that row. A null or empty list does nothing,
     * which is how a cleared list stops later calls.
     */
    private void advanceTasks()
    {
        FileLogger.info(STR, "onTaskSuccess taskList size? : " + (taskRows == null ? "null" : taskRows.size()));

        if (taskRows != null && !taskRows.isEmpty())
        {
            FileLogger.info(STR, "onTaskSuccess : taskListSize : " + taskRows.size());
            FileLogger.info(STR, "onTaskSuccess : currentTaskIndex : " + currentTaskIndex);

            if (currentTaskIndex >= taskRows.size() - 1)
            {
                taskRows.clear();
                finalView.setVisibility(View.VISIBLE);
                showDoneAnimation();
                UserManager.startSession(false);
            }
            else
            {
                if (currentTaskIndex < taskRows.size() - 1)
                {
                    currentTaskIndex++;
                    taskRows.get(currentTaskIndex).start();
                }
            }
        }
    }

    /**
     * Shows the retry and skip bar after a failure, with skip only for skippable rows. It does
     * nothing once the list is null or empty, so a failure after the flow ended does not bring the
     * bar back.
     */
    private void updateRowVisibility(TaskRow task)
    {
        if (taskRows == null || taskRows.isEmpty())
        {
            return;
        }

        buttonsLayout.setVisibility(View.VISIBLE);

        if (task.skippable)
        {
            skipButton.setVisibility(View.VISIBLE);
        }
        else
        {
            skipButton.setVisibility(View.GONE);
        }

    }

    /**
     * One checklist row: its view, a skip flag, and an action run when the row starts. As an inner
     * class, it reaches the fragment's taskRows, dataHolder and advanceTasks.
     */
    class TaskRow
    {
        private final boolean skippable;
        private final View rowView;
        private final TextView titleText;
        private final ImageView statusImage;
        private Runnable onRunAction;

        TaskRow(int title, boolean skip)
        {
            this(BaseApplication.getAppContext().getString(title), skip);
        }

        TaskRow(String title, boolean skip)
        {
            skippable = skip;
            // Inflating needs getActivity() and dataHolder, so rows can only be built once
            // onCreateView has assigned dataHolder. The row is added to the holder at once, so
            // each row is visible before it runs.
            rowView = LayoutInflater.from(getActivity()).inflate(R.layout.user_onboarding_row, dataHolder, false);

            titleText = rowView.findViewById(R.id.user_onboarding_row_text);
            titleText.setText(title);

            statusImage = rowView.findViewById(R.id.user_onboarding_row_img);
            dataHolder.addView(rowView);
            dataHolder.invalidate();
        }

        public void start()
        {
            // If the fragment is detached, has no activity, or has no valid session, the list is
            // cleared first. The following advanceTasks call then does nothing, and the flow stops
            // without the done view.
            if (isDetached() || (getActivity() == null) || !UserManager.hasValidSession())
            {
                // fragment is not in a valid state - drop the remaining tasks
                if (taskRows != null)
                {
                    taskRows.clear();
                    advanceTasks();
                }

                return;
            }

            rowView.getParent().requestChildFocus(rowView, rowView);

            // A row with an action shows the processing icon blinking between alpha 1.0 and 0.3
            // every 200 ms, reversing without end. The blink lasts until markPassed or markFailed
            // clears it. A row with no action passes at once.
            if (onRunAction != null)
            {
                titleText.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color));
                statusImage.setImageResource(R.drawable.uob_ic_processing);

                Animation blink = new AlphaAnimation(1.0f, 0.3f);
                blink.setDuration(200);
                blink.setRepeatCount(Animation.INFINITE);
                blink.setRepeatMode(Animation.REVERSE);
                statusImage.startAnimation(blink);

                onRunAction.run();
            }
            else
            {
                // Mark task as success
                markPassed();
            }
        }

        /**
         * Stops the blink, shows the fail icon and brings up the retry and skip bar. It never
         * advances, so the flow waits for the user.
         */
        void markFailed()
        {
            FileLogger.info(STR, "Task onFailure");
            statusImage.clearAnimation();
            statusImage.setImageResource(R.drawable.uob_ic_fail);
            statusImage.setVisibility(View.VISIBLE);
            updateRowVisibility(this);
        }

        /**
         * Colours the title, shows the pass icon and calls advanceTasks; this is the normal route
         * to the next row or to the end of the flow.
         */
        void markPassed()
        {
            FileLogger.info(STR, "Task onSuccess");
            titleText.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));

            statusImage.clearAnimation();
            statusImage.setImageResource(R.drawable.uob_ic_pass);
            statusImage.setVisibility(View.VISIBLE);
            advanceTasks();
        }

        public void setAction(Runnable onRunAction)
        {
            this.onRunAction = onRunAction;
        }
    }
}
