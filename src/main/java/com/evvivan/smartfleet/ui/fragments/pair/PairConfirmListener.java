package com.evvivan.smartfleet.ui.fragments.pair;

import android.content.DialogInterface;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.pair.VehiclePairCommTask;
import com.evvivan.smartfleet.utility.pojo.PairedVehicle;
import com.evvivan.framework.communication.CommunicationService;

/**
 * receives event from the pair confirmation dialog and fires the API call if required.
 */
class PairConfirmListener implements DialogInterface.OnClickListener {
    // {@link VehicleSelectionFragment} object
    final VehicleSelectionFragment fragment;

    // {@link PairedVehicle} object representing the vehicle user has tried
    // to pair with
    final PairedVehicle vehicle;

    /**
     * Constructor for PairConfirmListener.
     *
     * @param fragment {@link VehicleSelectionFragment} object
     * @param vehicle  {@link PairedVehicle} object representing the vehicle user has tried to pair
     *                 with
     */
    PairConfirmListener(VehicleSelectionFragment fragment, PairedVehicle
            vehicle) {
        // The vehicle is fixed when the dialog is created and does not follow later list reloads.
        this.fragment = fragment;
        this.vehicle = vehicle;
    }

    /**
     * called when user confirms the pairing dialog.
     */
    @Override
    public void onClick(DialogInterface d, int which) {
        // The dialog closes before the network check, so going offline ends with only the error
        // dialog.
        d.dismiss();

        if (!NetworkUtils.isConnected()) {
            AppNavigator.getNavigator().showErrorDialog(R.string.vehicle_pair_pairing_error_title,
                    R.string.no_network_msg);
            return;
        }

        // Written into the fragment's field because PairResultHandler reads pairingInfo from there
        // when the response arrives.
        fragment.pairingInfo = UserManager.getCurrentUser();
        if (fragment.pairingInfo == null) {
            AppNavigator.getNavigator().showToast(R.string.unexpected_error_msg);
            return;
        } else if (fragment.pairingInfo.isPaired && vehicle.vehicleId.equals(
                fragment.pairingInfo.getPairedVehicleId
                        ())) {
            // Already paired to this vehicle: the screen is left without sending a request.
            fragment.returnToDashboard();
            return;
        }

        // pair the vehicle
        AppNavigator.getNavigator().showProgress(String.format(BaseApplication.getAppContext()
                        .getString(R.string.vehicle_pair_pairing),
                vehicle.vehicleName));
        // The flag is false here for pairing; the unpair request in the fragment passes true.
        VehiclePairCommTask vehiclePairCommTask = new VehiclePairCommTask(vehicle.vehicleId, false,
                new PairResultHandler(this));

        CommunicationService.getInstance().enqueue(vehiclePairCommTask);
    }
}
