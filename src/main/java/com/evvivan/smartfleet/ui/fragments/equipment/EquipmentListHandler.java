/*
 * Receives the result of one equipment-list fetch and updates the fragment that started it. One
 * handler is created per request with that request's offset. A failure at offset 0 leads to the
 * full-screen state with EmptyStateCallback, and a failure at a later offset leads to the footer
 * error with RetryCallback. Both callbacks read the fragment and offset back from this handler.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;

import java.util.ArrayList;
import java.util.List;

class EquipmentListHandler extends CommunicationHandler {

    final EquipmentListFragment fragment;
    final int offset;

    EquipmentListHandler(EquipmentListFragment fragment, int offset) {
        super();
        this.fragment = fragment;
        this.offset = offset;
    }

    @Override
    public void handleMessage(Message msg) {
        // what 0 means failure and 1 means success; any other code is ignored.
        switch (msg.what) {
            // Failure
            case 0:
                fragment.pendingOffset = offset;
                if (offset == 0) {
                    // This is a fresh load
                    fragment.showEmptyState(new EmptyStateCallback(this));
                } else {
                    fragment.showErrorState(new RetryCallback(this));
                }
                break;
            // Success
            case 1:
                // Success clears the pending retry, so a later connectivity change does not
                // refetch.
                fragment.pendingOffset = -1;
                if (fragment.equipmentList == null) {
                    fragment.equipmentList = new ArrayList();
                }

                List<EquipmentLocation> result = fragment.fetchTask.getEquipmentList();
                if (result != null && !result.isEmpty()) {
                    // The page is added to the accumulated list before showEquipmentList runs,
                    // because that method checks the list to decide whether the empty view shows.
                    fragment.equipmentList.addAll(fragment.fetchTask.getEquipmentList());
                }
                fragment.showEquipmentList(result);
                break;
        }
    }
}
