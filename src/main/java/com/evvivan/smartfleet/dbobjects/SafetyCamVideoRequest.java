/*
 * Holds one safety camera video request and maps it to the SafetyCamVideoRequest table through the
 * DatabaseEntity methods. The request carries a device serial, a vehicle, a time window, a video
 * count, a video list and an error flag. The accessors are plain. The row mapping turns the video
 * list into JSON text and the error flag into a 0/1 number, and fromCursor reverses both.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.framework.util.StringUtils2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseEntity;

public class SafetyCamVideoRequest implements DatabaseEntity, Serializable {

	/**
	 * Primary key of the row, written to ID and returned by getPrimaryKeyValues boxed as a Long.
	 */
	private long id;
	private String serialNumber;
	private String vehicleName;
	private long startTime;
	private long endTime;
	private int count;
	/**
	 * Raw list that holds the JSON elements parsed as strings after a database read.
	 */
	private ArrayList videos;
	private boolean error;

	public int getCount() {
		return count;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getId() {
		return id;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public ArrayList getVideos() {
		return videos;
	}

	public boolean isError() {
		return error;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}

	public void setVideos(ArrayList videos) {
		this.videos = videos;
	}

	@Override
	public String getTableName() {
		return "SafetyCamVideoRequest";
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues value = new ContentValues();
		value.put("ID", id);
		value.put("SERIAL_NUMBER", serialNumber);
		value.put("VEHICLE_NAME", vehicleName);
		value.put("START_TIME", startTime);
		value.put("END_TIME", endTime);
		value.put("COUNT", count);
		// A null list is stored as SQL NULL. fromCursor turns NULL, and any text
		// StringUtils2.isEmpty reports empty, back into a null list.
		if(videos != null) {
			value.put("VIDEOS", new Gson().toJson(videos));
		} else {
			value.putNull("VIDEOS");
		}
		// The boolean is stored as 1 or 0 because SQLite has no boolean type, and fromCursor
		// treats any non-zero value as true.
		value.put("IS_ERROR", error ? 1 : 0);
		return value;
	}

	@Override
	public String createTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");

		builder.append("ID NUMBER NOT NULL, ");
		// SERIAL_NUMBER, START_TIME and END_TIME are NOT NULL. The times are primitives and so
		// always present, but a null serialNumber makes the insert fail.
		builder.append("SERIAL_NUMBER TEXT NOT NULL, ");
		builder.append("VEHICLE_NAME TEXT, ");
		builder.append("START_TIME NUMBER NOT NULL, ");
		builder.append("END_TIME NUMBER NOT NULL, ");
		builder.append("COUNT NUMBER, ");
		builder.append("VIDEOS TEXT, ");
		builder.append("IS_ERROR NUMBER, ");

		builder.append("PRIMARY KEY (ID));");

		return builder.toString();
	}

	@Override
	public SafetyCamVideoRequest fromCursor(Cursor cursor) {
		SafetyCamVideoRequest req = new SafetyCamVideoRequest();
		req.id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
		req.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("SERIAL_NUMBER"));
		req.vehicleName = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_NAME"));
		req.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("START_TIME"));
		req.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("END_TIME"));
		req.count = cursor.getInt(cursor.getColumnIndexOrThrow("COUNT"));
		String tempStr = cursor.getString(cursor.getColumnIndexOrThrow("VIDEOS"));
		if(!StringUtils2.isEmpty(tempStr)) {
			// Parsing with a List<String> type token yields a list of strings. Gson builds it as
			// an ArrayList, so it fits the raw ArrayList field.
			Type type = new TypeToken<List<String>>() {}.getType();
			req.videos = new Gson().fromJson(tempStr, type);
		} else {
			req.videos = null;
		}
		req.error = cursor.getInt(cursor.getColumnIndexOrThrow("IS_ERROR")) != 0;
		return req;
	}

	@Override
	public boolean isSyncable() {
		return true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[]{ "ID" };
	}

	@Override
	public Object[] getPrimaryKeyValues() {
		return new Object[]{ id };
	}
}
