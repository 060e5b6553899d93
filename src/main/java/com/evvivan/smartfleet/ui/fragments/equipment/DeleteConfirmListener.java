/*
 * Runs when the delete confirmation is accepted. It dismisses the dialog and stops with a
 * no-network error when offline. Otherwise it shows a progress message naming the equipment and
 * enqueues a delete task for its id, whose reply goes to a DeleteResultHandler built around this
 * listener.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;
import android.view.View;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.equipments.DeleteEquipmentCommTask;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Gives access to the fragment and its equipment; DeleteResultHandler reaches the fragment
     * through this field.
     */
    final OptionClickListener listener;
    /**
     * The clicked option row, whose context is used to build the result dialogs.
     */
    final View anchorView;

    DeleteConfirmListener(OptionClickListener clickListener, View anchorView) {
        this.listener = clickListener;
        this.anchorView = anchorView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showErrorMessage(R.string.no_network_msg, AppNavigator.NO_NETWORK);
            return;
        }

        AppNavigator.getInstance().showProgress(
                String.format(BaseApplication.getAppContext().getString(R.string.equipment_delete_progress),
                        listener.fragment.equipment.getName()));
        DeleteResultHandler handler = new DeleteResultHandler(this);

        CommunicationService.getInstance()
                .enqueue(new DeleteEquipmentCommTask(listener.fragment.equipment.getEquipmentId(), handler));
    }
}
