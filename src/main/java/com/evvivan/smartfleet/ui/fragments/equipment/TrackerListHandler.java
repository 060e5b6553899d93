/*
 * Receives one page of the tracker list and appends it to the shared equipmentList under LOCK,
 * creating the list on first use. While more trackers remain it requests the next page. After the
 * last page it starts the dropped-locations load from offset 0, which ends in the list and marker
 * refresh. On failure it stores the offset for a retry and shows the error state.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

import java.util.ArrayList;
import java.util.List;

class TrackerListHandler extends CommunicationHandler {
    final EquipmentLiveFragment fragment;
    final int offset;
    final int limit;

    TrackerListHandler(EquipmentLiveFragment fragment, int offset, int limit) {
        this.fragment = fragment;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Failure
            case 0:
                fragment.apiCallInProgress = false;
                // if an offset is given, but has failed, we need to show error, and stop further execution.
                fragment.trackerOffset = offset;
                // The retry callback repeats this same page, and trackerOffset lets
                // onConnectivityChanged resume from this page on reconnect.
                fragment.showErrorState(new TrackerListRetryCallback(this));
                break;

            // Success
            case 1: {
                fragment.trackerOffset = -1;
                synchronized (EquipmentLiveFragment.LOCK) {
                    // Create if it is not created already.
                    if (fragment.equipmentList == null) {
                        fragment.equipmentList = new ArrayList();
                    }

                    List assets = fragment.trackerListCommTask.getTrackerList();
                    if (assets != null && !assets.isEmpty()) {
                        fragment.equipmentList.addAll(assets);
                    }
                }

                // Example: with 50 per page and 75 trackers, offsets 0 and 50 are fetched. At
                // offset 50, 100 is not below 75, so dropped locations follow.
                if (offset + limit < fragment.trackerListCommTask.getTotalCount()) {
                    fragment.fetchTrackers(offset + limit);
                }
                else {
                    // Fetch dropped after all trackers are fetched.
                    fragment.fetchDroppedLocations(0, false);
                }
            }
            break;
        }
    }
}
