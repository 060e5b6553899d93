package com.evvivan.smartfleet.ui.fragments.equipment;

/**
 * Runs on the main thread and hands refresh to refreshCategoryList, deciding whether equipment is
 * refreshed too.
 */
class CategoryQueryRunnable implements Runnable {
    final CategoryQueryCallback handler;

    CategoryQueryRunnable(CategoryQueryCallback handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // A list that a later load has replaced is not shown: that load's own callback shows its list.
        if (handler.fragment.categoryList == handler.list) {
            handler.fragment.refreshCategoryList(handler.refresh);
        }
    }
}
