package com.evvivan.smartfleet.ui.fragments.equipment;

import java.util.ArrayList;
import java.util.Iterator;

import app.AppNavigator;

import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import database.DataQueryListener;
import database.DatabaseManager;

/**
 * Appends DB rows to fragment.categoryList. refresh is passed on to refreshCategoryList.
 */
class CategoryQueryCallback implements DataQueryListener {
    final EquipmentCategoryFragment fragment;
    final boolean refresh;

    CategoryQueryCallback(EquipmentCategoryFragment fragment, boolean refresh) {
        this.fragment = fragment;
        this.refresh = refresh;
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onQueryStarted() {
    }

    @Override
    public void onResult(ArrayList rows) {
        if (!rows.isEmpty()) {
            Iterator iterator = rows.iterator();
            while (iterator.hasNext()) {
                EquipmentCategory category = (EquipmentCategory) iterator.next();
                fragment.categoryList.add(category);
                // Inside a category, each row is followed by its direct subcategories sorted by
                // name, read synchronously on this callback's thread.
                if (fragment.selectedCategory != null) {
                    // Inside a category, list its sub-categories too.
                    DatabaseManager db = DatabaseManager.getInstance();
                    String currentCategory = category.getCategoryId();
                    String whereClause = "PARENT_CAT_ID='" + String.valueOf(currentCategory).replace("'", "''") + "'";
                    ArrayList subCats = db.queryList(EquipmentCategory.class, whereClause, "NAME ASC");
                    if (!subCats.isEmpty()) {
                        fragment.categoryList.addAll(subCats);
                    }
                }
            }

            // At the root, the root row goes first and uncategorized last, and only when the query
            // returned rows.
            if (fragment.selectedCategory == null) {
                fragment.categoryList.add(0, fragment.getRootCategory());
                fragment.categoryList.add(fragment.getUncategorizedCategory());
            }
        }

        // Posted to the main thread even for an empty result, so the list view is still updated.
        AppNavigator.getInstance().postToMain(new CategoryQueryRunnable(this));
    }
}
