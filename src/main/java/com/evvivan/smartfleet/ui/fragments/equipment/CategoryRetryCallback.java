/*
 * Retry for a failed category page: requests the same offset again and appends to the categories
 * gathered so far.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

class CategoryRetryCallback implements EquipmentUiHelper.OnRetryListener {
    final CategoryListResponseHandler handler;

    CategoryRetryCallback(CategoryListResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRetry() {
        handler.fragment.loadCategoryPage(handler.offset, handler.categories);
    }
}
