package com.evvivan.smartfleet.ui.fragments.utilities.maintenance;

import android.content.DialogInterface;

import app.AppNavigator;

import com.evvivan.smartfleet.R;

/**
 * The maintenance module's gate. The home tile shows while service entries or appointments are
 * open to the user; a maintenance screen that learns (after a settings sync) that the module is
 * closed tells the user and goes back to the home screen. The screens ask under several names.
 */
public final class MaintenanceAccessHelper
{
    private MaintenanceAccessHelper()
    {
    }

    public static boolean isAvailable()
    {
        return MaintenanceAccess.canViewServiceEntries() || MaintenanceAccess.canViewAppointments();
    }

    /**
     * Shows the feature-disabled message; OK goes home.
     */
    public static void handleAccessLost()
    {
        AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        AppNavigator.getInstance().goHome();
                    }
                });
    }

    public static boolean isInitialized() { return isAvailable(); }

    public static boolean isAccessAllowed() { return isAvailable(); }

    public static boolean isAccessGranted() { return isAvailable(); }

    public static boolean hasAccess() { return isAvailable(); }

    public static boolean isAccessVerified() { return isAvailable(); }

    public static boolean isLoaded() { return isAvailable(); }

    public static boolean isHistoryAccessible() { return isAvailable(); }

    public static boolean isDetailsAccessible() { return isAvailable(); }

    public static void initialize() { handleAccessLost(); }

    public static void handleAccessDenied() { handleAccessLost(); }

    public static void requestAccess() { handleAccessLost(); }

    public static void verifyAccess() { handleAccessLost(); }

    public static void load() { handleAccessLost(); }
}
