/*
 * Lets the user retry from the full-screen empty state: it shows the loading message again and
 * refetches the list from offset 0.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import com.evvivan.smartfleet.R;

class EmptyStateCallback implements EquipmentUiHelper.OnRetryListener {

    final EquipmentListHandler handler;

    EmptyStateCallback(EquipmentListHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRetry() {
        handler.fragment.emptyView.showLoading(R.string.et_equipment_list_loading_msg);
        handler.fragment.fetchEquipmentList(0);
    }
}
