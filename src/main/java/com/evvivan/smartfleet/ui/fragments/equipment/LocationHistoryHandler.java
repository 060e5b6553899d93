/*
 * Applies the result of one location history request to the fragment. It keeps the offset it was
 * created for, so a failure can be retried at that offset and a success can either replace or
 * append rows.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.dbobjects.equipments.EtLocationHistoryItem;

import java.util.ArrayList;
import java.util.List;

class LocationHistoryHandler extends CommunicationHandler {

    final EquipmentDetailLocationHistoryFragment fragment;
    final int page;

    LocationHistoryHandler(EquipmentDetailLocationHistoryFragment fragment, int page) {
        this.fragment = fragment;
        this.page = page;
    }

    @Override
    public void handleMessage(Message msg) {
        // Nothing is applied once the fragment is detached or being removed, and returning here
        // also skips the callCounter decrement.
        if (fragment.isDetached() || fragment.isRemoving()) {
            return;
        }

        fragment.callCounter--;
        // what 0 is the error path and 1 the success path. Any other value only lowers the
        // counter.
        switch (msg.what) {
            case 0:
                // Offset 0 failures use the full-screen error, and later ones the inline load-more
                // error.
                fragment.pendingPage = page;
                if (page == 0) {
                    fragment.showErrorState(new ReloadFirstPageCallback(this));
                } else {
                    fragment.showLoadMoreError(new RetryLoadPageCallback(this));
                }
                break;
            case 1:
                fragment.pendingPage = -1;
                List<EtLocationHistoryItem> items = fragment.historyTask.getLocationHistoryItems();

                if (fragment.items == null) {
                    fragment.items = new ArrayList<>();
                }

                // Offset 0 replaces all rows, so a reload does not duplicate them; later offsets
                // append.
                if (page == 0) {
                    fragment.items.clear();
                }

                if (items != null && !items.isEmpty()) {
                    fragment.items.addAll(items);
                }

                fragment.totalCount = fragment.historyTask.getTotalCount();
                fragment.updateList();
                break;
        }
    }
}
