/*
 * Reacts to the unpairing reply. On success (what 1), it clears the equipment's beacon id, MAC
 * address and serial number locally, redraws the fragment, and then shows a success dialog 100 ms
 * later. Any other what shows a failure dialog naming the equipment.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Message;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.R;

class UnassociateResultHandler extends CommunicationHandler {
    final OptionClickListener listener;

    UnassociateResultHandler(OptionClickListener clickListener) {
        listener = clickListener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            listener.fragment.equipment.setBleId(null);
            listener.fragment.equipment.setMacAddress(null);
            listener.fragment.equipment.setBleSerialNumber(null);
            // Redrawing after clearing the fields makes the dot, more-options button and tab count
            // follow the now-empty beacon id.
            listener.fragment.initViews();
            listener.fragment.moreOptionsButton.postDelayed(
                    new UnassociateSuccessRunnable(UnassociateResultHandler.this), 100);
        } else {
            AppNavigator.getInstance()
                    .showDialog(
                            String.format(
                                    BaseApplication.getAppContext().getString(R.string.equipment_unassociate_beacon_failure_title),
                                    listener.fragment.equipment.getName()),
                            BaseApplication.getAppContext().getString(R.string.equipment_unassociate_beacon_failure_msg),
                            AppNavigator.FAILURE);
        }
    }
}
