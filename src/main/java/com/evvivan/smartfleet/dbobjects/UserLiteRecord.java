/*
 * Maps a lightweight user entry between JSON and one row of the SQLite UserLite table, keyed by
 * USER_ID. fromCursor, toContentValues and createTableSql all use the same nine columns, which are
 * named as literals in each, so they must change together. For databases older than version 59,
 * onUpgrade drops and recreates the table, which discards its rows. equals and hashCode compare
 * only userId, so two entries with the same id count as the same in sets and maps. toString
 * returns the display name, so a list that prints entries shows names.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DbEntity;

public class UserLiteRecord implements DbEntity {

    @SerializedName("firstName")
    public String firstName;

    @SerializedName("lastName")
    public String lastName;

    @SerializedName("userName")
    public String userName;

    @SerializedName("email")
    public String email;

    @SerializedName("primaryContactNumber")
    public String primaryPhoneNumber;

    @SerializedName("alternateContactNumber")
    public String alternatePhoneNumber;

    @SerializedName("id")
    public String userId;

    @SerializedName("userTypeId")
    public int userType;

    /**
     * Gson reads either key spelling but writes "elogDriver". The field is private with no
     * accessor in this class, so it is reached only through JSON, toContentValues and fromCursor.
     */
    @SerializedName(value = "elogDriver", alternate = {"eLogDriver"})
    private boolean isEldDriver;

    // generate ContentValues
    @Override
    public ContentValues toContentValues() {

        ContentValues cValues = new ContentValues();
        cValues.put("USER_NAME", this.userName);
        cValues.put("USER_ID", this.userId);
        cValues.put("FIRST_NAME", this.firstName);
        cValues.put("LAST_NAME", this.lastName);
        cValues.put("EMAIL_ID", this.email);
        cValues.put("PRIMARY_PHONE_NUMBER", this.primaryPhoneNumber);
        cValues.put("ALTERNATE_PHONE_NUMBER", this.alternatePhoneNumber);
        // userType is an int, so it is never null and always satisfies USER_TYPE NOT NULL, with 0
        // when the JSON omitted it.
        cValues.put("USER_TYPE", this.userType);
        cValues.put("IS_ELD_DRIVER", this.isEldDriver ? 1 : 0);

        return cValues;
    }

    @Override
    public String createTableSql() {

        // USER_NAME is NOT NULL while toContentValues puts userName unchecked, so a record without
        // a user name cannot be inserted.
        String create = "CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (" + "USER_ID" + " TEXT NOT NULL PRIMARY KEY"
                + ", USER_NAME TEXT NOT NULL"
                + ",FIRST_NAME TEXT"
                + ", LAST_NAME TEXT" + ", EMAIL_ID TEXT"
                + ", USER_TYPE NUMBER NOT NULL" + ", PRIMARY_PHONE_NUMBER TEXT"
                + ", ALTERNATE_PHONE_NUMBER TEXT" + ", IS_ELD_DRIVER NUMBER"
                + ");";

        return create;
    }

    // Create and return Record object created from passed cursor
    @Override
    public UserLiteRecord fromCursor(Cursor userDetailsCur) {
        UserLiteRecord userRecord = new UserLiteRecord();

        userRecord.userName = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("USER_NAME"));
        userRecord.userId = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("USER_ID"));
        userRecord.firstName = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("FIRST_NAME"));
        userRecord.lastName = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("LAST_NAME"));
        userRecord.email = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("EMAIL_ID"));
        userRecord.primaryPhoneNumber = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("PRIMARY_PHONE_NUMBER"));
        userRecord.alternatePhoneNumber = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("ALTERNATE_PHONE_NUMBER"));
        userRecord.userType = userDetailsCur.getInt(userDetailsCur.getColumnIndexOrThrow("USER_TYPE"));
        // Only a stored 1 reads as true; any other value, 2 included, reads as false.
        userRecord.isEldDriver = (userDetailsCur.getInt(userDetailsCur.getColumnIndexOrThrow("IS_ELD_DRIVER")) == 1);

        return userRecord;
    }

    @Override
    public String getTableName() {
        return "UserLite";
    }

    public String getDisplayName() {
        // A null part becomes "", then the parts are joined with a space and the ends trimmed. For
        // example, first "Lee" and last null give "Lee " and then "Lee".
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserLiteRecord that = (UserLiteRecord) o;

        // Only userId decides equality, matching hashCode below, so the equals/hashCode contract
        // holds. A stale copy of a user equals a fresh one.
        return userId.equals(that.userId);
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[]{userId};
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreating the table instead of migrating it drops every stored entry on upgrade from
        // any version below 59.
        if (oldVersion < 59) {
            db.execSQL("DROP TABLE IF EXISTS UserLite");
            db.execSQL(createTableSql());
        }
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[]{"USER_ID"};
    }
}
