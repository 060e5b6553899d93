package com.evvivan.smartfleet.ui.fragments.utilities.maintenance;

import android.content.DialogInterface;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;

/**
 * What the signed-in user may do in the maintenance module, from the server's settings. Each module
 * needs its own flag and, for a screen, one of its view or create permissions.
 */
public final class MaintenanceAccess
{
    private MaintenanceAccess()
    {
    }

    private static boolean isOn(String key)
    {
        return AppSettings.getInstance().getBoolean(key, false);
    }

    public static boolean canViewAppointments()
    {
        return isOn("SERVICE_APPOINTMENT") && (isOn("SERVICE_APPOINTMENT_CREATE") || isOn("SERVICE_APPOINTMENT_VIEW"));
    }

    public static boolean canCreateAppointment()
    {
        return isOn("SERVICE_APPOINTMENT") && isOn("SERVICE_APPOINTMENT_CREATE");
    }

    public static boolean canViewServiceEntries()
    {
        return isOn("SERVICE_ENTRY") && (isOn("SERVICE_ENTRY_ADD") || isOn("SERVICE_ENTRY_VIEW"));
    }

    public static boolean canCreateServiceEntry()
    {
        return isOn("SERVICE_ENTRY") && isOn("SERVICE_ENTRY_ADD");
    }

    public static void showAppointmentAccessError()
    {
        showAccessError();
    }

    public static void showServiceEntryAccessError()
    {
        showAccessError();
    }

    /**
     * Tells the user the feature is off; OK leaves the screen.
     */
    static void showAccessError()
    {
        AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        AppNavigator.getInstance().popFragment();
                    }
                });
    }
}
