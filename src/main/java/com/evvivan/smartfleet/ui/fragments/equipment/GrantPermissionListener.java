/*
 * Positive button of the sort permission dialog: it opens the app settings and sets
 * gpsPermissionRequested. The next resume then waits for a GPS fix, and that fix applies distance
 * sort.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

class GrantPermissionListener implements DialogInterface.OnClickListener {
    final EquipmentLiveFragment fragment;

    GrantPermissionListener(EquipmentLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        EquipmentUiHelper.openAppSettings();
        fragment.gpsPermissionRequested = true;
    }
}
