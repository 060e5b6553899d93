/*
 * Connects the main app with a companion add-on app that may be installed under either of two
 * package names. It sends explicit broadcasts that require a permission and handles the broadcasts
 * the add-on sends back. Static methods decide whether to prompt a driver to install or update the
 * add-on, push settings and lock or blocking commands, and read the add-on's version code.
 * onReceive answers health checks, reacts to denied permissions the add-on reports, turns posted
 * JSON events into MobileUsage records and copies returned log files. Log collection links
 * collectAddOnLogs and onReceive through the shared logFileDir field and the logLock monitor: the
 * collector waits while the receiver copies, and the receiver wakes it when done.
 */
package com.evvivan.smartfleet.addon;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.AppNavigator;
import app.AppStateListener;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.MobileUsageCommTask;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.dbobjects.MobileUsage;
import com.evvivan.smartfleet.utility.BluetoothUtils;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.evvivan.smartfleet.utility.IoUtils;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import torravik.TorraVikManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Every method except onReceive is static, so instances of this receiver exist only to handle the
 * add-on's replies.
 */
public class AddOnCommunicator extends BroadcastReceiver
{

    /**
     * Target directory of the log collection in progress. It is non-null only while
     * collectAddOnLogs is running, and the copy loop in onReceive stops as soon as it is null or
     * missing.
     */
    private static File logFileDir;
    /**
     * Monitor that collectAddOnLogs waits on and the LOG_FILE_RESPONSE branch of onReceive
     * notifies.
     */
    private static final Object logLock = new Object();

