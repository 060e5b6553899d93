/*
 * Holds a named location with coordinates, a radius and its unit, a group and contact details, and
 * converts it between Gson-mapped JSON fields and one row of the LANDMARK table. toContentValues,
 * getCreateTableSql and fromCursor each name the same thirteen columns, so a column added or
 * renamed in one must be changed in all three. The row is keyed by the landmark id alone, so two
 * landmarks with the same id share one key.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class Landmark implements DatabaseEntity {

	@SerializedName("id")
	public String landmarkId;

	@SerializedName("name")
	public String name;

	@SerializedName("address")
	public String address;

	@SerializedName("latitude")
	public double latitude;

	@SerializedName("longitude")
	public double longitude;

	/**
	 * Stored as a plain number, with radiusUnit kept beside it; no conversion between units is
	 * done here.
	 */
	@SerializedName("radius")
	public double radius;

	@SerializedName("radiusUnit")
	public String radiusUnit;

	@SerializedName("groupName")
	public String groupName;

	/**
	 * Has no serialized name annotation and no setter, so within this class it only gets a value
	 * from fromCursor.
	 */
	private String groupId;

	@SerializedName("firstName")
	public String firstName;

	@SerializedName("lastName")
	public String lastName;

	@SerializedName("email")
	public String email;

	@SerializedName("phoneNumber")
	public String phoneNumber;

	@Override public String getTableName()
	{
		return "LANDMARK";
	}

	@Override public boolean isPersistable()
	{
		return true;
	}

	@Override public Object[] getPrimaryKeyValues()
	{
		return new Object[] { landmarkId };
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	@Override public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();

		values.put("LANDMARK_ID", landmarkId);
		values.put("NAME", name);
		values.put("ADDRESS", address);
		values.put("LATITUDE", latitude);
		values.put("LONGITUDE", longitude);
		values.put("RADIUS", radius);
		values.put("RADIUS_UNIT", radiusUnit);
		values.put("GROUP_ID", groupId);
		values.put("GROUP_NAME", groupName);
		values.put("FIRST_NAME", firstName);
		values.put("LAST_NAME", lastName);
		values.put("EMAIL", email);
		// phoneNumber is stored under the shorter column name PHONE, the one column whose name
		// does not follow its field, and fromCursor must read it back under that same name.
		values.put("PHONE", phoneNumber);

		return values;
	}

	@Override public String getCreateTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (LANDMARK_ID TEXT NOT NULL PRIMARY KEY, NAME TEXT, ADDRESS TEXT, LATITUDE REAL, LONGITUDE REAL, RADIUS REAL, RADIUS_UNIT TEXT, GROUP_ID TEXT, GROUP_NAME TEXT, FIRST_NAME TEXT, LAST_NAME TEXT, EMAIL TEXT, PHONE TEXT);";
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] {"LANDMARK_ID"};
	}

	@Override public Landmark fromCursor(Cursor c)
	{
		Landmark landmark = new Landmark();

		landmark.landmarkId = c.getString(c.getColumnIndexOrThrow("LANDMARK_ID"));
		landmark.name = c.getString(c.getColumnIndexOrThrow("NAME"));
		landmark.address = c.getString(c.getColumnIndexOrThrow("ADDRESS"));
		// Coordinates and radius come back as doubles from REAL columns, the same types
		// toContentValues writes.
		landmark.latitude = c.getDouble(c.getColumnIndexOrThrow("LATITUDE"));
		landmark.longitude = c.getDouble(c.getColumnIndexOrThrow("LONGITUDE"));
		landmark.radius = c.getDouble(c.getColumnIndexOrThrow("RADIUS"));
		landmark.radiusUnit = c.getString(c.getColumnIndexOrThrow("RADIUS_UNIT"));
		landmark.groupId = c.getString(c.getColumnIndexOrThrow("GROUP_ID"));
		landmark.groupName = c.getString(c.getColumnIndexOrThrow("GROUP_NAME"));
		landmark.firstName = c.getString(c.getColumnIndexOrThrow("FIRST_NAME"));
		landmark.lastName = c.getString(c.getColumnIndexOrThrow("LAST_NAME"));
		landmark.email = c.getString(c.getColumnIndexOrThrow("EMAIL"));
		landmark.phoneNumber = c.getString(c.getColumnIndexOrThrow("PHONE"));

		return landmark;
	}
}
