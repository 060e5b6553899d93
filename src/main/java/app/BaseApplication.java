/*
 * Base Application that subclasses complete with the app's name, package, icons, versions, logger,
 * main activity class and debug flag. onCreate registers the AppStateListener singleton for
 * activity callbacks and publishes this instance and the application context through static
 * getters. On API 26 and later it then creates three notification channels. Last, it deletes four
 * data files once, guarded by a preferences flag. Several public methods forward to the abstract
 * ones under other names.
 */
package app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.evvivan.framework.util.FileLogger;

import java.io.File;

public abstract class BaseApplication extends MultiDexApplication {
    /**
     * Both statics are assigned in onCreate and stay null before it runs.
     */
    private static Context appContext;
    private static BaseApplication instance;

    public static Context getAppContext() {
        return appContext;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Same value as getAppContext.
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * The activity on screen, or the application context when there is none.
     */
    public static Context getCurrentContext() {
        return AppNavigator.getInstance().getContext();
    }

    public void onInit() {
    }

    public abstract int getAppNameResId();

    public abstract String getAppPackage();

    public abstract int getNotificationIconResId();

    public abstract int getVersionCode();

    public abstract String getVersionName();

    /**
     * The version the app reports for the build.
     */
    public String getBuildFlavor() {
        return getVersionName();
    }

    public int getIconResId() {
        return getNotificationIconResId();
    }

    public abstract FileLogger getLogger();

    public abstract Class getMainActivityClass();

    /**
     * The package name of the app, as its callers read it under this name.
     */
    public String getServerUrl() {
        return getAppPackage();
    }

    public String getAppPackageName() {
        return getAppPackage();
    }

    /**
     * The small icon of the app's notifications.
     */
    public int getThemeResId() {
        return getNotificationIconResId();
    }

    public abstract boolean isDebugBuild();

    public String getAppName() {
        // getString throws Resources.NotFoundException if the subclass returns an id with no
        // string.
        return getString(getAppNameResId());
    }

    public void onReady() {
    }

    @Override // androidx.multidex.MultiDexApplication, android.app.Application
    public void onCreate() {
        super.onCreate();
        // Registered at process start so every activity created afterward passes through the
        // listener.
        registerActivityLifecycleCallbacks(AppStateListener.getInstance());
        instance = this;
        appContext = getApplicationContext();
        // NotificationChannel exists from API 26. Keep the channel ids unchanged: the system stores
        // user settings per id, and recreating an existing id does not change its importance.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Three channels with distinct ids: default importance with vibration and no badge,
            // low importance with neither, and high importance with both.
            NotificationChannel persistableChannel = new NotificationChannel("AFM_PERSISTABLE_CHANNEL", "TrackPro Services", NotificationManager.IMPORTANCE_DEFAULT);
            persistableChannel.setShowBadge(false);
            persistableChannel.enableVibration(true);
            manager.createNotificationChannel(persistableChannel);
            NotificationChannel lowImportanceChannel = new NotificationChannel("LOW_IMP_CHANNEL_ID", "TrackPro Essential Services", NotificationManager.IMPORTANCE_LOW);
            lowImportanceChannel.setShowBadge(false);
            lowImportanceChannel.enableVibration(false);
            manager.createNotificationChannel(lowImportanceChannel);
            NotificationChannel defaultChannel = new NotificationChannel("AFM_DEFAULT_CHANNEL", "Contoso TrackPro", NotificationManager.IMPORTANCE_HIGH);
            defaultChannel.enableVibration(true);
            defaultChannel.setShowBadge(true);
            manager.createNotificationChannel(defaultChannel);
        }
        try {
            // Mode 0 makes the file private to the app; the presence of the fixed key, not its
            // value, marks the cleanup as done, so it runs once until app data is cleared.
            SharedPreferences prefs = getSharedPreferences("google_bug_154855417_1", 0);
            if (!prefs.contains("fixed")) {
                FileLogger.error("EvvivanApplication", "Google Map issue is still not fixed. Running workaround.");
                File corruptedZoomTableFile = new File(getFilesDir(), "ZoomTables.data");
                File savedClientParams = new File(getFilesDir(), "SavedClientParameters.data.cs");
                // These two file names end with the running package name.
                File parameterFile1 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
                File parameterFile2 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
                // Delete results are ignored, so a file that cannot be removed still lets the flag
                // be written.
                if (corruptedZoomTableFile.exists()) {
                    corruptedZoomTableFile.delete();
                }
                if (savedClientParams.exists()) {
                    savedClientParams.delete();
                }
                if (parameterFile1.exists()) {
                    parameterFile1.delete();
                }
                if (parameterFile2.exists()) {
                    parameterFile2.delete();
                }
                prefs.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            FileLogger.error("EvvivanApplication", "Error while running workaround for google maps issue.", e);
        }
    }
}
