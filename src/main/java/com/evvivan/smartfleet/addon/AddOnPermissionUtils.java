/*
 * Reports which runtime permissions and special accesses the installed add-on holds. It scans the
 * installed packages, with their requested permissions, for either add-on package name. Granted
 * dangerous permissions go into an allowed list and refused ones into a denied list. Three
 * pseudo-entries, Battery_Optimization, Usage_Access and Overlay_Permission, are added from the
 * power manager and app-ops checks. Both lists are returned in a map under the keys
 * addOnAllowedPermissions and addOnDeniedPermissions.
 */
package com.evvivan.smartfleet.addon;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddOnPermissionUtils
{
    /**
     * When isMdm is false, the location and contacts permissions are left out of both lists. When
     * no add-on package is installed, both lists come back empty.
     */
    public static HashMap collectAddOnPermissions(boolean isMdm)
    {
        boolean isOverlayPermissionGranted = false;
        ArrayList<String> addOnPermissionAllowedList = new ArrayList<>(), addOnPermissionDeniedList = new ArrayList<>();

        PackageManager pm = BaseApplication.getAppContext().getPackageManager();
        // GET_PERMISSIONS fills requestedPermissions and requestedPermissionsFlags, which the loop
        // reads as parallel arrays.
        List<PackageInfo> appList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo packageInfo : appList)
        {
            // Package names compare case-insensitively. The break at the end of this block stops
            // after the first match, so when both packages are installed only the one listed first
            // is reported.
            if (packageInfo.packageName.equalsIgnoreCase("com.evvivan.smartfleet.addon") || packageInfo.packageName.equalsIgnoreCase("com.evvivan.smartfleet.addon.mdm"))
            {
                String[] requestedPermissions = packageInfo.requestedPermissions;
                int[] requestedPermissionsFlags = packageInfo.requestedPermissionsFlags;
                for (int i = 0; i < requestedPermissions.length; ++i)
                {

                    String permissionName = requestedPermissions[i];
                    if (!isMdm && (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permissionName)
                            || Manifest.permission.ACCESS_COARSE_LOCATION.equalsIgnoreCase(permissionName)
                            || Manifest.permission.READ_CONTACTS.equals(permissionName)
                            || Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissionName)))
                    { // location and contacts permissions are only checked when isMdm is set
                        continue;
                    }

                    // Stays null when the permission is not defined on the device. Such a
                    // permission enters neither list, but it can still set the overlay flag.
                    PermissionInfo permissionInfo = null;
                    try
                    {
                        permissionInfo = pm.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
                    }
                    catch (PackageManager.NameNotFoundException ignored)
                    {
                    }

                    // Entry i of the flags array belongs to requestedPermissions[i].
                    boolean isGranted = (requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == PackageInfo.REQUESTED_PERMISSION_GRANTED;

                    if (permissionInfo != null)
                    {
                        int protectionLevel = permissionInfo.protectionLevel;

                        // Only permissions whose base protection level is dangerous go
                        // into the lists.
                        boolean isDangerous = (protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;

                        if (isDangerous)
                        {
                            if (isGranted)
                            {
                                addOnPermissionAllowedList.add(permissionName);
                            }
                            else
                            {
                                addOnPermissionDeniedList.add(permissionName);
                            }
                        }
                    }

                    // SYSTEM_ALERT_WINDOW is not a dangerous permission, so it never reaches the
                    // lists here. Its manifest grant is only remembered for the app-ops fallback
                    // below.
                    if (permissionName.equals(Manifest.permission.SYSTEM_ALERT_WINDOW) && isGranted)
                    {
                        isOverlayPermissionGranted = true;
                    }
                }

                try
                {
                    PowerManager powerManager = (PowerManager) BaseApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                    // Each special access is checked in its own try block, so a failure only
                    // leaves that one entry out of both lists.
                    boolean isIgnoreBatteryOptimization = powerManager.isIgnoringBatteryOptimizations(packageInfo.packageName);
                    if (isIgnoreBatteryOptimization)
                    {
                        addOnPermissionAllowedList.add("Battery_Optimization");
                    }
                    else
                    {
                        addOnPermissionDeniedList.add("Battery_Optimization");
                    }
                }
                catch (Exception e)
                {
                    FileLogger.error("AddOnUtils", "Error checking add on Battery_Optimization status", e);
                }

                AppOpsManager usageAppOpsManager = ((AppOpsManager) BaseApplication.getAppContext().
                        getSystemService(Context.APP_OPS_SERVICE));

                try
                {
                    List<ResolveInfo> list = BaseApplication.getAppContext().getPackageManager().
                            queryIntentActivities(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0);
                    // When no activity handles the usage-access settings screen, the user has
                    // nowhere to grant it, so it is counted as allowed.
                    if (!list.isEmpty())
                    {
                        // The mode is checked for the add-on's uid and package, not for this app.
                        int usageMode = usageAppOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, packageInfo.applicationInfo.uid, packageInfo.packageName);

                        if (usageMode == AppOpsManager.MODE_ALLOWED)
                        {
                            addOnPermissionAllowedList.add("Usage_Access");
                        }
                        else
                        {
                            addOnPermissionDeniedList.add("Usage_Access");
                        }
                    }
                    else
                    {
                        addOnPermissionAllowedList.add("Usage_Access");
                    }
                }
                catch (Exception e)
                {
                    FileLogger.error("AddOnUtils", "Error checking add on Usage_Access status", e);
                }

                try
                {
                    // MODE_ALLOWED counts as an explicit grant, and MODE_DEFAULT falls back to the
                    // manifest grant recorded in the loop. For example, MODE_DEFAULT with that
                    // flag false, or MODE_IGNORED, lands in the denied list.
                    int mode = usageAppOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageInfo.applicationInfo.uid, packageInfo.packageName);
                    if (mode == AppOpsManager.MODE_ALLOWED)
                    {
                        addOnPermissionAllowedList.add("Overlay_Permission");
                    }
                    else if (mode == AppOpsManager.MODE_DEFAULT && isOverlayPermissionGranted)
                    {
                        addOnPermissionAllowedList.add("Overlay_Permission");
                    }
                    else
                    {
                        addOnPermissionDeniedList.add("Overlay_Permission");
                    }
                }
                catch (Exception e)
                {
                    FileLogger.error("AddOnUtils", "Error checking add on Overlay_Permission status", e);
                }

                break;
            }
        }

        // A raw HashMap whose two values are the ArrayLists built above.
        HashMap addOnPermissions = new HashMap();
        addOnPermissions.put("addOnAllowedPermissions", addOnPermissionAllowedList);
        addOnPermissions.put("addOnDeniedPermissions", addOnPermissionDeniedList);

        return addOnPermissions;
    }
}
