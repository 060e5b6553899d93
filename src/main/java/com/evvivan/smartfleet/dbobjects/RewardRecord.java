/*
 * Maps one reward between Gson JSON fields and a row of the REWARD SQLite table, scoped to a user.
 * userName carries no SerializedName annotation and is set through setUserName, because it forms
 * the first half of the USER_NAME, REWARD_ID primary key. isRedeemed derives a redeemed state from
 * three fields. equals and hashCode compare rewardId, rewardAmount and sentAt, and onUpgrade
 * rebuilds the table for schemas older than version 11.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class RewardRecord implements DatabaseEntity {

  @SerializedName("rewardId")
  public String rewardId;
  @SerializedName("redemptionCode")
  public String redemptionCode;
  @SerializedName("driverName")
  public String driverName;
  @SerializedName("vehicleName")
  public String vehicleName;
  @SerializedName("sender")
  public String sender;
  @SerializedName("status")
  public String status;
  @SerializedName("brand")
  public String brand;
  @SerializedName("brandId")
  public int brandId;
  @SerializedName("rewardAmount")
  public float rewardAmount;
  @SerializedName("redeemedAt")
  public long redeemedAt;
  @SerializedName("sentAt")
  public long sentAt;
  @SerializedName("rewardMessage")
  public String rewardMessage;
  @SerializedName("rewardSubject")
  public String subject;
  @SerializedName("challengeKey")
  public String challengeKey;

  /**
   * Must be set before insert. USER_NAME is NOT NULL and leads the primary key, so the same
   * rewardId can be stored once per user.
   */
  private String userName;

  @Override
  public String createTableSql() {
    StringBuilder builder = new StringBuilder();
    builder.append("CREATE TABLE IF NOT EXISTS ").append(this.getTableName());
    builder.append(" (");
    builder.append("USER_NAME TEXT NOT NULL, ");
    builder.append("REWARD_ID TEXT NOT NULL, ");
    builder.append("DRIVER_NAME TEXT, ");
    // REWARD_AMOUNT and STATUS are also NOT NULL. status must therefore be set before insert,
    // while rewardAmount, as a primitive float, always has a value.
    builder.append("REWARD_AMOUNT REAL NOT NULL, ");
    builder.append("BRAND_NAME TEXT, ");
    builder.append("BRAND_ID NUMBER, ");
    builder.append("STATUS TEXT NOT NULL, ");
    builder.append("SENDER TEXT, ");
    builder.append("VEHICLE_NAME TEXT, ");
    builder.append("SENT_DATE NUMBER, ");
    builder.append("REDEEM_DATE NUMBER, ");
    builder.append("MESSAGE TEXT, ");
    builder.append("SUBJECT TEXT, ");
    builder.append("REDEMPTION_URL_OR_CODE TEXT, ");
    // The column is spelled CHALLANGE_KEY, and toContentValues and fromCursor use that exact
    // spelling, so a rename must change all three places together.
    builder.append("CHALLANGE_KEY TEXT, ");
    builder.append("PRIMARY KEY (USER_NAME, REWARD_ID)");
    builder.append(");");

    return builder.toString();
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    values.put("USER_NAME", userName);
    values.put("REWARD_ID", rewardId);
    values.put("DRIVER_NAME", driverName);
    values.put("REWARD_AMOUNT", rewardAmount);
    values.put("BRAND_NAME", brand);
    values.put("BRAND_ID", brandId);
    values.put("STATUS", status);
    values.put("SENDER", sender);
    values.put("VEHICLE_NAME", vehicleName);
    values.put("SENT_DATE", sentAt);
    values.put("REDEEM_DATE", redeemedAt);
    values.put("MESSAGE", rewardMessage);
    values.put("SUBJECT", subject);
    values.put("REDEMPTION_URL_OR_CODE", redemptionCode);
    values.put("CHALLANGE_KEY", challengeKey);
    return values;
  }

  @Override
  public RewardRecord fromCursor(Cursor cursor) {
    RewardRecord rewardRecord = new RewardRecord();
    rewardRecord.userName = cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME"));
    rewardRecord.rewardId = cursor.getString(cursor.getColumnIndexOrThrow("REWARD_ID"));
    rewardRecord.driverName = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_NAME"));
    rewardRecord.rewardAmount = cursor.getFloat(cursor.getColumnIndexOrThrow("REWARD_AMOUNT"));
    rewardRecord.brand = cursor.getString(cursor.getColumnIndexOrThrow("BRAND_NAME"));
    rewardRecord.brandId = cursor.getInt(cursor.getColumnIndexOrThrow("BRAND_ID"));
    rewardRecord.status = cursor.getString(cursor.getColumnIndexOrThrow("STATUS"));
    rewardRecord.sender = cursor.getString(cursor.getColumnIndexOrThrow("SENDER"));
    rewardRecord.vehicleName = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_NAME"));
    rewardRecord.sentAt = cursor.getLong(cursor.getColumnIndexOrThrow("SENT_DATE"));
    rewardRecord.redeemedAt = cursor.getLong(cursor.getColumnIndexOrThrow("REDEEM_DATE"));
    rewardRecord.rewardMessage = cursor.getString(cursor.getColumnIndexOrThrow("MESSAGE"));
    rewardRecord.subject = cursor.getString(cursor.getColumnIndexOrThrow("SUBJECT"));
    rewardRecord.redemptionCode = cursor.getString(cursor.getColumnIndexOrThrow("REDEMPTION_URL_OR_CODE"));
    rewardRecord.challengeKey = cursor.getString(cursor.getColumnIndexOrThrow("CHALLANGE_KEY"));
    return rewardRecord;
  }

  /**
   * All three conditions must hold. For example, redeemedAt 1000, brandId 7 and status "REDEEMED"
   * give true, while the same values with brandId 0 give false.
   */
  public boolean isRedeemed() {
    return redeemedAt > 0 && brandId > 0 && "Redeemed".equalsIgnoreCase(status);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    RewardRecord record = (RewardRecord) o;

    // Unlike ==, Float.compare treats 0.0f and -0.0f as different and NaN as equal to itself.
    if (Float.compare(record.rewardAmount, rewardAmount) != 0) {
      return false;
    }
    if (sentAt != record.sentAt) {
      return false;
    }
    // userName and all other fields are ignored, so records for different users with matching
    // rewardId, amount and sentAt compare equal.
    return rewardId.equals(record.rewardId);

  }

  public void setUserName(final String userName) {
    this.userName = userName;
  }

  @Override
  public String getTableName() {
    return "REWARD";
  }

  @Override
  public boolean isPersistable() {
    return true;
  }

  @Override
  public int hashCode() {
    int result = rewardId.hashCode();
    // The != test is numeric, so both 0.0f and -0.0f hash to 0; any other amount contributes its
    // raw float bits.
    result = 31 * result + (rewardAmount != +0.0f ? Float.floatToIntBits(rewardAmount) : 0);
    // Folds the 64-bit sentAt into 32 bits by XOR of its high and low halves, the same way
    // Long.hashCode does.
    result = 31 * result + (int) (sentAt ^ (sentAt >>> 32));
    return result;
  }

  @Override
  public Object[] getKeyValues() {
    return new Object[] {
        userName, rewardId };
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Schemas before version 11 are not altered column by column. Instead, the table is dropped
    // with all its rows and recreated from createTableSql.
    if (oldVersion < 11) {
      db.execSQL("DROP TABLE IF EXISTS REWARD");
      db.execSQL(createTableSql());
    }
  }

  @Override
  public String[] getKeyColumns() {
    return new String[]{"USER_NAME", "REWARD_ID"};
  }
}
