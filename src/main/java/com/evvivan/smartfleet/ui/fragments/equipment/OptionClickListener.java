/*
 * Handles a pick from the more-options popup. It clears overlays, dismisses the popup, and matches
 * the chosen label, ignoring case, against the two option strings. Unpairing immediately enqueues
 * an UpdatePairingCommTask for the equipment and beacon ids. Deletion first opens a confirmation
 * dialog whose delete button runs DeleteConfirmListener.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.view.View;
import android.widget.AdapterView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.equipments.UpdatePairingCommTask;

import java.util.ArrayList;

class OptionClickListener implements AdapterView.OnItemClickListener {

    final EquipmentDetailFragment fragment;
    /**
     * The same list the popup adapter shows, so a row position indexes its label.
     */
    final ArrayList<String> items;

    OptionClickListener(EquipmentDetailFragment fragment, ArrayList<String> options) {
        this.fragment = fragment;
        items = options;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AppNavigator.getInstance().clearOverlays();
        fragment.optionsPopup.dismiss();
        String selectedOption = items.get(position);

        // A label matching neither option does nothing beyond closing the popup.
        if (selectedOption.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.equipment_unassociate_beacon))) {
            CommunicationService.getInstance().enqueue(
                    new UpdatePairingCommTask(fragment.equipment.getEquipmentId(), fragment.equipment.getBleId(),
                            new UnassociateResultHandler(OptionClickListener.this)));
        } else if (selectedOption.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.equipment_delete_label))) {
            // Stored on the fragment so teardown dismisses it; the clicked row is passed on so its
            // context can build later dialogs.
            fragment.activeDialog = new AppDialog.Builder(view.getContext())
                    .setTitle(
                            String.format(BaseApplication.getAppContext().getString(R.string.equipment_delete_title),
                                    fragment.equipment.getName()))
                    .setMessage(
                            String.format(BaseApplication.getAppContext().getString(R.string.equipment_delete_message),
                                    fragment.equipment.getName()))
                    .setConfirmButton(R.string.delete, new DeleteConfirmListener(this, view))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }
}
