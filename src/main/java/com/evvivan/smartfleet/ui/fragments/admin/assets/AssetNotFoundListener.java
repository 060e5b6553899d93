/*
 * When the back office reports the asset as missing, the OK button of this error dialog marks
 * trackees for a full resync, closes the dialog and reruns the fragment's group-then-asset
 * loading, so the list is rebuilt from fresh data.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets;

import android.content.DialogInterface;

import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;

/**
 * Asset not found on back office callback.
 */
class AssetNotFoundListener implements DialogInterface.OnClickListener {

    private final DeleteResponseHandler handler;

    AssetNotFoundListener(final DeleteResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        TrackeeManager.getInstance().resetTrackeeForFullSync();

        dialog.dismiss();

        handler.confirmListener.fragment.loadGroupList();
    }
}
