/*
 * Button handler for the dialog shown when an equipment request returns 403: it closes the dialog
 * and opens login.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.utility.AppSettings;

class EquipmentSessionExpiredListener implements DialogInterface.OnClickListener {
    final EquipmentListResponseHandler handler;

    EquipmentSessionExpiredListener(EquipmentListResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppNavigator.getInstance().navigateToLogin();

        // A sync is requested only when the EQUIPMENT_VIEW setting is on.
        if (AppSettings.getInstance().getBoolean("EQUIPMENT_VIEW", false)) {
            CommunicationService.getInstance().requestImmediateSync();
        }
    }
}
