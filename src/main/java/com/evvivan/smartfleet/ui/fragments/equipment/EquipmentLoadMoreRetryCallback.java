/*
 * Retry for a failed later page of equipment: shows the loading row again and refetches the page
 * at the offset that failed.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

class EquipmentLoadMoreRetryCallback implements EquipmentUiHelper.OnRetryListener {
    final EquipmentListResponseHandler handler;

    EquipmentLoadMoreRetryCallback(EquipmentListResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRetry() {
        handler.fragment.showLoadingAndLoadEquipment(handler.offset);
    }
}
