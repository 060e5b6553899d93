/*
 * Handles OK on the feature-disabled error shown after a delete attempt. It dismisses the dialog,
 * then redraws the detail screen if equipment views are still enabled, and otherwise restarts the
 * session.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

import app.AppNavigator;

class DeleteRetryListener implements DialogInterface.OnClickListener {
    final DeleteResultHandler handler;

    DeleteRetryListener(DeleteResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (EquipmentUiHelper.areEquipmentViewsEnabled()) {
            handler.confirmListener.listener.fragment.initViews();
        } else {
            AppNavigator.getInstance().restartSession();
        }
    }
}
