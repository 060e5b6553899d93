/*
 * The vehicle's diagnostic device as the server describes it, kept in the SQLite table ObdDevice
 * and keyed by the device serial number. Gson fills the public fields from the reply.
 * toContentValues writes those fields together with lastUpdateTime, which the app sets itself, and
 * fromCursor reads a row back into a fresh object.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class ObdDevice implements DatabaseEntity {

  /**
   * Arrives as deviceSerialNumber and is stored as SERIAL_NUM, the table's key.
   */
  @SerializedName("deviceSerialNumber")
  public String serialNumber;
  @SerializedName("firmwareVersion")
  public String firmwareVersion;
  @SerializedName("configVersion")
  public String configVersion;
  @SerializedName("imei")
  public String imei;
  @SerializedName("productCode")
  public String productCode;
  @SerializedName("vehicleProtocolVersion")
  public String vehicleProtocolVersion;
  @SerializedName("vehicleProtocolName")
  public String vehicleProtocolName;
  @SerializedName("activationDate")
  public long activationDate;

  /**
   * Has no SerializedName, so Gson matches it only to a JSON key of the same name. The app sets it
   * through setLastUpdateTime, and it is saved in LAST_UPDATE_TIME.
   */
  private long lastUpdateTime;

  @Override
  public ContentValues toContentValues() {
    // The keys are column names, so their order need not follow the CREATE TABLE order, but a
    // misspelt key matches no column.
    ContentValues values = new ContentValues();
    values.put("SERIAL_NUM", serialNumber);
    values.put("FIRMWARE", firmwareVersion);
    values.put("CONFIG", configVersion);
    values.put("IMEI", imei);
    values.put("PRODUCT_CODE", productCode);
    values.put("VEHICLE_PROTOCOL_VERSION", vehicleProtocolVersion);
    values.put("VEHICLE_PROTOCOL_NAME", vehicleProtocolName);
    values.put("ACTIVATION_DATE", activationDate);
    values.put("LAST_UPDATE_TIME", lastUpdateTime);

    return values;
  }

  @Override
  public String createTableSql() {
    StringBuilder query = new StringBuilder();
    query.append("CREATE TABLE IF NOT EXISTS ").append(getTableName());
    query.append(" (");
    // SERIAL_NUM is the primary key, so the table holds at most one row per serial number, and NOT
    // NULL refuses a row without one.
    query.append("SERIAL_NUM TEXT NOT NULL PRIMARY KEY, ");
    query.append("FIRMWARE TEXT, ");
    query.append("CONFIG TEXT, ");
    query.append("IMEI TEXT, ");
    query.append("PRODUCT_CODE TEXT, ");
    query.append("VEHICLE_PROTOCOL_NAME TEXT, ");
    query.append("ACTIVATION_DATE NUMBER, ");
    query.append("VEHICLE_PROTOCOL_VERSION TEXT, ");
    query.append("LAST_UPDATE_TIME NUMBER");
    query.append(");");

    return query.toString();
  }

  @Override
  public ObdDevice fromCursor(Cursor cursor) {
    // A new object is filled rather than this one, so the caller needs only some instance to read
    // rows with. A column missing from the row makes getColumnIndexOrThrow throw.
    ObdDevice brand = new ObdDevice();
    brand.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("SERIAL_NUM"));
    brand.firmwareVersion = cursor.getString(cursor.getColumnIndexOrThrow("FIRMWARE"));
    brand.configVersion = cursor.getString(cursor.getColumnIndexOrThrow("CONFIG"));
    brand.imei = cursor.getString(cursor.getColumnIndexOrThrow("IMEI"));
    brand.productCode = cursor.getString(cursor.getColumnIndexOrThrow("PRODUCT_CODE"));
    brand.vehicleProtocolVersion = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_PROTOCOL_VERSION"));
    brand.vehicleProtocolName = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_PROTOCOL_NAME"));
    brand.activationDate = cursor.getLong(cursor.getColumnIndexOrThrow("ACTIVATION_DATE"));
    brand.lastUpdateTime = cursor.getLong(cursor.getColumnIndexOrThrow("LAST_UPDATE_TIME"));
    return brand;
  }

  public void setLastUpdateTime(long lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  @Override
  public String getTableName() {
    return "ObdDevice";
  }

  @Override
  public boolean isPersistable() {
    return true;
  }

  @Override
  public Object[] getKeyValues() {
    // Gives the one key value, matching the single column that getKeyColumns names.
    return new Object[] {
        serialNumber };
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  @Override
  public String[] getKeyColumns() {
    return new String[]{"SERIAL_NUM"};
  }
}
