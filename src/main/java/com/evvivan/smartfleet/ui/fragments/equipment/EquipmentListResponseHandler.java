/*
 * Applies one page of the equipment list response to the fragment, after checking that the page
 * still belongs to the current selection; results for a category or quick filter no longer
 * selected are dropped. A success replaces the list on the first page or appends later pages,
 * fills the pseudo-category caches and counts, and hands the page on for display. An error records
 * the offset for reconnect, shows a dialog on 403, or installs a retry on the adapter.
 * equipmentLoading is cleared on each path past the first check.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchEquipmentListCommTask.EquipmentListQuery;
import com.evvivan.smartfleet.utility.AssociationStatus;

import java.util.ArrayList;
import java.util.List;

class EquipmentListResponseHandler extends CommunicationHandler {
    final EquipmentCategoryFragment fragment;
    final EquipmentListQuery query;
    final int offset;

    EquipmentListResponseHandler(EquipmentCategoryFragment fragment, EquipmentListQuery query, int offset) {
        this.fragment = fragment;
        this.query = query;
        this.offset = offset;
    }

    @Override
    public void handleMessage(Message message) {
        // This compares the handler's own query, so an answer for another category returns before
        // any state is touched.
        if (query.getCategoryId() != null && fragment.selectedCategory != null && !query.getCategoryId()
                .equals(fragment.selectedCategory.getCategoryId())) {
            return;
        }

        // The newest enqueued task, which can differ from this handler's; its query and results
        // are used from here on.
        EquipmentListQuery pageQuery = fragment.equipmentListTask.getQueryBuilder();
        if (pageQuery.getCategoryId() != null) {
            if (fragment.selectedCategory == null || !pageQuery.getCategoryId()
                    .equals(fragment.selectedCategory.getCategoryId())) {
                FileLogger.debug("EquipmentCategoryFragment",
                        "makeEquipmentListCall result pageCategory changed");
                // changed since task enqueued
                fragment.equipmentLoading = false;
                return;
            }
        }

        if (pageQuery.getQuickFilter() != null) {
            if (pageQuery.getQuickFilter().equals(AssociationStatus.UNASSOCIATED)) {
                if (fragment.selectedCategory == null || !fragment.selectedCategory.getCategoryId()
                        .equals("UNASSOCIATED_CATEGORY_ID")) {
                    FileLogger.debug("EquipmentCategoryFragment",
                            "makeEquipmentListCall result page unassociated category changed");
                    // changed since task enqueued
                    fragment.equipmentLoading = false;
                    return;
                }
            } else if (pageQuery.getQuickFilter().equals(AssociationStatus.UNCATEGORIZED)) {
                if (fragment.selectedCategory == null || !fragment.selectedCategory.getCategoryId()
                        .equals("UNCATEGORIZED_CATEGORY_ID")) {
                    FileLogger.debug("EquipmentCategoryFragment",
                            "makeEquipmentListCall result page uncategorized category changed");
                    // changed since task enqueued
                    fragment.equipmentLoading = false;
                    return;
                }
            }
        }

        switch (message.what) {
            case 1:
                // success
                fragment.equipmentRetryOffset = -1;
                // The first page replaces the list and later pages append, so a reload at offset 0
                // does not duplicate rows.
                if (fragment.equipmentList == null) {
                    fragment.equipmentList = new ArrayList();
                } else if (offset == 0) {
                    fragment.equipmentList.clear();
                }

                List pageList = fragment.equipmentListTask.getEquipmentList();
                if (pageList != null && !pageList.isEmpty()) {
                    fragment.equipmentList.addAll(fragment.equipmentListTask.getEquipmentList());
                }

                if (pageQuery.getQuickFilter() != null) {
                    if (pageQuery.getQuickFilter().equals(AssociationStatus.UNASSOCIATED)) {
                        // The cache shares the list object with equipmentList, and the badge shows
                        // the server's total rather than the loaded count.
                        fragment.unassociatedEquipments = fragment.equipmentList;
                        fragment.unassociatedCount = fragment.equipmentListTask.getTotalCount();
                        fragment.categoryAdapter.setUncategorizedItemCount(fragment.unassociatedCount);
                    } else if (pageQuery.getQuickFilter().equals(AssociationStatus.UNCATEGORIZED)) {
                        fragment.uncategorizedEquipments = fragment.equipmentList;
                        fragment.uncategorizedCount = fragment.equipmentListTask.getTotalCount();
                        fragment.categoryAdapter.setUncategorizedItemCount(fragment.uncategorizedCount);
                        // Uncategorised equipment is not appended here. initViews rebuilds the
                        // screen, and refreshCategoryList then shows the cached list.
                        fragment.initViews();
                        fragment.equipmentLoading = false;
                        return;
                    }
                }

                fragment.categoryAdapter.removeProgress();
                fragment.loadEquipmentListData(pageList);

                break;
            case 0:
                // error
                fragment.equipmentRetryOffset = offset;
                if (getErrorCode(message) == 403) {
                    EquipmentUiHelper.showFeatureDisabledError(new EquipmentSessionExpiredListener(this));
                    fragment.equipmentLoading = false;
                    return;
                }

                // A failed first page gets a retry that reloads from 0; a failed later page gets a
                // load-more retry at the same offset.
                if (offset == 0) {
                    fragment.categoryAdapter.setErrorListener(new EquipmentRetryCallback(this));
                } else {
                    fragment.categoryAdapter.setRetryListener(new EquipmentLoadMoreRetryCallback(this));
                }
                break;
            default:
        }
        fragment.equipmentLoading = false;
    }
}
