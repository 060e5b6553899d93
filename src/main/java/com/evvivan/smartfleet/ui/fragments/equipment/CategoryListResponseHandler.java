/*
 * Handles the server's reply to one page of the category list request and decides what the
 * fragment does next. On success it asks for the next page until offset plus limit reaches the
 * task's total. It then ends loading and either switches to uncategorised equipment when the local
 * category table is empty, or shows the data container. On error it records the failed offset. On
 * code 403 it shows the dialog from showFeatureDisabledError. Otherwise it shows a full
 * empty-state view or a banner, depending on whether categories are stored locally and whether the
 * network is up.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Message;
import android.view.View;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;

import java.util.List;

import database.DatabaseManager;

class CategoryListResponseHandler extends CommunicationHandler {
    final EquipmentCategoryFragment fragment;
    final int offset;
    final int limit;
    /**
     * Categories gathered by earlier pages; CategoryRetryCallback passes this list back so a
     * retried page appends to the same list.
     */
    final List categories;

    CategoryListResponseHandler(EquipmentCategoryFragment fragment, int offset, int limit, List categories) {
        this.fragment = fragment;
        this.offset = offset;
        this.limit = limit;
        this.categories = categories;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                // success
                fragment.categoryRetryOffset = -1;
                // Paging stops once a page reaches the total. With 120 categories, pages start at
                // 0, 50 and 100; after the page at 100, 150 is not below 120. Each next page
                // reuses the list the current task has built.
                if (offset + limit < fragment.categoryListTask.getTotalCount()) {
                    fragment.loadCategoryPage(offset + limit, fragment.categoryListTask.getCategoryList());
                } else {
                    fragment.categoryLoading = false;
                    // If category table is empty, for all in all list just
                    // show equipments in uncategorised category.
                    if (DatabaseManager.getInstance().count(EquipmentCategory.class, null) == 0) {
                        // With no categories at all, the uncategorised pseudo category becomes the
                        // selection and the list is rebuilt as an update, which loads its
                        // equipment.
                        fragment.selectedCategory = fragment.getUncategorizedCategory();
                        fragment.loadCategories(true);
                    } else {
                        fragment.dataContainer.setVisibility(View.VISIBLE);
                        fragment.noDataContainer.setVisibility(View.GONE);
                        fragment.noDataNoCreateContainer.setVisibility(View.GONE);

                        if (fragment.selectedCategory == null) {
                            fragment.initViews();
                        }
                    }
                }

                break;
            case 0:
                // error
                fragment.categoryRetryOffset = offset;
                if (getErrorCode(message) == 403) {
                    EquipmentUiHelper.showFeatureDisabledError(new SessionExpiredListener(this));
                    fragment.categoryLoading = false;
                    return;
                }

                if (DatabaseManager.getInstance().count(EquipmentCategory.class, null) == 0) {
                    fragment.emptyView.setVisibility(View.VISIBLE);
                    if (!NetworkUtils.isNetworkAvailable()) {
                        EquipmentUiHelper.showNoNetworkState(fragment.emptyView, new CategoryRetryCallback(this));
                    } else {
                        EquipmentUiHelper.showServerErrorState(fragment.emptyView);
                    }
                } else {
                    fragment.emptyView.setVisibility(View.GONE);
                    if (!NetworkUtils.isNetworkAvailable()) {
                        AppNavigator.getInstance()
                                .showBannerMessage(R.string.eq_category_no_network_banner_msg,
                                        AppNavigator.errorIcon);
                    } else {
                        AppNavigator.getInstance().showBannerMessage(R.string.et_category_sync_failed,
                                AppNavigator.errorIcon);
                    }
                }
                break;
            default:
        }
    }
}
