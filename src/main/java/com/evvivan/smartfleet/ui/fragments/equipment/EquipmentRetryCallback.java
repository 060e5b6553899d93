/*
 * Retry for a failed first page of equipment, which reloads the list from offset 0.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

class EquipmentRetryCallback implements EquipmentUiHelper.OnRetryListener {
    final EquipmentListResponseHandler handler;

    EquipmentRetryCallback(EquipmentListResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRetry() {
        handler.fragment.loadEquipmentPage(0);
    }
}
