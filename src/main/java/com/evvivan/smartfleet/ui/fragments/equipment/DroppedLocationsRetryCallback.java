/*
 * Retry button action for a failed dropped-locations page: it refetches the offset and resync flag
 * held by the handler that failed.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

class DroppedLocationsRetryCallback implements EquipmentUiHelper.OnRetryListener {
    final DroppedLocationsHandler handler;

    DroppedLocationsRetryCallback(DroppedLocationsHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRetry() {
        handler.fragment.fetchDroppedLocations(handler.offset, handler.resync);
    }
}
