/*
 * Handles the Yes button of the delete confirmation. When offline, it plays the row's swipe cancel
 * animation and shows a no-network dialog. Otherwise it shows progress and enqueues a server
 * request for the asset, with a DeleteResponseHandler to receive the answer. The fields are
 * package-visible because that handler reads all three.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets;

import android.content.DialogInterface;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.trackee.AssetRefreshCommTask;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;

/**
 * Delete confirm dialog listener. Sends the delete request to back office.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final Asset trackee;

    /**
     * Null when the delete came from the row menu rather than a swipe.
     */
    final SwipeListViewActionListener swipeListener;

    final AssetsListFragment fragment;

    DeleteConfirmListener(final AssetsListFragment fragment, final SwipeListViewActionListener swipeListener,
        final Asset trackee) {
        this.fragment = fragment;
        this.swipeListener = swipeListener;
        this.trackee = trackee;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();

        if (!NetworkUtils.isConnected()) {
            if (swipeListener != null) {
                swipeListener.showRightCancelAnimation();
            }

            AppNavigator.getInstance().showDialog(R.string.delete_asset_header, R.string.no_network_operation_fail_msg);

            return;
        }

        // This progress is dismissed by showDeleteSuccessDialog on success or by the response
        // handler on failure.
        AppNavigator.getInstance().showProgress(R.string.delete_asset_progress);
        CommunicationService.getInstance()
            .enqueue(new AssetRefreshCommTask(trackee, new DeleteResponseHandler(this)));
    }
}
