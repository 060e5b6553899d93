/*
 * Handles the No button of the save-without-picture prompt: it only dismisses the dialog, so
 * nothing is submitted.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.edit;

import android.content.DialogInterface;

class CancelUploadListener implements DialogInterface.OnClickListener {
    private final ProfilePicUploadCallback owner;

    CancelUploadListener(ProfilePicUploadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
