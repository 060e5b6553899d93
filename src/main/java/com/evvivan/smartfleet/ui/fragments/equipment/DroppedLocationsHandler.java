/*
 * Receives one page of the dropped-locations request and merges it into the fragment's shared
 * equipmentList. On success it either requests the next page or, after the last page, refreshes
 * the list, distances and markers. On failure it records the failed offset so the page can be
 * retried. The fragment fields it writes (droppedOffset, apiCallInProgress, equipmentList) are
 * also read by the fragment's connectivity and GPS callbacks.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.dbobjects.equipments.AssetEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;

import java.util.Iterator;
import java.util.List;

class DroppedLocationsHandler extends CommunicationHandler {
    final EquipmentLiveFragment fragment;
    final int offset;
    final boolean resync;
    final int limit;

    DroppedLocationsHandler(EquipmentLiveFragment fragment, int offset, boolean resync, int limit) {
        this.fragment = fragment;
        this.offset = offset;
        this.resync = resync;
        this.limit = limit;
    }

    @Override
    public void handleMessage(Message msg) {
        // Results that arrive after the fragment has left its activity are dropped, because the
        // views they would update are gone.
        if (fragment.isDetached() || fragment.isRemoving() || !fragment.isAdded()) {
            return;
        }

        switch (msg.what) {
            // Failure
            case 0:
                fragment.apiCallInProgress = false;
                // if an offset is given, but has failed, we need to show error, and stop further execution.
                fragment.droppedOffset = offset;
                // The retry callback repeats this same page with the same resync flag, and
                // droppedOffset lets onConnectivityChanged resume from this page when the network
                // returns.
                fragment.showErrorState(new DroppedLocationsRetryCallback(this));
                break;

            // Success
            case 1: {
                // -1 marks that no dropped-locations page is waiting to be retried.
                fragment.droppedOffset = -1;
                synchronized (EquipmentLiveFragment.LOCK) {
                    // If it is a sync call on first offset, and list has non trailer content, remove them.
                    if (offset == 0 && resync && fragment.equipmentList != null && !fragment.equipmentList.isEmpty()) {
                        // Only the first page of a resync removes the old dropped entries, and
                        // trackers (AssetEquipment) are kept. The new pages then replace the old
                        // entries instead of duplicating them.
                        Iterator <EquipmentLocation > iterator = fragment.equipmentList.iterator();
                        while (iterator.hasNext()) {
                            EquipmentLocation item = iterator.next();
                            if (!(item instanceof AssetEquipment)) {
                                iterator.remove();
                            }
                        }
                    }

                    List droppedLocations = fragment.droppedLocationsCommTask.getLiveMapItems();
                    if (droppedLocations != null && !droppedLocations.isEmpty()) {
                        fragment.equipmentList.addAll(droppedLocations);
                    }
                }

                // With a limit of 50 and a total of 120, pages at offsets 0, 50 and 100 are
                // fetched. At offset 100, 150 is not below 120, so this page ends the chain.
                if (offset + limit < fragment.droppedLocationsCommTask.getTotalCount()) {
                    // Fetch the next page.
                    fragment.fetchDroppedLocations(offset + limit, resync);
                }
                else {
                    // If it was not a sync call, only then start the refresh timer
                    if (!resync) {
                        // The refresh timer is started only after the initial load, because a
                        // resync runs while the timer is already active.
                        fragment.startRefreshTimer();
                    }

                    // For an initial load, false also collapses the bottom sheet. A resync leaves
                    // the sheet where the user put it.
                    fragment.updateListVisibility(resync);
                    fragment.recalculateAllDistances();
                    // An initial load passes true and redraws at once. A resync passes false, so
                    // the redraw goes through the throttle in refreshMarkers.
                    fragment.refreshMarkers(!resync);
                    fragment.apiCallInProgress = false;
                }
            }
            break;
        }
    }
}
