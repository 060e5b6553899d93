/*
 * Holds one dated entry of vehicle details plus start date, end date, duration and distance. The
 * entry is mapped both to Gson JSON fields and to columns of the PairingHistory SQLite table.
 * toContentValues and fromCursor use the same column names that createTableSql declares, while
 * getKeyColumns and getKeyValues expose the two-column primary key of vehicle ID and start date.
 * onUpgrade is empty, so the table is created but never migrated.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class PairingHistory implements DatabaseEntity {

  @SerializedName("vehicleId")
  public String vehicleId;
  @SerializedName("vehicleName")
  public String vehicleName;
  @SerializedName("licensePlateNo")
  public String licensePlate;
  @SerializedName("serialNum")
  public String serialNumber;
  @SerializedName("vin")
  public String vin;
  @SerializedName("make")
  public String make;
  @SerializedName("model")
  public String model;
  @SerializedName("year")
  public String year;
  @SerializedName("vehicleType")
  public int vehicleType;
  /**
   * -1 marks a value that was never set and is stored as-is. Because START_DATE is part of the
   * key, two unset entries for the same vehicle share one key.
   */
  @SerializedName("fromDate")
  public long fromDate = -1;
  @SerializedName("toDate")
  public long toDate = -1;
  @SerializedName("tripDuration")
  public long tripDuration = -1;
  @SerializedName("distanceTravelled")
  public double distanceTravelled = -1;

  @Override
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    // vehicleId and vehicleName must be non-null before insert, since createTableSql declares both
    // NOT NULL.
    values.put("VEHICLE_ID", vehicleId);
    values.put("VEHICLE_NAME", vehicleName);
    values.put("LICENSE_PLATE", licensePlate);
    values.put("SERIAL_NUMBER", serialNumber);
    values.put("VIN", vin);
    values.put("MAKE", make);
    values.put("MODEL", model);
    values.put("YEAR", year);
    values.put("VEHICLE_TYPE", vehicleType);
    // The field fromDate is stored in START_DATE and toDate in END_DATE; fromCursor reads them
    // back under these same column names.
    values.put("START_DATE", fromDate);
    values.put("END_DATE", toDate);
    values.put("TRIP_DURATION", tripDuration);
    values.put("DISTANCE_TRAVELLED", distanceTravelled);
    return values;
  }

  @Override
  public String createTableSql() {
    StringBuilder query = new StringBuilder();
    query.append("CREATE TABLE IF NOT EXISTS ").append(getTableName());
    query.append(" (");
    query.append("VEHICLE_ID TEXT NOT NULL, ");
    query.append("VEHICLE_NAME TEXT NOT NULL, ");
    query.append("LICENSE_PLATE TEXT, ");
    query.append("SERIAL_NUMBER TEXT, ");
    query.append("VIN TEXT, ");
    query.append("MAKE TEXT, ");
    query.append("MODEL TEXT, ");
    query.append("YEAR TEXT, ");
    query.append("VEHICLE_TYPE INTEGER, ");
    query.append("START_DATE NUMBER, ");
    query.append("END_DATE NUMBER, ");
    query.append("TRIP_DURATION NUMBER, ");
    query.append("DISTANCE_TRAVELLED REAL, ");
    // This key order matches getKeyColumns and getKeyValues: VEHICLE_ID first, then START_DATE.
    query.append("PRIMARY KEY (VEHICLE_ID, START_DATE)");
    query.append(");");
    return query.toString();
  }

  @Override
  public PairingHistory fromCursor(Cursor cursor) {
    PairingHistory obj = new PairingHistory();
    obj.vehicleId = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_ID"));
    obj.vehicleName = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_NAME"));
    obj.licensePlate = cursor.getString(cursor.getColumnIndexOrThrow("LICENSE_PLATE"));
    obj.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("SERIAL_NUMBER"));
    obj.vin = cursor.getString(cursor.getColumnIndexOrThrow("VIN"));
    obj.make = cursor.getString(cursor.getColumnIndexOrThrow("MAKE"));
    obj.model = cursor.getString(cursor.getColumnIndexOrThrow("MODEL"));
    obj.year = cursor.getString(cursor.getColumnIndexOrThrow("YEAR"));
    obj.vehicleType = cursor.getInt(cursor.getColumnIndexOrThrow("VEHICLE_TYPE"));
    obj.fromDate = cursor.getLong(cursor.getColumnIndexOrThrow("START_DATE"));
    obj.toDate = cursor.getLong(cursor.getColumnIndexOrThrow("END_DATE"));
    obj.tripDuration = cursor.getLong(cursor.getColumnIndexOrThrow("TRIP_DURATION"));
    obj.distanceTravelled = cursor.getDouble(cursor.getColumnIndexOrThrow("DISTANCE_TRAVELLED"));
    return obj;
  }

  @Override
  public String getTableName() {
    return "PairingHistory";
  }

  @Override
  public boolean isPersistable() {
    return true;
  }

  @Override
  public Object[] getKeyValues() {
    return new Object[] {
        vehicleId, fromDate };
  }

  /**
   * With no statements here, a newer table definition never reaches an existing table, because
   * CREATE TABLE IF NOT EXISTS skips a table that is already present.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  @Override
  public String[] getKeyColumns() {
    return new String[]{"VEHICLE_ID", "START_DATE"};
  }
}
