package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.ProfilePicUploader;
import com.evvivan.smartfleet.utility.Utils;

import java.util.HashMap;

class PictureUploadCallback implements ProfilePicUploader.UploadCallback2 {
    final EditDriverFragment fragment;
    final HashMap map;

    PictureUploadCallback(EditDriverFragment fragment, HashMap map) {
        this.fragment = fragment;
        this.map = map;
    }

    @Override
    public void onFailure(Exception ex) {
        // The picture is dropped first, so a retry sends only the remaining changes. If nothing
        // else remains, only the error is shown.
        map.remove("profilePicURLS3");
        if (!map.isEmpty()) {
            // we have other data to be uploaded, ask whether to go ahead.
            AppNavigator.getInstance().hideProgress();
            AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.driver_edit_pic_upload_error_msg_proceed,
                    R.string.yes,
                    new RetryUploadListener(this),
                    R.string.no,
                    new CancelUploadListener(this)
            );
        } else {
            AppNavigator.getInstance().hideProgress();
            AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.driver_edit_pic_upload_error_msg);
        }
    }

    @Override
    public void onSuccess(String fileUrl) {
        // A previous picture under the checked prefix is deleted once the update succeeds
        // (submitUpdate). For a host ending in .amazonaws.com with path drivers/7.jpg, the key is
        // drivers/7.jpg.
        if (!Utils.isBlankString(fragment.driver.getProfilepicUrl())
                && fragment.driver.getProfilepicUrl().startsWith("https://fleet-photos.s3.")) {

            // extract the key previous s3 file.

            String keyToDelete = fragment.driver.getProfilepicUrl().substring(
                    fragment.driver.getProfilepicUrl().indexOf(".amazonaws.com/")
                            + ".amazonaws.com/".length());
            fragment.replacedPictureKey = keyToDelete;
        }
        map.put("profilePicURLS3", fileUrl);
        fragment.submitUpdate(map);
    }
}
