/*
 * Handles the server's answer to a delete request and reaches the asset, swipe listener and
 * fragment through its DeleteConfirmListener. A what of 1 means success: the asset is removed from
 * the local database, then the row's done animation plays or the success dialog is shown. Any
 * other value is a failure, and the handler picks a dialog from the error.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.R;

import app.AppNavigator;

import database.DatabaseManager;

/**
 * Response handler for deleting asset.
 */
class DeleteResponseHandler extends CommunicationHandler {

    final DeleteConfirmListener confirmListener;

    DeleteResponseHandler(final DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void handleMessage(final Message msg) {
        // The local row is deleted before the fragment check, so the database is updated even when
        // the screen is gone.
        if (msg.what == 1) {

            // Delete from database.
            DatabaseManager.getInstance().delete(confirmListener.trackee);

            if (confirmListener.fragment.getActivity() == null || confirmListener.fragment.isDetached()) {
                return;
            }

            if (confirmListener.swipeListener != null) {
                // The success dialog waits for the animation to end through
                // DeleteAnimationListener.
                confirmListener.swipeListener.showRightDoneAnimation(new DeleteAnimationListener(this));
            } else {
                // Show delete success message.
                confirmListener.fragment.showDeleteSuccessDialog();
            }
        } else {
            if (confirmListener.fragment.getActivity() == null || confirmListener.fragment.isDetached()) {
                return;
            }

            // Show delete failed message.
            if (confirmListener.swipeListener != null) {
                confirmListener.swipeListener.showRightCancelAnimation();
            }

            AppNavigator.getInstance().dismissProgress();

            // An error code of 403 shows the feature-disabled dialog. A CommunicationException
            // with the code "1017" shows the not-found dialog, whose OK forces a full trackee
            // resync and a reload. Anything else gets a generic failure dialog.
            if (CommunicationHandler.getErrorCode(msg) == 403) {
                confirmListener.fragment.showFeatureDisabledDialog();
            } else if (msg.obj instanceof CommunicationException && "1017" // NON-NLS
                .equals(((CommunicationException) msg.obj).errorCode)) {
                AppNavigator.getInstance()
                    .showDialog(R.string.error, R.string.asset_not_found_err, R.string.ok,
                        new AssetNotFoundListener(this));
            } else {
                AppNavigator.getInstance().showDialog(R.string.delete_asset_header, R.string.delete_asset_error,
                    R.string.ok, null);
            }
        }
    }
}
