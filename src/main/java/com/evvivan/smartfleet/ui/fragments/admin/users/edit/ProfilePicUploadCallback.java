/*
 * Continues a save after saveChanges starts a profile picture upload. On success it records the
 * key of the picture being replaced and submits the change map with the uploaded location. On
 * failure it removes the picture from the map, then offers to save the remaining changes or
 * reports that nothing could be saved.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.edit;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.ProfilePicUploader;
import com.evvivan.smartfleet.utility.Utils;

import java.util.HashMap;

class ProfilePicUploadCallback implements ProfilePicUploader.UploadCallback2 {
    final EditUserFragment fragment;
    /**
     * The same map that saveChanges built, changed here before it is submitted.
     */
    final HashMap changes;

    ProfilePicUploadCallback(EditUserFragment fragment, HashMap changes) {
        this.fragment = fragment;
        this.changes = changes;
    }

    @Override
    public void onFailure(Exception ex) {
        changes.remove("profilePicURLS3");
        // For example, a name and picture edit leaves firstName, so the user is asked whether to
        // save without the picture; a picture-only edit leaves an empty map and just shows an
        // error.
        if (changes.size() > 0) {
            AppNavigator.getInstance().hideProgress();
            AppNavigator.getInstance().showConfirm(R.string.error, R.string.user_edit_pic_upload_error_msg_proceed, R.string.yes, new RetryUploadListener(this), R.string.no, new CancelUploadListener(this));

        } else {
            AppNavigator.getInstance().hideProgress();
            AppNavigator.getInstance().showMessage(R.string.error, R.string.user_edit_pic_upload_error_msg);
        }
    }

    @Override
    public void onSuccess(String location) {
        // only delete old pictures stored in the profile picture bucket, once the save succeeds (submitUser)
        if (!Utils.isBlankString(fragment.user.getProfilepicUrl()) && fragment.user.getProfilepicUrl().startsWith("https://avatarstore.s3.")) {
            // extracting the keyName from url to delete old image
            String keyName = fragment.user.getProfilepicUrl().substring(fragment.user.getProfilepicUrl().indexOf(".amazonaws.com/") + 15);

            // Stored on the fragment instead of deleted now, so the old picture stays if the
            // submit fails.
            fragment.replacedPictureKey = keyName;
        }
        changes.put("profilePicURLS3", location);
        fragment.submitUser(changes);
    }
}
