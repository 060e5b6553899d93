/*
 * Handles the dialog shown when the startup location permission is blocked: tapping it closes the
 * dialog and opens the app's settings screen, without changing any fragment state.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final EquipmentLiveFragment fragment;

    DismissDialogListener(EquipmentLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        EquipmentUiHelper.openAppSettings();
    }
}
