/*
 * Handles the Yes button of the save-without-picture prompt by submitting the remaining changes,
 * from which ProfilePicUploadCallback has already removed the picture.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.edit;

import android.content.DialogInterface;

import app.AppNavigator;

import com.evvivan.smartfleet.R;

class RetryUploadListener implements DialogInterface.OnClickListener {
    final ProfilePicUploadCallback owner;

    RetryUploadListener(ProfilePicUploadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        arg0.dismiss();
        // Progress is shown again because onFailure hid it; submitUser's handler hides it later.
        AppNavigator.getInstance().showProgress(R.string.user_edit_save_progress);
        owner.fragment.submitUser(owner.changes);
    }
}
