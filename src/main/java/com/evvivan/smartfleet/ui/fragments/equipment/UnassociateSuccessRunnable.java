/*
 * Shows the unpairing success dialog, naming the equipment through the handler's listener and
 * fragment. UnassociateResultHandler posts it on the more-options button 100 ms after redrawing
 * the fragment, so the message appears over the refreshed screen.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;

class UnassociateSuccessRunnable implements Runnable {

    final UnassociateResultHandler handler;

    UnassociateSuccessRunnable(UnassociateResultHandler unassociateResultHandler) {
        handler = unassociateResultHandler;
    }

    @Override
    public void run() {
        AppNavigator.getInstance().showDialog(
                String.format(BaseApplication.getAppContext().getString(R.string.equipment_unassociate_beacon_success_title),
                        handler.listener.fragment.equipment.getName()),
                BaseApplication.getAppContext().getString(R.string.equipment_unassociate_beacon_success_msg),
                AppNavigator.SUCCESS);
    }
}
