/*
 * Handles OK on the delete-success dialog by dismissing it and navigating back from the deleted
 * equipment's detail screen.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

import app.AppNavigator;

class DeleteSuccessDialogListener implements DialogInterface.OnClickListener {

    final DeleteResultHandler handler;

    DeleteSuccessDialogListener(DeleteResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppNavigator.getInstance().navigateBack();
    }
}
