/*
 * Stores one battery voltage reading, together with a VIN and a serial number, as a row of the
 * BatteryVoltage SQLite table. getCreateTableSql defines the table, toContentValues writes the
 * four fields under the same column names, and fromCursor reads them back into a new instance. The
 * row key is the reading's timestamp alone.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseEntity;

public class BatteryVoltageRecord implements DatabaseEntity {

   private long timestamp;
   private String serialNumber;
   private String vin;
   private double voltage;

   public BatteryVoltageRecord() {

   }

   /**
    * Arguments come as timestamp, vin, serialNumber, voltage, which differs from the field order;
    * callers who swap the two strings store each in the other's column.
    */
   public BatteryVoltageRecord(long timestamp, String vin, String serialNumber, double voltage) {
      this.timestamp = timestamp;
      this.serialNumber = serialNumber;
      this.vin = vin;
      this.voltage = voltage;
   }

   @Override
   public ContentValues toContentValues() {

      ContentValues contentValues = new ContentValues();

      contentValues.put("TIME", timestamp);
      contentValues.put("VIN", vin);
      contentValues.put("SERIAL_NUM", serialNumber);
      contentValues.put("VOLTAGE", voltage);

      return contentValues;
   }

   @Override
   public String getCreateTableSql() {

      StringBuilder sb = new StringBuilder();
      sb.append("CREATE TABLE IF NOT EXISTS ");
      sb.append(getTableName());
      sb.append(" (");
      sb.append("TIME");
      sb.append(" INTEGER NOT NULL, ");
      sb.append("VIN");
      sb.append(" TEXT, ");
      sb.append("SERIAL_NUM");
      sb.append(" TEXT, ");
      sb.append("VOLTAGE");
      sb.append(" REAL, ");
      // TIME alone is the primary key, so two readings with the same timestamp, even from
      // different vehicles, share one key value; what a second save then does is up to the saving
      // code.
      sb.append("PRIMARY KEY (");
      sb.append("TIME");
      sb.append(")");
      sb.append(");");

      return sb.toString();
   }

   @Override
   public BatteryVoltageRecord fromCursor(Cursor cursor) {

      // The cursor must already be on a row; getColumnIndexOrThrow throws IllegalArgumentException
      // if a column is missing, and a NULL VOLTAGE reads as 0.0.
      BatteryVoltageRecord batteryVoltageRecord = new BatteryVoltageRecord();

      batteryVoltageRecord.timestamp = cursor
         .getLong(cursor.getColumnIndexOrThrow("TIME"));
      batteryVoltageRecord.vin = cursor
         .getString(cursor.getColumnIndexOrThrow("VIN"));
      batteryVoltageRecord.serialNumber = cursor
         .getString(cursor.getColumnIndexOrThrow("SERIAL_NUM"));
      batteryVoltageRecord.voltage = cursor
         .getDouble(cursor.getColumnIndexOrThrow("VOLTAGE"));

      return batteryVoltageRecord;
   }

   public long getTimestamp() {
      return timestamp;
   }

   @Override
   public String getTableName() {
      return "BatteryVoltage";
   }

   public double getVoltage() {
      return voltage;
   }

   @Override
   public boolean isUpdating() {
      return true;
   }

   @Override
   public Object[] getPrimaryKeyValues() {
      // Must stay in step with getPrimaryKeyColumns and the PRIMARY KEY clause above.
      return new Object[]{timestamp};
   }

   /**
    * Does nothing, and CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a change
    * to the columns above reaches only newly created tables.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

   }

   @Override
   public String[] getPrimaryKeyColumns() {
      return new String[]{"TIME"};
   }
}
