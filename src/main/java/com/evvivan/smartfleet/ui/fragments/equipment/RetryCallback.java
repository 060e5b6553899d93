/*
 * Retries a failed later page by showing the footer spinner and refetching at the handler's failed
 * offset.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

class RetryCallback implements EquipmentUiHelper.OnRetryListener {

    final EquipmentListHandler handler;

    RetryCallback(EquipmentListHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRetry() {
        handler.fragment.showLoadingAndFetch(handler.offset);
    }
}
