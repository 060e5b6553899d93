package com.evvivan.smartfleet.ui.fragments.equipment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.AppNavigator;

import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import database.DataQueryListener;
import database.DatabaseManager;

/**
 * Appends DB rows to the categoryList that was current when the query started (a later
 * loadCategories replaces it, and a late callback must not add its rows to the new list a second
 * time). refresh is passed on to refreshCategoryList.
 */
class CategoryQueryCallback implements DataQueryListener {
    final EquipmentCategoryFragment fragment;
    final boolean refresh;
    final List list;

    CategoryQueryCallback(EquipmentCategoryFragment fragment, boolean refresh) {
        this.fragment = fragment;
        this.refresh = refresh;
        this.list = fragment.categoryList;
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
                list.add(category);
                // Inside a category, each row is followed by its direct subcategories sorted by
                // name, read synchronously on this callback's thread.
                if (fragment.selectedCategory != null) {
                    // Inside a category, list its sub-categories too.
                    DatabaseManager db = DatabaseManager.getInstance();
                    String currentCategory = category.getCategoryId();
                    String whereClause = "PARENT_CAT_ID='" + String.valueOf(currentCategory).replace("'", "''") + "'";
                    ArrayList subCats = db.queryList(EquipmentCategory.class, whereClause, "NAME ASC");
                    if (!subCats.isEmpty()) {
                        list.addAll(subCats);
                    }
                }
            }

            // At the root, the root row goes first and uncategorized last, and only when the query
            // returned rows.
            if (fragment.selectedCategory == null) {
                list.add(0, fragment.getRootCategory());
                list.add(fragment.getUncategorizedCategory());
            }
        }

        // Posted to the main thread even for an empty result, so the list view is still updated.
        AppNavigator.getInstance().postToMain(new CategoryQueryRunnable(this));
    }
}
