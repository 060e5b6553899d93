/*
 * Retry button action for a failed tracker page: it refetches the offset that the failed handler
 * held.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

class TrackerListRetryCallback implements EquipmentUiHelper.OnRetryListener {
    final TrackerListHandler handler;

    TrackerListRetryCallback(TrackerListHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRetry() {
        handler.fragment.fetchTrackers(handler.offset);
    }
}
