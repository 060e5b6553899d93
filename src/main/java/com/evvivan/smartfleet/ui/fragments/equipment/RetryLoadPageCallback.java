/*
 * Retry action for a failed later page. loadMore reuses the handler's offset and shows the loading
 * row again unless a request is running.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

class RetryLoadPageCallback implements EquipmentUiHelper.ErrorStateCallback {

    final LocationHistoryHandler handler;

    RetryLoadPageCallback(LocationHistoryHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRetry() {
        handler.fragment.loadMore(handler.page);
    }
}