    /**
     * Checks whether add on app needs to be installed
     *
     * @return true if add on app needs to be installed or updated
     */
    public static boolean checkAddOnState()
    {
        // Everything below runs only for a confirmed, signed-in driver who has accepted the EULA
        // and finished first setup. Any other user gets false with no dialog.
        if (UserType.DRIVER.equals(UserManager.getUserRole()) && UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isUserConfirmed() &&
                UserManager.isFirstSetupDone())
        {
            // check if application is in foreground
            if (!AppStateListener.isForeground())
            {
                // The prompt is never shown while the app is in the background.
                return false;
            }

            // The add-on matters only when at least one of the three derived feature flags is on.
            if (!(AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false) ||
                    AppSettings.getInstance().getBoolean("AFM_DRIVE_SAFE_DERIVED", false) ||
                    AppSettings.getInstance().getBoolean("PHONE_MONITOR_LOCKING_DERIVED", false)))
            {
                return false;
            }

            if (AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon") ||
                    AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon.mdm"))
            {
                // delete any downloaded apk file
                FileTransferUtils.deleteFile(InstallHandler.getInstance().getDownloadedApk());

                // check if update dialog is required
                int updateVersion = AppPreferences.getInstance().getInt("ADDON_UPDATE_VERSION_CODE", -1);
                // An update prompt needs a stored version greater than the installed one. For
                // example, a stored 42 against an installed 40 shows it, while 40 against 40 does
                // not. It is offered only when the non-mdm package is installed, so an install of
                // the mdm package alone never gets it.
                if (updateVersion > getAddOnVersionCode() && AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon"))
                {
                    showInstallOrUpdateDialog(true);
                    return true;
                }

                // The add-on is installed and current, so no dialog is needed; it is only asked
                // for a health check.
                AddOnCommunicator.sendSetupHealthCheck();
                return false;
            }

            // check if a dialog should be shown or not
            int addOnInstalledStatus = InstallHandler.getInstance().getInstallStatus();
            // When the add-on is not installed, the install dialog appears only for install status
            // 8 or 16. Any other status returns false silently.
            if (addOnInstalledStatus == 8 || addOnInstalledStatus == 16)
            {
                showInstallOrUpdateDialog(false);
                return true;
            }
        }
        // The method returns true only in the branches that have just shown a dialog.
        return false;
    }

    /**
     * Collects logs from addon app and stores in provided file dir
     *
     * @param logDir The log dir where logs from addon app will be stored
     */
    public static void collectAddOnLogs(final File logDir)
    {
        // With neither package installed there is nothing to ask, so the method returns at once
        // and leaves no directory set.
        if (!AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon") && !AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon.mdm"))
        {
            logFileDir = null;
        }
        else
        {
            // The field is set before the request goes out, so onReceive already sees the
            // directory when the response arrives.
            logFileDir = logDir;
            sendAddOnBroadcast("com.evvivan.smartfleet.LOG_FILE_REQUEST", null);

            // Wait for 30 secs while logs are collected else proceed
            synchronized (logLock)
            {
                try
                {
                    // This is a bounded wait. It ends when onReceive calls notifyAll after
                    // copying, or after 30000 ms if no response comes. The response is handled in
                    // onReceive, so a caller on the thread that delivers broadcasts would wait out
                    // the full time.
                    logLock.wait(30000);
                }
                catch (InterruptedException e)
                {
                    FileLogger.error(AddOnCommunicator.class.getSimpleName(), "collectAddOnLogFiles interrupted ", e);
                    // Restores the interrupt flag so code further up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }

            // Clearing the field makes any late response skip copying, because the copy loop
            // breaks on a null directory.
            logFileDir = null;
        }
    }

    /**
     * Get version code of add on
     *
     * @return version code
     */
    public static long getAddOnVersionCode()
    {
        String packageName = null;

        // When both packages are installed, the non-mdm one decides the version code.
        if (AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon"))
        {
            packageName = "com.evvivan.smartfleet.addon";
        }
        else if (AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon.mdm"))
        {
            packageName = "com.evvivan.smartfleet.addon.mdm";
        }

        if (packageName != null)
        {
            try
            {
                PackageInfo packageInfo = BaseApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
                // getLongVersionCode exists from API 28 (P); older releases only have the int
                // versionCode field.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            }
            catch (Exception ignored)
            {

            }
        }
        // -1 means neither package is installed or the package lookup threw. checkAddOnState
        // compares against this value, so a failed lookup never triggers an update prompt.
        return -1;
    }

    /**
     * Opens add on app if installed, otherwise checks the add on state again
     *
     * @param dialog dialog reference
     * @param which  button tapped
     */
    private static void openAddOnOrFallback(DialogInterface dialog, int which)
    {
        // OK handler of the missing-permission dialog shown in onReceive; the which argument is
        // not used.
        dialog.dismiss();

        // try finding and opening STC addon
        Intent launchIntent = BaseApplication.getAppContext().getPackageManager().getLaunchIntentForPackage("com.evvivan.smartfleet.addon");
        // try MDM version if STC not found
        if (launchIntent == null)
        {
            launchIntent = BaseApplication.getAppContext().getPackageManager().getLaunchIntentForPackage("com.evvivan.smartfleet.addon.mdm");
        }

        if (launchIntent != null)
        {
            BaseApplication.getAppContext().startActivity(launchIntent);
        }
        else
        {
            // add on not found, run the install or update check
            checkAddOnState();
        }
    }

    /**
     * Show dialog for downloading add on
     *
     * @param dialog dialog reference
     * @param which  button tapped
     */
    private static void showDownloadPrompt(DialogInterface dialog, int which)
    {
        // Handler of the install or update dialog's button. The follow-up dialog's OK button is
        // handled by AddOnDownloadListener.
        dialog.dismiss();

        AppNavigator.getInstance().showResourceDialog(R.drawable.ic_download, R.string.add_on_downloading_title, R.string.add_on_downloading_msg, R.string.ok, new AddOnDownloadListener());
    }

    /**
     * Send event to lock device.
     *
     * @param isFirstLock is this the first lock message of the job
     */
    public static void lockDevice(boolean isFirstLock)
    {
        FileLogger.info(AddOnCommunicator.class.getSimpleName(), "lockDevice initiated.");

        Bundle bundleExtras = new Bundle();
        bundleExtras.putBoolean("IS_FIRST_LOCK_COMMAND", isFirstLock);
        sendAddOnBroadcast("com.evvivan.smartfleet.PM_LOCK", bundleExtras);
    }

    /**
     * Send a broadcast to add-on app
     *
     * @param actionCode Action string
     */
    private static void sendAddOnBroadcast(String actionCode, Bundle bundleExtras)
    {
        // for non mdm
        Intent intent = new Intent(actionCode);
        // Lets the broadcast reach the add-on even while it is in the stopped state, for example
        // never launched or force-stopped. setFlags replaces any flags set before.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage("com.evvivan.smartfleet.addon");
        // The explicit component means only the add-on's DataReceiver gets this action.
        intent.setComponent(new ComponentName("com.evvivan.smartfleet.addon", "com.evvivan.smartfleet.addon.comm.DataReceiver"));
        if (bundleExtras != null)
        {
            intent.putExtras(bundleExtras);
        }

        // for mdm
        Intent mdmIntent = new Intent(actionCode);
        // Same action and extras aimed at the mdm package, built as a separate intent so each one
        // carries its own package and component.
        mdmIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mdmIntent.setPackage("com.evvivan.smartfleet.addon.mdm");
        mdmIntent.setComponent(new ComponentName("com.evvivan.smartfleet.addon.mdm", "com.evvivan.smartfleet.addon.comm.DataReceiver"));
        if (bundleExtras != null)
        {
            mdmIntent.putExtras(bundleExtras);
        }

        // Both intents are always sent, whichever package is installed. The permission argument
        // limits delivery to receivers that hold it.
        BaseApplication.getAppContext().sendBroadcast(intent, "com.evvivan.permission.RECEIVE_ADDON_EVENTS");
        BaseApplication.getAppContext().sendBroadcast(mdmIntent, "com.evvivan.permission.RECEIVE_ADDON_EVENTS");
    }

    /**
     * connect, syncStatus and startInstall are plain aliases for sendSetupHealthCheck,
     * sendSyncData and showInstallOrUpdateDialog.
     */
    public static void connect()
    {
        sendSetupHealthCheck();
    }

    public static void syncStatus()
    {
        sendSyncData();
    }

    public static void startInstall(boolean isUpdate)
    {
        showInstallOrUpdateDialog(isUpdate);
    }

    /**
     * Send add on the health check
     */
    public static void sendSetupHealthCheck()
    {
        sendAddOnBroadcast("com.evvivan.smartfleet.SETUP_HEALTH_CHECK", null);
    }

    /**
     * Sends data such as whitelisted numbers to add on
     */
    public static void sendSyncData()
    {
        FileLogger.info(AddOnCommunicator.class.getSimpleName(), "sendSyncData called.");

        // Every value is a String: booleans become "true" or "false", and unset string settings
        // stay null. The add-on therefore receives every key, even when it has no value.
        Map<String, String> syncDataMap = new HashMap<>();
        syncDataMap.put("SETTINGS_NAV_PROVIDER", AppPreferences.getInstance().getString("SETTINGS_NAV_PROVIDER",
                "GOOGLE"));
        syncDataMap.put("ds.text.allowed", (AppSettings.getInstance()).getBoolean("ds.text.allowed", false) ? "true" : "false");
        syncDataMap.put("ds.allowed.numbers", (AppSettings.getInstance()).getString("ds.allowed.numbers", null));
        syncDataMap.put("ds.apps.allowed", (AppSettings.getInstance()).getString("ds.apps.allowed", null));
        syncDataMap.put("ds.calls.hs.allowed", (AppSettings.getInstance()).getBoolean("ds.calls.hs.allowed", true) ? "true" : "false");
        syncDataMap.put("ds.reject.msg", (AppSettings.getInstance()).getString("ds.reject.msg", null));
        syncDataMap.put("ds.nav.allowed", (AppSettings.getInstance()).getBoolean("ds.nav.allowed", true) ? "true" : "false");
        // The three feature flags are read from the _DERIVED settings but sent under names without
        // that suffix.
        syncDataMap.put("AFM_DRIVE_SAFE", (AppSettings.getInstance()).getBoolean("AFM_DRIVE_SAFE_DERIVED", false) ? "true" : "false");
        syncDataMap.put("DISTRACTED_DRIVING_PRO", (AppSettings.getInstance()).getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false) ? "true" : "false");
        syncDataMap.put("ds.speed.threshold", (AppSettings.getInstance()).getString("ds.speed.threshold", "10"));
        // The local setting named speed travels under the key unit.speed and defaults to MPH.
        syncDataMap.put("unit.speed", (AppSettings.getInstance()).getString("speed", "MPH"));
        syncDataMap.put("PHONE_MONITOR_LOCKING", (AppSettings.getInstance()).getBoolean("PHONE_MONITOR_LOCKING_DERIVED", false) ? "true" : "false");

        UserRecord user = UserManager.getCurrentUser();
        // trackeeId carries the paired vehicle id only for a paired driver with a non-blank id. In
        // every other case, for example an unpaired driver, the key is sent with a null value
        // rather than left out.
        if (user != null && UserType.DRIVER.equals(UserManager.getUserRole()) && user.isPaired() && !AppUtils.isBlankString(user.getPairedVehicleId()))
        {
            syncDataMap.put("trackeeId", user.getPairedVehicleId());
            FileLogger.info(AddOnCommunicator.class.getSimpleName(), "Sending trackeeId : " + user.getPairedVehicleId());
        }
        else
        {
            syncDataMap.put("trackeeId", null);
            FileLogger.info(AddOnCommunicator.class.getSimpleName(), "Sending trackeeId : null");
        }

        Bundle bundleExtras = new Bundle();
        // HashMap implements Serializable, which makes this cast valid. The whole map goes to the
        // add-on as one SYNC_DATA extra.
        bundleExtras.putSerializable("SYNC_DATA", (Serializable) syncDataMap);
        sendAddOnBroadcast("com.evvivan.smartfleet.SETUP_SYNC", bundleExtras);
    }

    /**
     * Shows install or update dialog to the user
     *
     * @param isUpdate whether it is update dialog, or a install dialog
     */
    public static void showInstallOrUpdateDialog(final boolean isUpdate)
    {
        String title, msg, btnOkTxt;
        if (isUpdate)
        {
            title = BaseApplication.getAppContext().getString(R.string.update_available_title);
            // The update text can be overridden through the ADDON_UPDATE_MESSAGE preference;
            // otherwise the bundled resource text is used.
            msg = AppPreferences.getInstance().getString("ADDON_UPDATE_MESSAGE", BaseApplication.getAppContext().getString(R.string.add_on_update_msg));
            btnOkTxt = BaseApplication.getAppContext().getString(R.string.add_on_update_btn);
        }
        else
        {
            title = BaseApplication.getAppContext().getString(R.string.add_on_install_title);
            // The install text is formatted with the current user's first name, so a current user
            // must exist when the install variant is shown.
            msg = String.format(BaseApplication.getAppContext().getString(R.string.add_on_install_msg), UserManager.getCurrentUser().firstName);
            btnOkTxt = BaseApplication.getAppContext().getString(R.string.add_on_download_btn);
        }

        // In both variants the positive button leads to showDownloadPrompt and from there to the
        // download link.
        AppNavigator.getInstance().showDialog(BaseApplication.getAppContext().getResources().getDrawable(R.drawable.ic_addon), title, msg, btnOkTxt, (dialog, which) -> showDownloadPrompt(dialog, which), false);
    }

    /**
     * This method and the three after it each send a bare action, with no extras, to both add-on
     * packages.
     */
    public static void sendDdSetup()
    {
        sendAddOnBroadcast("com.evvivan.smartfleet.DD_SETUP", null);
    }

    public static void sendDsBlock()
    {
        sendAddOnBroadcast("com.evvivan.smartfleet.DS_BLOCK", null);
    }

    public static void sendDdCleanup()
    {
        sendAddOnBroadcast("com.evvivan.smartfleet.DD_CLEANUP", null);
    }

    public static void sendDsUnblock()
    {
        sendAddOnBroadcast("com.evvivan.smartfleet.DS_UNBLOCK", null);
    }

    /**
     * Dispatches on the action name. Only the four actions checked below do anything; any other
     * action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // check state of add on and send sync data
        if ("com.evvivan.smartfleet.SETUP_HEALTH_CHECK".equals(intent.getAction()))
        {
            Bundle responseExtras = new Bundle();
            // Unlike checkAddOnState, this login test does not require the driver role, so any
            // confirmed, set-up user is reported as logged in.
            boolean isLoggedIn = UserManager.hasValidSession() && UserManager.isUserConfirmed() && UserManager.hasEulaAccepted() && UserManager.isFirstSetupDone();
            responseExtras.putBoolean("IS_LOGGED_IN", isLoggedIn);

            if (isLoggedIn)
            {
                // Company and user name are added only for a logged-in user. USER_TYPE is left out
                // when the role is null.
                responseExtras.putString("COMPANY", UserManager.getLoginCustomerId(""));
                responseExtras.putString("USER_NAME", UserManager.getCurrentUser().getFullName());
                if (UserManager.getUserRole() != null)
                {
                    responseExtras.putString("USER_TYPE", UserManager.getUserRole().name());
                }
            }
            // The reply is sent whether or not the user is logged in; the full settings sync
            // follows only for a logged-in user.
            sendAddOnBroadcast("com.evvivan.smartfleet.SETUP_HEALTH_RESPONSE", responseExtras);

            // sync all data to add on
            if (isLoggedIn)
            {
                sendSyncData();
            }
        }
        else if ("com.evvivan.smartfleet.SETUP_HEALTH_RESPONSE".equals(intent.getAction()))
        {
            // A report from the add-on is acted on only for a signed-in, confirmed driver who has
            // accepted the EULA. Unlike checkAddOnState, it does not require first setup to be
            // done.
            if (UserType.DRIVER.equals(UserManager.getUserRole()) && UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isUserConfirmed())
            {
                if (AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false) ||
                        AppSettings.getInstance().getBoolean("AFM_DRIVE_SAFE_DERIVED", false) ||
                        AppSettings.getInstance().getBoolean("PHONE_MONITOR_LOCKING_DERIVED", false))
                {
                    Bundle extras = intent.getExtras();
                    // DS_STATUS is an ordinal index into TorraVikManager.BlockState; for example,
                    // 0 selects the first constant.
                    TorraVikManager.BlockState ds_status = TorraVikManager.BlockState.values()[extras.getInt("DS_STATUS")];
                    extras.getBoolean("DD_STATUS");

                    ArrayList<String> grantedPermission = extras.getStringArrayList("GRANTED_PERMISSION");
                    ArrayList<String> deniedPermission = extras.getStringArrayList("DENIED_PERMISSION");

                    // The dialog is considered only when the add-on reports at least one denied
                    // permission.
                    if (deniedPermission != null && !deniedPermission.isEmpty())
                    {
                        FileLogger.info(AddOnCommunicator.class.getSimpleName(), "Denied permissions are : " + deniedPermission);
                        // prompt user to give permission
                        if (AppNavigator.getInstance().getCurrentActivity() != null)
                        {
                            // When the stored suppress flag is set, no dialog is shown. When no
                            // activity is current, nothing is shown and nothing is stored.
                            boolean isSuppressDialog = AppPreferences.getInstance().getBoolean("shermco.suppress.permission", false);
                            FileLogger.info(AddOnCommunicator.class.getSimpleName(), "Suppress Alert pref value is : " + isSuppressDialog);

                            if (!isSuppressDialog)
                            {
                                // OK opens the add-on so the user can grant the permissions there,
                                // or re-runs checkAddOnState when it cannot be launched.
                                AppNavigator.getInstance().showMessageDialog(R.drawable.ic_addon, -1, R.string.add_on_permission_missing, R.string.ok,
                                        (dialog, which) -> openAddOnOrFallback(dialog, which), false);
                                // For the one customer id compared here, the suppress flag is
                                // stored after the first showing, so that customer sees the dialog
                                // once. Every other customer sees it on each report that lists
                                // denied permissions.
                                if ("12009".equalsIgnoreCase(UserManager.getLoginCustomerId("")))
                                {
                                    AppPreferences.getInstance().putBoolean("shermco.suppress.permission", true);
                                }
                            }
                        }
                    }
                }
            }
        }
        else if ("com.evvivan.smartfleet.POST_EVENT".equals(intent.getAction()))
        {
            // Events that have no extras or no EVENT_DATA string are logged and dropped before any
            // parsing.
            if (intent.getExtras() == null)
            {
                FileLogger.info(AddOnCommunicator.class.getSimpleName(), "Received post event action without extras.");
                return;
            }

            String json = intent.getExtras().getString("EVENT_DATA");
            if (json == null)
            {
                FileLogger.info(AddOnCommunicator.class.getSimpleName(), "Received post event action without event data.");
                return;
            }

            // Gson fills AddOnEventMapping from the JSON keys named in its annotations. Fields
            // whose key is absent keep their default values.
            AddOnEventMapping addOnEventMapping = new Gson().fromJson(intent.getExtras().getString("EVENT_DATA"),
                    AddOnEventMapping.class);
            MobileUsage mobileUsage = new MobileUsage();
            mobileUsage.setTime(addOnEventMapping.timeStamp);
            mobileUsage.setEventType(addOnEventMapping.eventId);
            mobileUsage.setDuration(addOnEventMapping.duration);
            mobileUsage.setExtraString(addOnEventMapping.extraData);
            mobileUsage.setPhNumber(addOnEventMapping.phoneNumber);
            mobileUsage.setPosted(addOnEventMapping.isPosted);
            mobileUsage.setTrackeeId(addOnEventMapping.trackeeId);
            // The speed value is read when this broadcast arrives, not at the event's own
            // timeStamp.
            mobileUsage.setVehicleSpeed((long) BluetoothUtils.getDistance());

            // The event is stored first. The send check then runs with argument 1 while blocking
            // is active and 5 otherwise.
            MobileUsageCommTask.postEvent(mobileUsage);
            if (TorraVikManager.isBlocking())
            {
                MobileUsageCommTask.checkSendDataToServer(1, true);
            }
            else
            {
                MobileUsageCommTask.checkSendDataToServer(5, true);
            }
        }
        else if ("com.evvivan.smartfleet.LOG_FILE_RESPONSE".equals(intent.getAction()))
        {
            // URIs of the log files the add-on shares; each one is read through the content
            // resolver.
            ArrayList<Uri> urlList = intent.getParcelableArrayListExtra("LOG_FILE_URI_LIST");
            if (urlList != null && !urlList.isEmpty())
            {
                for (Uri file : urlList)
                {
                    // Copying stops at the first URI met while no directory is set or the
                    // directory is gone, for example after collectAddOnLogs timed out and cleared
                    // the field.
                    if (logFileDir != null && logFileDir.exists())
                    {
                        if (file == null)
                        {
                            continue;
                        }

                        FileInputStream fis = null;
                        // The descriptor and cursor close automatically. The stream built on the
                        // descriptor is closed in the finally block.
                        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file, "r"))
                        {
                            try (Cursor cursor = context.getContentResolver().query(file, null, null, null, null))
                            {
                                if (pfd != null)
                                {
                                    fis = new FileInputStream(pfd.getFileDescriptor());
                                    String fileName;
                                    if (cursor != null)
                                    {
                                        // The display name in the cursor's first row is preferred;
                                        // without a cursor, the URI's last path segment is used.
                                        cursor.moveToFirst();
                                        int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                                        fileName = cursor.getString(nameIndex);
                                    }
                                    else
                                    {
                                        fileName = file.getLastPathSegment();
                                    }

                                    if (AppUtils.isBlankString(fileName))
                                    {
                                        // A blank name falls back to the current time in
                                        // milliseconds, so the file still gets a name.
                                        fileName = System.currentTimeMillis() + "";
                                    }

                                    // keep only the last name segment so the file stays inside the log dir
                                    fileName = new File(fileName).getName();

                                    // createNewFile returns false when the name already exists, so
                                    // an existing file is never overwritten; only a newly created
                                    // file is filled. For example, a reported name of logs/a.txt
                                    // is stored as a.txt in the log directory.
                                    if (new File(logFileDir, fileName).createNewFile())
                                    {
                                        FileUtils.copyInputStreamToFile(fis, new File(logFileDir, fileName));
                                    }
                                    else
                                    {
                                        FileLogger.info(AddOnCommunicator.class.getSimpleName(),
                                                "Couldn't not create output file for AddOn log : " + fileName);
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure on one URI is logged, and the loop moves on to the next
                            // one.
                            FileLogger.error(AddOnCommunicator.class.getSimpleName(), "Error handling add on logs.", e);
                        }
                        finally
                        {
                            IoUtils.closeQuietly(fis);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }

            // notify log collection completed
            synchronized (logLock)
            {
                // This runs even when the list is empty or copying stopped early. A waiting
                // collectAddOnLogs therefore returns right away instead of running out its 30
                // seconds.
                logLock.notifyAll();
            }
        }
    }

    /**
     * Gson target for the EVENT_DATA JSON that the add-on posts.
     */
    private static class AddOnEventMapping implements EscapeObfuscation
    {
        @SerializedName("timeStamp")
        private long timeStamp;

        @SerializedName("eventId")
        private int eventId;

        @SerializedName("duration")
        private long duration;

        @SerializedName("extraData")
        private String extraData;

        /**
         * The JSON key phNumber fills the field named phoneNumber.
         */
        @SerializedName("phNumber")
        private String phoneNumber = null;

        @SerializedName("isPosted")
        private boolean isPosted = false;

        @SerializedName("trackeeId")
        public String trackeeId;
    }
}
