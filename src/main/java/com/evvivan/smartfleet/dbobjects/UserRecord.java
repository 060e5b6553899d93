/*
 * Holds the signed-in user's profile as parsed by Gson and persists it in the User table, keyed by
 * USER_NAME, not USER_ID. Besides the JSON fields, pairedVehicleId and vehicleName are stored in
 * the table, but they are set only through setters or fromCursor. pairingRequired and the
 * transient dirty flag never reach the table. onUpgrade walks schema-version thresholds in
 * ascending order. Along the way it clears preferences and drops the FSM tables, and it rebuilds
 * User through migrateLegacyUserTable or migrateLegacyUserTableByName, which rename the old table
 * to _User, recreate it and copy rows across. When a migration fails, or the stored session does
 * not qualify, the code clears the token, EULA time and first-setup time through UserManager and
 * leaves an empty User table.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

import database.DbEntity;

public class UserRecord implements DbEntity {

    @SerializedName("companyName")
    public String companyName;

    @SerializedName("customerId")
    public String customerId;

    @SerializedName("email")
    public String email;

    @SerializedName("firstName")
    public String firstName;

    @SerializedName("lastName")
    public String lastName;

    /**
     * Stored in IS_PAIRED as 1 or 0; fromCursor reads only 1 as true.
     */
    @SerializedName("paired")
    public boolean isPaired;

    // This is not part of UserRecord API
    private String pairedVehicleId;

    // This is not part of UserRecord API
    private String vehicleName;

    /**
     * Gson reads either key spelling; the value is stored in IS_ELD_DRIVER as 1 or 0.
     */
    @SerializedName(value = "elogDriver", alternate = {"eLogDriver"})
    public boolean isEldDriver;

    @SerializedName("userTypeId")
    public int userType;

    /**
     * Stored in USER_ID, which is NOT NULL but is not the key; two rows may share a userId as long
     * as their user names differ.
     */
    @SerializedName("userId")
    public String userId;

    /**
     * The table's primary key, which getPrimaryKeyValues returns, so changing userName on a loaded
     * record makes it address a different row.
     */
    @SerializedName("userName")
    public String userName;

    @SerializedName("profilepicUrl")
    public String profilePicUrl;

    /**
     * Stored in the PHONE_NUMBER column and returned by getPhoneNumber.
     */
    @SerializedName("primaryContactNumber")
    public String primaryContactNumber;

    // Not stored in the table
    public transient boolean dirty = false;

    /**
     * Rebuilds User with the current schema and copies every row of the old table across. The old
     * table is renamed to _User, a new User is created, each row is copied column by column, and
     * the backup is dropped. A User table must exist before the call, because otherwise the ALTER
     * TABLE throws and the catch block runs. On any exception the method logs, clears the token,
     * EULA time and first-setup time, and leaves User recreated and empty.
     */
    private void migrateLegacyUserTable(SQLiteDatabase db) {
        Cursor userCur = null;
        // Set only after beginTransaction, so finally calls endTransaction only for a transaction
        // that is actually open. SQLiteDatabase throws IllegalStateException when no transaction
        // is open.
        boolean inTransaction = false;

        try {
            // renaming existing table to taking backup
            db.execSQL("ALTER TABLE User RENAME TO _User;");

            // create new user table
            db.execSQL(createTableSql());

            // copy old user details from _User to new User table.
            userCur = db.query("_User", null, null, null, null, null, null);
            // An empty _User makes moveToFirst return false. Then no transaction starts, nothing
            // is inserted, the backup is dropped and the new table stays empty.
            if (userCur != null && userCur.moveToFirst()) {

                // One transaction wraps every insert, so they commit together instead of one write
                // per row.
                db.beginTransaction();
                inTransaction = true;

                while (!userCur.isAfterLast()) {
                    ContentValues values = new ContentValues();
                    values.put("USER_NAME", userCur.getString(userCur.getColumnIndexOrThrow("USER_NAME")));
                    values.put("USER_ID", userCur.getString(userCur.getColumnIndexOrThrow("USER_ID")));
                    values.put("FIRST_NAME", userCur.getString(userCur.getColumnIndexOrThrow("FIRST_NAME")));
                    values.put("LAST_NAME", userCur.getString(userCur.getColumnIndexOrThrow("LAST_NAME")));
                    values.put("EMAIL_ID", userCur.getString(userCur.getColumnIndexOrThrow("EMAIL_ID")));
                    values.put("IS_PAIRED", userCur.getInt(userCur.getColumnIndexOrThrow("IS_PAIRED")));
                    values.put("VEHICLE_NAME", userCur.getString(userCur.getColumnIndexOrThrow("VEHICLE_NAME")));
                    values.put("PAIRED_VEHICLE_ID", userCur.getString(userCur.getColumnIndexOrThrow("PAIRED_VEHICLE_ID")));
                    values.put("PROFILE_PIC_URL", userCur.getString(userCur.getColumnIndexOrThrow("PROFILE_PIC_URL")));
                    values.put("CUSTOMER_ID", userCur.getString(userCur.getColumnIndexOrThrow("CUSTOMER_ID")));
                    values.put("COMPANY_NAME", userCur.getString(userCur.getColumnIndexOrThrow("COMPANY_NAME")));
                    // getColumnIndex returns -1 for a column the old schema lacks. The new
                    // USER_TYPE is NOT NULL, so such rows get the driver type id as a fallback.
                    if (userCur.getColumnIndex("USER_TYPE") >= 0) {
                        values.put("USER_TYPE", userCur.getInt(userCur.getColumnIndexOrThrow("USER_TYPE")));
                    } else {
                        values.put("USER_TYPE", UserType.DRIVER.getId());
                    }
                    // The old table may have no PHONE_NUMBER column; its rows get an explicit
                    // null, which the nullable column accepts.
                    if (userCur.getColumnIndex("PHONE_NUMBER") >= 0) {
                        values.put("PHONE_NUMBER", userCur.getString(userCur.getColumnIndexOrThrow("PHONE_NUMBER")));
                    } else {
                        values.putNull("PHONE_NUMBER");
                    }

                    // SQLiteDatabase.insert returns -1 instead of throwing when a row breaks a
                    // constraint, such as a null USER_ID. Such a row is skipped and the loop goes
                    // on.
                    db.insert("User", null, values);

                    userCur.moveToNext();
                }

                // The backup is dropped below, inside the same transaction when one was started. It
                // is committed together with the inserts when endTransaction runs in the finally block.
                db.setTransactionSuccessful();
            }

            db.execSQL("DROP TABLE IF EXISTS _User");
        } catch (Exception e) {
            // Any exception in the rename, create, copy or drop steps lands here.
            FileLogger.error("User", "Error while updating to 5_5.", e);

            // clear out all data associated with login user.
            UserManager.setUserToken(null);
            UserManager.setEulaAcceptTime(0L);
            UserManager.setFirstSetupTime(0L);

            db.execSQL("DROP TABLE IF EXISTS User");
            db.execSQL(createTableSql());
        } finally {
            if (inTransaction) {
                db.endTransaction();
            }

            if (userCur != null) {
                userCur.close();
            }
        }
    }

    /**
     * Works like migrateLegacyUserTable, but it copies only rows whose USER_NAME equals loginUser.
     * Every other user's row is discarded along with the _User backup. The match uses
     * String.equals, so it is case-sensitive: "Lee" does not match "lee". On failure the same
     * session data is cleared and User is left empty.
     */
    private void migrateLegacyUserTableByName(SQLiteDatabase db, String loginUser) {
        Cursor userCur = null;
        boolean inTransaction = false;

        try {
            // renaming existing table to taking backup
            db.execSQL("ALTER TABLE User RENAME TO _User;");

            // create new user table
            db.execSQL(createTableSql());

            // copy the given user's details from _User to new User table.
            userCur = db.query("_User", null, null, null, null, null, null);
            if (userCur != null && userCur.moveToFirst()) {

                db.beginTransaction();
                inTransaction = true;

                while (!userCur.isAfterLast()) {
                    ContentValues values = new ContentValues();

                    String user = userCur.getString(userCur.getColumnIndexOrThrow("USER_NAME"));
                    // The cursor must advance before continue; without moveToNext the loop would
                    // read the same row forever.
                    if (!user.equals(loginUser)) {
                        userCur.moveToNext();
                        continue;
                    }

                    values.put("USER_NAME", user);

                    values.put("USER_ID", userCur.getString(userCur.getColumnIndexOrThrow("USER_ID")));
                    values.put("FIRST_NAME", userCur.getString(userCur.getColumnIndexOrThrow("FIRST_NAME")));
                    values.put("LAST_NAME", userCur.getString(userCur.getColumnIndexOrThrow("LAST_NAME")));
                    values.put("EMAIL_ID", userCur.getString(userCur.getColumnIndexOrThrow("EMAIL_ID")));
                    values.put("IS_PAIRED", userCur.getInt(userCur.getColumnIndexOrThrow("IS_PAIRED")));
                    values.put("VEHICLE_NAME", userCur.getString(userCur.getColumnIndexOrThrow("VEHICLE_NAME")));
                    values.put("PAIRED_VEHICLE_ID", userCur.getString(userCur.getColumnIndexOrThrow("PAIRED_VEHICLE_ID")));
                    values.put("PROFILE_PIC_URL", userCur.getString(userCur.getColumnIndexOrThrow("PROFILE_PIC_URL")));
                    values.put("CUSTOMER_ID", userCur.getString(userCur.getColumnIndexOrThrow("CUSTOMER_ID")));
                    values.put("COMPANY_NAME", userCur.getString(userCur.getColumnIndexOrThrow("COMPANY_NAME")));
                    if (userCur.getColumnIndex("USER_TYPE") >= 0) {
                        values.put("USER_TYPE", userCur.getInt(userCur.getColumnIndexOrThrow("USER_TYPE")));
                    } else {
                        values.put("USER_TYPE", UserType.DRIVER.getId());
                    }
                    if (userCur.getColumnIndex("PHONE_NUMBER") >= 0) {
                        values.put("PHONE_NUMBER", userCur.getString(userCur.getColumnIndexOrThrow("PHONE_NUMBER")));
                    } else {
                        values.putNull("PHONE_NUMBER");
                    }

                    db.insert("User", null, values);

                    userCur.moveToNext();
                }

                db.setTransactionSuccessful();
            }

            db.execSQL("DROP TABLE IF EXISTS _User");
        } catch (Exception e) {
            FileLogger.error("User", "Error while updating to 6_3.", e);

            // clear out all data associated with login user.
            UserManager.setUserToken(null);
            UserManager.setEulaAcceptTime(0L);
            UserManager.setFirstSetupTime(0L);

            db.execSQL("DROP TABLE IF EXISTS User");
            db.execSQL(createTableSql());
        } finally {
            if (inTransaction) {
                db.endTransaction();
            }

            if (userCur != null) {
                userCur.close();
            }
        }
    }

    // generate ContentValues
    @Override
    public ContentValues toContentValues() {

        ContentValues cValues = new ContentValues();
        cValues.put("USER_NAME", this.userName);
        cValues.put("USER_ID", this.userId);
        cValues.put("FIRST_NAME", this.firstName);
        cValues.put("LAST_NAME", this.lastName);
        cValues.put("EMAIL_ID", this.email);
        cValues.put("PHONE_NUMBER", this.primaryContactNumber);
        cValues.put("VEHICLE_NAME", this.vehicleName);
        cValues.put("IS_PAIRED", this.isPaired ? 1 : 0);
        cValues.put("PAIRED_VEHICLE_ID", this.pairedVehicleId);
        cValues.put("PROFILE_PIC_URL", this.profilePicUrl);
        cValues.put("CUSTOMER_ID", this.customerId);
        cValues.put("COMPANY_NAME", this.companyName);
        cValues.put("USER_TYPE", this.userType);
        cValues.put("IS_ELD_DRIVER", this.isEldDriver ? 1 : 0);

        return cValues;
    }

    @Override
    public String createTableSql() {

        // Both migrations call this after renaming User away, so IF NOT EXISTS always finds no
        // User table there and creates a fresh one.
        String create = "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" + "USER_NAME" + " TEXT NOT NULL PRIMARY KEY" + ", USER_ID TEXT NOT NULL" + ", FIRST_NAME TEXT" +
                ", LAST_NAME TEXT" + ", EMAIL_ID TEXT" + ", IS_PAIRED NUMBER NOT NULL" + ", VEHICLE_NAME TEXT" + ", PAIRED_VEHICLE_ID TEXT" + ", PROFILE_PIC_URL TEXT" +
                ", COMPANY_NAME TEXT" + ", CUSTOMER_ID TEXT" + ", USER_TYPE NUMBER NOT NULL" + ", PHONE_NUMBER TEXT" + ", IS_ELD_DRIVER NUMBER" + ");";

        return create;
    }

    @Override
    public String getTableName() {
        return "User";
    }

    // Create and return Record object created from passed cursor
    @Override
    public UserRecord fromCursor(Cursor userDetailsCur) {
        UserRecord userRecord = new UserRecord();

        userRecord.userName = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("USER_NAME"));
        userRecord.userId = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("USER_ID"));
        userRecord.firstName = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("FIRST_NAME"));
        userRecord.lastName = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("LAST_NAME"));
        userRecord.email = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("EMAIL_ID"));
        userRecord.primaryContactNumber = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("PHONE_NUMBER"));
        userRecord.vehicleName = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("VEHICLE_NAME"));
        userRecord.isPaired = (userDetailsCur.getInt(userDetailsCur.getColumnIndexOrThrow("IS_PAIRED")) == 1);
        userRecord.pairedVehicleId = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("PAIRED_VEHICLE_ID"));
        userRecord.profilePicUrl = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("PROFILE_PIC_URL"));
        userRecord.customerId = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("CUSTOMER_ID"));
        userRecord.companyName = userDetailsCur.getString(userDetailsCur.getColumnIndexOrThrow("COMPANY_NAME"));
        userRecord.userType = userDetailsCur.getInt(userDetailsCur.getColumnIndexOrThrow("USER_TYPE"));
        userRecord.isEldDriver = (userDetailsCur.getInt(userDetailsCur.getColumnIndexOrThrow("IS_ELD_DRIVER")) == 1);

        return userRecord;
    }

    /**
     * Unlike JobContactRecord, the parts are not trimmed one by one, only the joined result. First
     * "Ann " and last "Lee" give "Ann  Lee" with two inner spaces, and a null part becomes "".
     */
    public String getFullName() {
        return ((this.firstName == null ? "" : this.firstName) + " " + (this.lastName == null ? "" : this.lastName)).trim();
    }

    @Override
    public boolean isLocal() {
        // Returns the transient dirty flag rather than a constant like the other records, so the
        // answer depends on how callers set dirty.
        return dirty;
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[]{userName};
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each step below oldVersion runs, in order. From version 40, for example, the FSM cleanup
        // and the full-table migration run, then the breadcrumb reset and the version-59 migration.
        if (oldVersion < 33) {
            // clear user session data and recreate the table
            UserManager.setUserToken(null);
            UserManager.setEulaAcceptTime(0L);
            UserManager.setFirstSetupTime(0L);

            // Recreating the table wipes every stored user. On such an old database,
            // migrateLegacyUserTable under the next threshold then renames an empty table, copies
            // nothing and drops it.
            db.execSQL("DROP TABLE IF EXISTS User");
            db.execSQL(createTableSql());
        }
        // This block clears the profile sync time, drops the FSM tables and rebuilds User with the
        // full copy. Versions 33 through 49 pass only through this migration, not the drop above.
        if (oldVersion < 50) {
            // Reset the last profile sync time
            AppPreferences.getInstance().remove("LAST_PROFILE_SYNC_TIME");

            // Deleting tables related to FSM
            db.execSQL("DROP TABLE IF EXISTS FSMWorkFlow");
            db.execSQL("DROP TABLE IF EXISTS FSMWorkFlowData");
            db.execSQL("DROP TABLE IF EXISTS FsmJobStatusMapping");
            db.execSQL("DROP TABLE IF EXISTS FsmJobStatus");

            db.execSQL("DROP TABLE IF EXISTS FsmCustomFieldMapping");
            db.execSQL("DROP TABLE IF EXISTS FsmCustomField");

            db.execSQL("DROP TABLE IF EXISTS FsmWorkerAvailability");
            db.execSQL("DROP TABLE IF EXISTS FsmJobWorkerMapping");

            db.execSQL("DROP TABLE IF EXISTS FsmJobServiceLocation");
            db.execSQL("DROP TABLE IF EXISTS FsmJob");
            db.execSQL("DROP TABLE IF EXISTS FsmJobMedia");

            db.execSQL("DROP TABLE IF EXISTS FsmTag");
            db.execSQL("DROP TABLE IF EXISTS FsmInvoice");
            db.execSQL("DROP TABLE IF EXISTS FsmInvoiceLineItem");
            db.execSQL("DROP TABLE IF EXISTS FsmActiveCatalogType");

            // Runs after the FSM drops. Its catch block clears the session on failure, so the
            // later < 59 check may then find no valid session.
            migrateLegacyUserTable(db);
        }
        if (oldVersion < 55) {
            // Reset the breadcrumb recent searches
            AppPreferences.getInstance().remove("APP_BREADCRUMB_RECENT_SEARCHES");
        }
        // All three checks must pass: a non-blank user name, a valid session and a confirmed user.
        // Otherwise the session is cleared and User emptied, even for a database that has just
        // been migrated by the < 50 block.
        if (oldVersion < 59) {
            String loginUser = UserManager.getUserName(null);
            // The blank check runs first, so a missing user name never reaches the session checks.
            if (!Utils.isBlankString(loginUser) && UserManager.hasValidSession() && UserManager.isUserConfirmed()) {
                // migrate user table for the logged-in user
                migrateLegacyUserTableByName(db, loginUser);
            } else {
                // clear out all data associated with login user.
                UserManager.setUserToken(null);
                UserManager.setEulaAcceptTime(0L);
                UserManager.setFirstSetupTime(0L);

                // The same reset that the migrations' catch blocks use, so every path through this
                // threshold leaves a User table with the current schema.
                db.execSQL("DROP TABLE IF EXISTS User");
                db.execSQL(createTableSql());
            }
        }

    }

    @Override
    public String[] getPrimaryKeyColumns() {
        // Must name the same column that getPrimaryKeyValues supplies a value for (userName); the
        // two arrays are matched by position.
        return new String[]{"USER_NAME"};
    }

    /**
     * Whether the user has to pair with a vehicle before using the app; from the server's user
     * data, not stored in the table.
     */
    @SerializedName("pairingRequired")
    public boolean pairingRequired;

    // The callers read the fields above under these names.

    public String getUserId() {
        return userId;
    }

    /**
     * Plain accessors for the public fields, so callers get the same values either way.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * getName and getDisplayName both delegate to getFullName, so all three always agree.
     */
    public String getName() {
        return getFullName();
    }

    public String getDisplayName() {
        return getFullName();
    }

    /**
     * Returns primaryContactNumber, which lives in the PHONE_NUMBER column.
     */
    public String getPhoneNumber() {
        return primaryContactNumber;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public boolean isPaired() {
        return isPaired;
    }

    /**
     * getVehicleId and getTrackeeId both return pairedVehicleId, so setPairedVehicleId changes
     * what either reports.
     */
    public String getVehicleId() {
        return getPairedVehicleId();
    }

    public String getTrackeeId() {
        return getPairedVehicleId();
    }

    /**
     * These name-based accessors read and write the same vehicleName field as getVehicleName and
     * setVehicleName.
     */
    public String getPairedVehicleName() {
        return getVehicleName();
    }

    public void setPairedVehicleName(String vehicleName) {
        setVehicleName(vehicleName);
    }

    public String getPairedVehicleId() {
        return pairedVehicleId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    /**
     * A value set here is stored only when the record is next written through toContentValues;
     * fromCursor reads it back from PAIRED_VEHICLE_ID.
     */
    public void setPairedVehicleId(String pairedVehicleId) {
        this.pairedVehicleId = pairedVehicleId;
    }

    /**
     * Like the vehicle id, this is stored through toContentValues and read back from VEHICLE_NAME.
     */
    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }
}
