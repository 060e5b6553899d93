/*
 * Maps a job contact between its JSON field names and one row of the SQLite JobContact table.
 * fromCursor reads the row by column name, toContentValues writes the same ten columns, and
 * createTableSql declares them, with ID as the text primary key. The column names are repeated as
 * literals in these three methods, so renaming a column means changing all three. The deleted flag
 * is stored as 1 or 0. getFullName builds the display name from the trimmed name parts.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

import database.DbEntity;

public class JobContactRecord implements DbEntity {

    /**
     * The JSON "id" is also the only primary key value, and createTableSql declares ID as NOT
     * NULL, so a record parsed without an id is rejected by that constraint when inserted.
     */
    @SerializedName("id")
    public String contactId;

    @SerializedName("firstName")
    public String firstName;

    @SerializedName("lastName")
    public String lastName;

    @SerializedName("companyName")
    public String companyName;

    @SerializedName("address")
    public String address;

    @SerializedName("email")
    public String email;

    @SerializedName("primaryContactNumber")
    public String primaryContactNumber;

    @SerializedName("altContactNumber")
    public String altContactNumber;

    @SerializedName("websiteURL")
    public String websiteUrl;

    /**
     * Stored in DELETED as 1 or 0, because SQLite has no boolean type.
     */
    @SerializedName("deleted")
    public boolean deleted;


    @Override
    public String getTableName() {
        return "JobContact";
    }

    // Create and return JobContact object created from passed cursor
    @Override
    public JobContactRecord fromCursor(Cursor cursor) {
        JobContactRecord contact = new JobContactRecord();
        contact.contactId = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
        contact.firstName = cursor.getString(cursor.getColumnIndexOrThrow("FIRST_NAME"));
        contact.lastName = cursor.getString(cursor.getColumnIndexOrThrow("LAST_NAME"));
        contact.companyName = cursor.getString(cursor.getColumnIndexOrThrow("COMPANY_NAME"));
        contact.address = cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS"));
        contact.email = cursor.getString(cursor.getColumnIndexOrThrow("EMAIL"));
        contact.primaryContactNumber = cursor.getString(cursor.getColumnIndexOrThrow("PRIMARY_CONTACT_NUM"));
        contact.altContactNumber = cursor.getString(cursor.getColumnIndexOrThrow("ALTERNATE_CONTACT_NUM"));
        contact.websiteUrl = cursor.getString(cursor.getColumnIndexOrThrow("WEBSITE"));
        // Any non-zero stored value reads as deleted, so a DELETED of 2 still gives true.
        contact.deleted = (cursor.getInt(cursor.getColumnIndexOrThrow("DELETED")) != 0);
        return contact;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[]{contactId};
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[]{
                "ID"
        };
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues ctValues = new ContentValues();

        ctValues.put("ID", contactId);
        ctValues.put("FIRST_NAME", firstName);
        ctValues.put("LAST_NAME", lastName);
        ctValues.put("COMPANY_NAME", companyName);
        ctValues.put("ADDRESS", address);
        ctValues.put("EMAIL", email);
        ctValues.put("PRIMARY_CONTACT_NUM", primaryContactNumber);
        ctValues.put("ALTERNATE_CONTACT_NUM", altContactNumber);
        ctValues.put("WEBSITE", websiteUrl);
        ctValues.put("DELETED", deleted ? 1 : 0);

        return ctValues;
    }

    @Override
    public String createTableSql() {

        // IF NOT EXISTS makes a repeat call do nothing, which also means columns added here never
        // reach a table that already exists.
        String create = "CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (" + "ID" + " TEXT NOT NULL PRIMARY KEY" + ", FIRST_NAME TEXT" + ", LAST_NAME TEXT"
                + ", COMPANY_NAME TEXT" + ", ADDRESS TEXT" + ", EMAIL TEXT" + ", PRIMARY_CONTACT_NUM TEXT"
                + ", ALTERNATE_CONTACT_NUM TEXT" + ", WEBSITE TEXT" + ", DELETED NUMBER"
                + ");";

        return create;
    }

    /**
     * A part that Utils.isBlankString reports as blank becomes "". Each other part is trimmed, the
     * two are joined with one space, and the result is trimmed again. For example, first " Ann "
     * and last null give "Ann " and then "Ann", and two blank parts give "".
     */
    public String getFullName() {
        String tmpFName = (Utils.isBlankString(this.firstName) ? "" : this.firstName.trim());
        String tmpLName = (Utils.isBlankString(this.lastName) ? "" : this.lastName.trim());
        String tmpName = tmpFName + " " + tmpLName;

        return tmpName.trim();
    }
}
