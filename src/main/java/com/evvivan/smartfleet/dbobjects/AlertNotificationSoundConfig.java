/*
 * Holds one alert's sound setting for one device, filled from JSON by Gson and saved through the
 * DbEntity contract as a row keyed by serial number and alert id. The serial number has no JSON
 * name, so setSerialNum must be called before toContentValues; otherwise the NOT NULL SERIAL_NUM
 * key column gets null. fromCursor builds a new object from the current row rather than filling
 * this one.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DbEntity;

/**
 * table to store alerts serialnum and alertid are primary key.
 */
public class AlertNotificationSoundConfig implements DbEntity {

    @SerializedName("soundNotificationEnabled")
    private boolean soundNotificationEnabled;
    @SerializedName("alertId")
    private String alertId; //AlertId and serial number together form the primary key
    /**
     * Left out of the JSON mapping; it is set by setSerialNum and read back by fromCursor.
     */
    private String serialNum;
    @SerializedName("alertTypeId")
    private int alertTypeId;
    @SerializedName("soundFileName")
    private String soundFileName;

    public String getSoundFileName() {
        return soundFileName;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    @Override
    public boolean isSyncable() {
        return true;
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[] { "SERIAL_NUM", "ALERT_ID" };
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        // Same order as getPrimaryKeyColumns: serial number first, then alert id.
        return new Object[]{ serialNum, alertId };
    }

    @Override
    public String getTableName() {
        return "AlertNotificationSoundConfig";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases created before version 56 take this step: it drops the AlertConfig table,
        // then creates this table if it is not there yet. Later upgrades leave the table
        // untouched.
        if(oldVersion < 56){
            db.execSQL("DROP TABLE IF EXISTS " + "AlertConfig");
            db.execSQL(createTableSql());
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("SERIAL_NUM", serialNum);
        contentValues.put("ALERT_ID", alertId);
        contentValues.put("ALERT_TYPE", alertTypeId);
        contentValues.put("SOUND_FILE", soundFileName);
        // The flag is stored as 1 or 0 because SQLite has no boolean type.
        contentValues.put("SOUND_NOTIFICATION_ENABLED", soundNotificationEnabled ? 1 : 0);
        return contentValues;
    }

    @Override
    public String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (SERIAL_NUM TEXT NOT NULL, ALERT_ID TEXT NOT NULL, "
                + "ALERT_TYPE NUMBER NOT NULL, SOUND_FILE TEXT NOT NULL, "
                + "SOUND_NOTIFICATION_ENABLED NUMBER, PRIMARY KEY (SERIAL_NUM,ALERT_ID));";
    }

    @Override
    public AlertNotificationSoundConfig fromCursor(Cursor cursor) {
        AlertNotificationSoundConfig alertNotificationSoundConfig = new AlertNotificationSoundConfig();
        alertNotificationSoundConfig.serialNum = cursor.getString(cursor.getColumnIndexOrThrow("SERIAL_NUM"));
        alertNotificationSoundConfig.alertId = cursor.getString(cursor.getColumnIndexOrThrow("ALERT_ID"));
        alertNotificationSoundConfig.alertTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("ALERT_TYPE"));
        alertNotificationSoundConfig.soundFileName = cursor.getString(cursor.getColumnIndexOrThrow("SOUND_FILE"));
        // Any stored value other than 1 reads back as false.
        alertNotificationSoundConfig.soundNotificationEnabled
                = cursor.getInt(cursor.getColumnIndexOrThrow("SOUND_NOTIFICATION_ENABLED")) == 1;

        return alertNotificationSoundConfig;
    }
}
