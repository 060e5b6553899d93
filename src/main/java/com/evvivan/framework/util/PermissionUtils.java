package com.evvivan.framework.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.AppNavigator;
import app.BaseApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 Runtime permissions and the battery optimization exemption.

 The request methods return true when every permission is already granted. Otherwise they ask for
 the missing ones through the fragment or activity given (its onRequestPermissionsResult receives
 the request code) and return false. When the user has declined before, the explanation is shown
 first; the blocked message leads to the app's system settings.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    private static Context context() {
        return BaseApplication.getAppContext();
    }

    public static boolean hasPermission(String permission) {
        return permission != null
                && ContextCompat.checkSelfPermission(context(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAllPermissions(Collection<String> permissions) {
        return permissions == null || hasPermissions(permissions.toArray(new String[0]));
    }

    public static boolean isGranted(String permission) {
        return hasPermission(permission);
    }

    public static boolean isPermissionGranted(String permission) {
        return hasPermission(permission);
    }

    public static boolean requestPermissions(Object target, int requestCode, int explainResId, int blockedResId,
                                             boolean explainFirst, String... permissions) {
        if (hasPermissions(permissions)) {
            return true;
        }
        Activity activity = activityOf(target);
        if (activity == null) {
            return false;
        }
        boolean rationale = false;
        for (String permission : permissions) {
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        String[] missing = missing(permissions);
        if (rationale || explainFirst) {
            showExplanation(activity, target, requestCode, explainResId, missing);
        } else if (wasAskedBefore(missing) && blockedResId > 0) {
            showBlocked(activity, blockedResId);
        } else {
            ask(target, activity, requestCode, missing);
        }
        return false;
    }

    public static boolean requestPermissions(Object target, int requestCode, int explainResId, int blockedResId,
                                             String... permissions) {
        return requestPermissions(target, requestCode, explainResId, blockedResId, false, permissions);
    }

    public static boolean requestPermission(Object target, int requestCode, int explainResId, int blockedResId,
                                            String... permissions) {
        return requestPermissions(target, requestCode, explainResId, blockedResId, false, permissions);
    }

    public static boolean checkPermission(Object target, int requestCode, int explainResId, int blockedResId,
                                          String... permissions) {
        return requestPermissions(target, requestCode, explainResId, blockedResId, false, permissions);
    }

    public static boolean checkPermissions(Object target, int requestCode, int explainResId, int blockedResId,
                                           String... permissions) {
        return requestPermissions(target, requestCode, explainResId, blockedResId, false, permissions);
    }

    public static boolean checkOrRequestPermissions(Object target, int requestCode, int explainResId, int blockedResId,
                                                    String... permissions) {
        return requestPermissions(target, requestCode, explainResId, blockedResId, false, permissions);
    }

    public static boolean checkAndRequestPermissions(Object target, int requestCode, int explainResId, int blockedResId,
                                                     String... permissions) {
        return requestPermissions(target, requestCode, explainResId, blockedResId, false, permissions);
    }

    public static boolean checkAndRequestPermissions(Object target, int requestCode, int explainResId, int blockedResId,
                                                     boolean explainFirst, String... permissions) {
        return requestPermissions(target, requestCode, explainResId, blockedResId, explainFirst, permissions);
    }

    /**
     Asks through the current activity.
     */
    public static boolean checkAndRequestPermissions(int requestCode, int explainResId, String... permissions) {
        return requestPermissions(AppNavigator.getInstance().getCurrentActivity(), requestCode, explainResId, -1, false, permissions);
    }

    public static boolean checkPermissions(int requestCode, int explainResId, String... permissions) {
        return checkAndRequestPermissions(requestCode, explainResId, permissions);
    }

    /**
     Without a permission this asks for the battery optimization exemption, after the message.
     */
    public static boolean requestPermission(int requestCode, int explainResId, String permission, int messageResId) {
        if (permission != null) {
            return checkAndRequestPermissions(requestCode, explainResId, permission);
        }
        if (isIgnoringBatteryOptimizations()) {
            return true;
        }
        Activity activity = activityOf(AppNavigator.getInstance().getCurrentActivity());
        if (activity == null) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> requestBatteryOptimizationExemption())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return false;
    }

    public static boolean isIgnoringBatteryOptimizations() {
        PowerManager pm = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context().getPackageName());
    }

    public static boolean isBatteryOptimizationIgnored() {
        return isIgnoringBatteryOptimizations();
    }

    public static boolean isBatteryOptimizationDisabled() {
        return isIgnoringBatteryOptimizations();
    }

    /** Whether the app is on the device-idle (doze) whitelist: the onboarding doze row passes on it. */
    public static boolean isDeviceIdle() {
        return isIgnoringBatteryOptimizations();
    }

    public static void requestBatteryOptimizationExemption() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context().startActivity(intent);
    }

    /**
     The permissions that the app declares, split into "allowedPermissions" and "deniedPermissions".
     */
    public static HashMap<String, List<String>> getPermissionStatus() {
        HashMap<String, List<String>> status = new HashMap<>();
        List<String> allowed = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        try {
            PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    (hasPermission(permission) ? allowed : denied).add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.error("PermissionUtils", "Package not found", e);
        }
        status.put("allowedPermissions", allowed);
        status.put("deniedPermissions", denied);
        return status;
    }

    private static String[] missing(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private static Activity activityOf(Object target) {
        if (target instanceof Fragment) {
            return ((Fragment) target).getActivity();
        }
        return target instanceof Activity ? (Activity) target : null;
    }

    private static boolean wasAskedBefore(String... permissions) {
        for (String permission : permissions) {
            if (AppPreferences.getInstance().getBoolean("PERMISSION_ASKED_" + permission, false)) {
                return true;
            }
        }
        return false;
    }

    private static void ask(Object target, Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            AppPreferences.getInstance().putBoolean("PERMISSION_ASKED_" + permission, true);
        }
        if (target instanceof Fragment) {
            ((Fragment) target).requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    private static void showExplanation(final Activity activity, final Object target, final int requestCode,
                                        int explainResId, final String... permissions) {
        if (explainResId <= 0) {
            ask(target, activity, requestCode, permissions);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(explainResId)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ask(target, activity, requestCode, permissions))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void showBlocked(final Activity activity, int blockedResId) {
        new AlertDialog.Builder(activity)
                .setMessage(blockedResId)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
