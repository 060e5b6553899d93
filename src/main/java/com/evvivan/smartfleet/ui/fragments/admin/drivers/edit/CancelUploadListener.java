package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import android.content.DialogInterface;

class CancelUploadListener implements DialogInterface.OnClickListener {
    final PictureUploadCallback callback;

    CancelUploadListener(PictureUploadCallback callback) {
        this.callback = callback;
    }

    @Override // User cancellation, do not go ahead with the request.
    public void onClick(DialogInterface dialog, int which) {
        // Progress was already hidden and nothing is sent; the edits remain unsaved.
        dialog.dismiss();
    }
}
