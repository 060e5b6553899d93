/*
 * Closes the sort permission dialog on its negative button and clears the fragment's
 * gpsPermissionRequested flag, so later GPS fixes do not switch the list to distance sort.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

class DenyPermissionListener implements DialogInterface.OnClickListener {
    final EquipmentLiveFragment fragment;

    DenyPermissionListener(EquipmentLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.gpsPermissionRequested = false;
    }
}
