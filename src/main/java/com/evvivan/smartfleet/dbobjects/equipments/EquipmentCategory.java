package com.evvivan.smartfleet.dbobjects.equipments;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;
import database.DatabaseManager;

import java.io.Serializable;

/**
 * This class represents the 'category' object fetched from the server.
 */
public class EquipmentCategory implements DatabaseEntity, EquipmentRecord, Serializable {

    /**
     * Unique ID assigned to the current category.
     */
    @SerializedName("categoryId")
    private String categoryId;

    /**
     * Name of the equipment category.
     */
    @SerializedName("name")
    private String name;

    /**
     * ID of the parent category.
     */
    @SerializedName("parentCategoryId")
    private String parentCategoryId;

    /**
     * Number of equipments available in the current category.
     */
    @SerializedName("equipmentCount")
    private Integer equipmentCount;

    /**
     * Record status of the current category.
     */
    @SerializedName("recordStatus")
    private Integer recordStatus;

    /**
     * The keys here must match the column names in getCreateTableQuery and fromCursor; a rename in
     * one place must be made in all three.
     */
    @Override
    public ContentValues getContentValues() {

        ContentValues values = new ContentValues();

        values.put("CATEGORY_ID", categoryId);
        values.put("NAME", name);
        values.put("PARENT_CAT_ID", parentCategoryId);
        values.put("EQ_COUNT", equipmentCount);
        values.put("RECORD_STATUS", recordStatus);

        return values;
    }

    @Override
    public String getCreateTableQuery() {
        // CATEGORY_ID is the primary key, which matches hasPrimaryKey, getPrimaryKeyColumns and
        // getPrimaryKeyValues.
        return "CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (CATEGORY_ID TEXT NOT NULL PRIMARY KEY, NAME TEXT, PARENT_CAT_ID TEXT, EQ_COUNT NUMBER, RECORD_STATUS NUMBER);";
    }

    @Override
    public EquipmentCategory fromCursor(Cursor cursor) {

        EquipmentCategory category = new EquipmentCategory();

        // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so the
        // cursor must select every column of the table.
        category.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("CATEGORY_ID"));
        category.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
        category.parentCategoryId = cursor.getString(cursor.getColumnIndexOrThrow("PARENT_CAT_ID"));
        // getInt yields a primitive, so these Integer fields come back from the database boxed and
        // never as the null Gson may have left.
        category.equipmentCount = cursor.getInt(cursor.getColumnIndexOrThrow("EQ_COUNT"));
        category.recordStatus = cursor.getInt(cursor.getColumnIndexOrThrow("RECORD_STATUS"));

        return category;
    }

    @Override
    public String getTableName() {
        return "EtCategory";
    }

    /**
     * Equality is by categoryId only, and the same id rule backs the table's primary key.
     * categoryId must be non-null.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EquipmentCategory that = (EquipmentCategory) o;

        return this.categoryId.equals(that.categoryId);
    }

    @Override
    public boolean hasPrimaryKey() {
        return true;
    }

    @Override
    public int hashCode() {
        return categoryId.hashCode();
    }

    /**
     * Order must match getPrimaryKeyColumns, since the two arrays are read as pairs.
     */
    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[] { categoryId };
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[] { "CATEGORY_ID" };
    }

    public String getCategoryId() {
        return categoryId;
    }

    /**
     * Gets the number of children of a category.
     *
     * @return The number of children a category has.
     */
    public int countChildren() {
        // A null id counts root categories, the ones whose PARENT_CAT_ID is NULL. SQL "= NULL"
        // would never match, which is why this case is separate.
        if (this.categoryId == null) {
            return DatabaseManager.getInstance().getCount(EquipmentCategory.class, "PARENT_CAT_ID IS NULL");

        }
        // sqlEscapeString wraps the id in quotes and doubles any embedded quote. For example, ab'c
        // becomes 'ab''c'.
        return DatabaseManager.getInstance()
                .getCount(EquipmentCategory.class, "PARENT_CAT_ID =" + DatabaseUtils.sqlEscapeString(this.categoryId));

    }

    /**
     * Gets the number of equipments in this category.
     *
     * @return The number of equipments, or 0 if unknown.
     */
    public Integer getEquipmentCount() {
        // Maps a missing count to 0, so callers never unbox a null.
        return equipmentCount == null ? 0 : equipmentCount;
    }

    public String getName() {
        return name;
    }

    public String getParentCategoryId() {
        return parentCategoryId;
    }

    public Integer getRecordStatus() {
        return recordStatus;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentCategoryId(String parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setRecordStatus(Integer recordStatus) {
        this.recordStatus = recordStatus;
    }

    /**
     * This enum represents all available record statues for a category record.
     */
    public enum RecordStatus {

        /**
         * Record is marked deleted.
         */
        DELETED,

        /**
         * Record is active.
         */
        ACTIVE,

        /**
         * Record is archived.
         */
        ARCHIVED,

        /**
         * Record is in draft status.
         */
        DRAFT;
    }
}
