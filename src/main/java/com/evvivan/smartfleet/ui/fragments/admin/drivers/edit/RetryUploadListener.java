/*
 * Handles the Yes answer after a profile picture upload fails: it closes the dialog, shows the
 * update progress again and submits the remaining changes, from which onFailure has already
 * removed the picture entry.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import android.content.DialogInterface;

import app.AppNavigator;

import com.evvivan.smartfleet.R;

class RetryUploadListener implements DialogInterface.OnClickListener {
    final PictureUploadCallback callback;

    RetryUploadListener(PictureUploadCallback callback) {
        this.callback = callback;
    }

    @Override // User has agreed, proceed with the request.
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        AppNavigator.getInstance().showProgress(R.string.edit_driver_update_progress_msg);
        callback.fragment.submitUpdate(callback.map);
    }
}
