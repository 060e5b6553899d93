/*
 * Handles the server's reply to a pairing request started by PairConfirmListener, working on that
 * listener's fragment and vehicle. On code 1 it clears a home-screen flag and deletes the local
 * record of a different, previously paired vehicle. It then stores the new pairing on the
 * fragment's UserRecord, saves it, records the device serial number and registers it, and only if
 * the screen is still visible shows a snackbar and returns to the dashboard. On code 0 it shows an
 * error dialog when visible, and any other code goes to the base handler.
 */
package com.evvivan.smartfleet.ui.fragments.pair;

import android.database.DatabaseUtils;
import android.os.Message;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.handlers.PairingHandler;
import database.DatabaseManager;

/**
 * receives response to a pairing request and saves the pairing if successful.
 */
class PairResultHandler extends CommunicationHandler {
    /**
     * Gives access to the fragment and the target vehicle. The fragment's pairingInfo is read and
     * changed here, so PairConfirmListener.onClick must have loaded it before enqueuing the task.
     */
    final PairConfirmListener listener;

    PairResultHandler(PairConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * called when response is received for pairing request.
     *
     * @param msg message object
     */
    @Override
    public void
    handleMessage(Message msg) {
        // Hidden first for every result code, because PairConfirmListener showed the progress
        // before it enqueued the task.
        AppNavigator.getNavigator().hideProgress();

        switch (msg.what) {
            case 1:
                // reset the "not paired" flag on the home screen
                AppPreferences.getInstance().setBoolean("APP_HOME_NOT_PAIR_SHOWN",
                        false);

                // Deletion happens only for a non-blank old id that differs from the new one, so
                // pairing the same vehicle again keeps its record.
                if (!AppUtils.isBlankString(listener.fragment.pairingInfo.getPairedVehicleId()) &&
                        !listener.vehicle.vehicleId.equals(listener.fragment.pairingInfo
                                .getPairedVehicleId())) {
                    DatabaseManager db = DatabaseManager.getInstance();
                    String id = listener.fragment.pairingInfo.getPairedVehicleId();
                    // The id is escaped with sqlEscapeString so that it goes into the where clause
                    // as a quoted SQL literal.
                    db.delete(VehicleRecord.class, "TRACKEE_ID=" + DatabaseUtils.sqlEscapeString(id));
                }

                listener.fragment.pairingInfo.setPairedVehicleId(listener.vehicle.vehicleId);
                listener.fragment.pairingInfo.isPaired = true;
                listener.fragment.pairingInfo.setVehicleName(listener.vehicle.vehicleName);
                // Saved only after all three fields are set, so the stored user holds the complete
                // new pairing.
                UserManager.saveUser(listener.fragment.pairingInfo);
                AppPreferences.getInstance().setString("MOPHO_SERIAL_NUM", listener.vehicle.deviceSerialNumber);
                PairingHandler.registerVehicle(UserManager.getCurrentUser().userId,
                        listener.vehicle.deviceSerialNumber);

                AppUtils.logMophoState(true);

                // stop if the screen is no longer visible
                if (!listener.fragment.isVisible()) {
                    return;
                }

                AppNavigator.getNavigator().showSnackbar(String.format(BaseApplication.getAppContext()
                        .getString(R.string
                                .vehicle_pair_pairing_success), listener.vehicle.vehicleName));

                listener.fragment.returnToDashboard();
                break;
            case 0:
                // Read before the visibility check. A blank result picks the generic error message
                // below instead of the server text.
                String errorMsg = AppUtils.getErrorFromMessage(msg);

                if (!listener.fragment.isVisible()) {
                    return;
                }

                if (AppUtils.isBlankString(errorMsg)) {
                    AppNavigator.getNavigator().showErrorDialog(R.string
                                    .vehicle_pair_pairing_error_title,
                            R.string.vehicle_pair_pairing_error_msg);
                } else {
                    AppNavigator.getNavigator().showErrorDialog(listener.fragment.getString(R.string
                            .vehicle_pair_pairing_error_title), errorMsg);
                }

                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
