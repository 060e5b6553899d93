/*
 * Retry action for a failed first page: switches the empty view back to its loading message and
 * requests offset 0 again.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import com.evvivan.smartfleet.R;

class ReloadFirstPageCallback implements EquipmentUiHelper.ErrorStateCallback {

    final LocationHistoryHandler handler;

    ReloadFirstPageCallback(LocationHistoryHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRetry() {
        handler.fragment.noDataView.showLoading(R.string.equipment_location_history_loading);
        handler.fragment.loadPage(0);
    }
}
