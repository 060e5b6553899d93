/*
 * Holds one reward transaction entry and maps it to the RewardAdminHistory table through the
 * DbEntity contract, keyed by its id. Values reach it through setters, including a second set of
 * names that forward to the same fields. toContentValues writes every field to its own column, and
 * fromCursor builds a new entry from the current row. The brand is kept as a number and only
 * turned into a RewardMerchant when read.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.smartfleet.utility.RewardMerchant;

import database.DbEntity;

public class RewardAdminHistory implements DbEntity {
	/**
	 * Sole key value; it must be set before saving, because a null id fails the ID NOT NULL
	 * column.
	 */
	private String id;
    private int transactionType;
    private String cardNumber;
    private String cardType;
    /**
     * TRANSACTION_TYPE and AMOUNT are NOT NULL columns, and these primitive int fields always
     * supply a value for them.
     */
    private int amount;
    /**
     * Whole-number times kept as long and written unchanged to CREATED_AT and UPDATED_AT.
     */
    private long createdAt;
    private long updatedAt;
	private String driverName;
	/**
	 * Only the number is saved; getBrand resolves it on each call.
	 */
	private int brandId;
	private String message;
	private String transactionById;
	private String transactByName;
	
	public void setId(String id) {
		this.id = id;
	}
	public int getTransactionType() {
		return transactionType;
	}
	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public long getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	public long getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	
	public RewardMerchant getBrand() {
            // Looks the stored brand id up through RewardMerchant.fromId each time instead of
            // keeping a resolved value.
            return RewardMerchant.fromId(brandId);
        }
	
        public void setBrandId(int brandId) {
		this.brandId = brandId;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setTransactionById(String transactionById) {
		this.transactionById = transactionById;
	}
	public void setTransactByName(String transactByName) {
		this.transactByName = transactByName;
	}
	@Override
	public boolean isSyncable()
	{
		return true;
	}
	
	@Override
	public String[] getPrimaryKeyColumns()
	{
		return new String[]{"ID"};
	}

	
	@Override
	public Object[] getPrimaryKeyValues()
	{
		return new Object[]{
				id
				};
	}

	@Override
	public String getTableName()
	{
		return "RewardAdminHistory";
	}

	/**
	 * No migration steps: a version change leaves this table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){}



	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("ID", id);
		values.put("TRANSACTION_TYPE", transactionType);
		values.put("CARD_NUMBER", cardNumber);
		values.put("CARD_TYPE", cardType);
		values.put("AMOUNT", amount);
		values.put("CREATED_AT", createdAt);
		values.put("UPDATED_AT", updatedAt);
		values.put("DRIVER_NAME", driverName);
		values.put("BRAND_ID", brandId);
		values.put("MESSAGE",message);
		values.put("TRANSACTION_BY_ID",transactionById);
		values.put("TRANSACT_BY_NAME",transactByName);

		return values;
	}

	@Override
	public String createTableSql()
	{
		// Only ID, TRANSACTION_TYPE and AMOUNT are NOT NULL; every text column may hold null.
		return "CREATE TABLE IF NOT EXISTS "
				+ getTableName()
				+ " (ID TEXT NOT NULL, TRANSACTION_TYPE NUMBER NOT NULL, CARD_NUMBER TEXT, CARD_TYPE TEXT, "
				+ "AMOUNT NUMBER NOT NULL, CREATED_AT NUMBER, UPDATED_AT NUMBER, DRIVER_NAME TEXT, BRAND_ID NUMBER, " +
				"MESSAGE TEXT, TRANSACTION_BY_ID TEXT, TRANSACT_BY_NAME TEXT, " +
				"PRIMARY KEY (ID));";

	}
	@Override
	public RewardAdminHistory fromCursor(Cursor cursor)
	{
		RewardAdminHistory reward = new RewardAdminHistory();

		// Each column is looked up by name, so the column order in the table does not matter, but
		// a missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
		reward.id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
		reward.transactionType = cursor.getInt(cursor.getColumnIndexOrThrow("TRANSACTION_TYPE"));
		reward.cardNumber = cursor.getString(cursor.getColumnIndexOrThrow("CARD_NUMBER"));
		reward.cardType = cursor.getString(cursor.getColumnIndexOrThrow("CARD_TYPE"));
		reward.amount = cursor.getInt(cursor.getColumnIndexOrThrow("AMOUNT"));
		reward.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("CREATED_AT"));
		reward.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("UPDATED_AT"));
		reward.driverName = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_NAME"));
		reward.brandId = cursor.getInt(cursor.getColumnIndexOrThrow("BRAND_ID"));
		reward.message = cursor.getString(cursor.getColumnIndexOrThrow("MESSAGE"));
		reward.transactionById = cursor.getString(cursor.getColumnIndexOrThrow("TRANSACTION_BY_ID"));
		reward.transactByName = cursor.getString(cursor.getColumnIndexOrThrow("TRANSACT_BY_NAME"));


		return reward;
	}

	// A processed fund sets the history entry under these names: initiated and funded times, the
	// reason, and who funded it (user id and email).

	public void setFundInitiatedDate(long time) {
		// The funding start time lands in createdAt, so it is saved as CREATED_AT.
		setCreatedAt(time);
	}

	public void setFundedDate(long time) {
		setUpdatedAt(time);
	}

	public void setReason(String reason) {
		setMessage(reason);
	}

	/**
	 * The user id goes into transactionById and so is saved as TRANSACTION_BY_ID.
	 */
	public void setUserId(String userId) {
		setTransactionById(userId);
	}

	public void setEmail(String email) {
		setTransactByName(email);
	}
}
