/*
 * Holds one dated fleet score snapshot, with per-category scores, idling percentage and event
 * counts, mapped from JSON by Gson and cached as a row of SCORE_TRENDS keyed by date.
 * toContentValues, createTableSql and fromCursor share one column list. Nullable scores and counts
 * round-trip as SQL NULL rather than 0. onUpgrade rebuilds the table for databases older than
 * version 14.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

/**
 * Model class for score trend, keyed by date.
 *
 */
public class ScoreTrend implements DatabaseEntity {

	/**
	 * Primitive long, so a missing JSON key yields 0; it is the table's primary key, so two trends
	 * with the same date map to one row.
	 */
	@SerializedName("date")
	public long date ;

	@SerializedName("fleetScore")
	public Double fleetScore;

	/**
	 * The brakeScore and hardAccelarationScore keys fill brakingScore and accelerationScore. The
	 * column names differ again, e.g. SPEEDING_SCORE here against HIGH_SPEED_SCORE in Score.
	 */
	@SerializedName("brakeScore")
	public Double brakingScore;

	@SerializedName("speedScore")
	public Double speedingScore;

	@SerializedName("corneringScore")
	public Double corneringScore;

	@SerializedName("idleScore")
	public Double idleScore;

	@SerializedName("hardAccelarationScore")
	public Double accelerationScore;

	@SerializedName("distractedDrivingScore")
	public Double distractedDrivingScore;

	@SerializedName("seatBeltScore")
	public Double seatBeltScore;

	@SerializedName("idlingPercent")
	public Double idlingPercent;

	@SerializedName("brakingCount")
	public Integer brakingCount;

	@SerializedName("hardAccelerationCount")
	public Integer hardAccelerationCount;

	/**
	 * Filled from the JSON key overSpeedCount and stored as SPEEDING_COUNT.
	 */
	@SerializedName("overSpeedCount")
	public Integer speedingCount;

	@SerializedName("distractedDrivingCount")
	public Integer distractedDrivingCount;

	@SerializedName("corneringCount")
	public Integer corneringCount;

	/**
	 * Null boxed values are written as SQL NULL. date is always written, because it is primitive
	 * and the NOT NULL key.
	 */
	@Override
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();

		values.put("DATE", date);
		values.put("FLEET_SCORE", fleetScore);
		values.put("BRAKING_SCORE", brakingScore);
		values.put("SPEEDING_SCORE", speedingScore);
		values.put("IDLE_SCORE", idleScore);
		values.put("ACCELERATION_SCORE", accelerationScore);
		values.put("DISTRACTED_SCORE", distractedDrivingScore);
		values.put("SEAT_BELT_SCORE", seatBeltScore);
		values.put("CORNERING_SCORE", corneringScore);
		values.put("IDLING_PERCENT", idlingPercent);
		values.put("BRAKING_COUNT", brakingCount);
		values.put("ACCELERATION_COUNT", hardAccelerationCount);
		values.put("SPEEDING_COUNT", speedingCount);
		values.put("DISTRACTION_COUNT", distractedDrivingCount);
		values.put("CORNERING_COUNT", corneringCount);

		return values;
	}

	@Override
	public String tableName() {
		return "SCORE_TRENDS";
	}

	/**
	 * Only DATE is NOT NULL; every score, percentage and count column accepts NULL. Column changes
	 * need matching edits in toContentValues and fromCursor and a version check in onUpgrade.
	 */
	@Override
	public String createTableSql() {
		return "CREATE TABLE IF NOT EXISTS " + tableName() +
			   " (" +
			   "DATE INTEGER NOT NULL, " +
			   "FLEET_SCORE REAL, " +
			   "BRAKING_SCORE REAL, " +
			   "SPEEDING_SCORE REAL, " +
			   "IDLE_SCORE REAL, " +
			   "ACCELERATION_SCORE REAL, " +
			   "DISTRACTED_SCORE REAL, " +
			   "CORNERING_SCORE REAL, " +
			   "SEAT_BELT_SCORE REAL, " +
			   "IDLING_PERCENT REAL, " +
			   "BRAKING_COUNT INTEGER, " +
			   "ACCELERATION_COUNT INTEGER, " +
			   "SPEEDING_COUNT INTEGER, " +
			   "DISTRACTION_COUNT INTEGER, " +
			   "CORNERING_COUNT INTEGER, " +
			   "PRIMARY KEY (DATE)" +
			   ");";
	}

	/**
	 * Returns a new ScoreTrend for the cursor's current row, looking columns up by name; a column
	 * absent from the result throws IllegalArgumentException.
	 */
	@Override
	public ScoreTrend fromCursor(Cursor c) {

		ScoreTrend trend = new ScoreTrend();
		trend.date = c.getLong(c.getColumnIndexOrThrow("DATE"));

		// getDouble and getInt give 0 for a SQL NULL, so each nullable column is checked first and
		// left null when empty. This keeps a missing count distinct from a count of zero.
		if (!c.isNull(c.getColumnIndexOrThrow("FLEET_SCORE"))) {
			trend.fleetScore = c.getDouble(c.getColumnIndexOrThrow("FLEET_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("BRAKING_SCORE"))) {
			trend.brakingScore = c.getDouble(c.getColumnIndexOrThrow("BRAKING_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("SPEEDING_SCORE"))) {
			trend.speedingScore = c.getDouble(c.getColumnIndexOrThrow("SPEEDING_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("IDLE_SCORE"))) {
			trend.idleScore = c.getDouble(c.getColumnIndexOrThrow("IDLE_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("ACCELERATION_SCORE"))) {
			trend.accelerationScore = c.getDouble(c.getColumnIndexOrThrow("ACCELERATION_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("DISTRACTED_SCORE"))) {
			trend.distractedDrivingScore = c.getDouble(c.getColumnIndexOrThrow("DISTRACTED_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("SEAT_BELT_SCORE"))) {
			trend.seatBeltScore = c.getDouble(c.getColumnIndexOrThrow("SEAT_BELT_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("CORNERING_SCORE"))) {
			trend.corneringScore = c.getDouble(c.getColumnIndexOrThrow("CORNERING_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("IDLING_PERCENT"))) {
			trend.idlingPercent = c.getDouble(c.getColumnIndexOrThrow("IDLING_PERCENT"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("BRAKING_COUNT"))) {
			trend.brakingCount = c.getInt(c.getColumnIndexOrThrow("BRAKING_COUNT"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("ACCELERATION_COUNT"))) {
			trend.hardAccelerationCount = c.getInt(c.getColumnIndexOrThrow("ACCELERATION_COUNT"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("SPEEDING_COUNT"))) {
			trend.speedingCount = c.getInt(c.getColumnIndexOrThrow("SPEEDING_COUNT"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("DISTRACTION_COUNT"))) {
			trend.distractedDrivingCount = c.getInt(c.getColumnIndexOrThrow("DISTRACTION_COUNT"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("CORNERING_COUNT"))) {
			trend.corneringCount = c.getInt(c.getColumnIndexOrThrow("CORNERING_COUNT"));
		}

        return trend;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public String[] primaryKeyColumns() {
		return new String[] {
			"DATE"
		};
	}

	/**
	 * date is autoboxed to a Long here, matching the single key column DATE.
	 */
	@Override
	public Object[] primaryKeyValues() {
		return new Object[] {
			date
		};
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Databases older than version 14 lose their cached trend rows: the table is dropped and
		// recreated with the current schema. Upgrading from 13 rebuilds it, while upgrading from
		// 14 leaves it as is.
		if (oldVersion < 14) {
			db.execSQL("DROP TABLE IF EXISTS " + tableName());
			db.execSQL(createTableSql());
		}
	}

	/**
	 * Labels such as idlingScore and brakeEventCount differ from the field names idleScore and
	 * brakingCount.
	 */
	@Override
	public String toString() {
		return "ScoreTrend{" +
			   "date=" + date +
			   ", fleetScore=" + fleetScore +
			   ", brakingScore=" + brakingScore +
			   ", speedingScore=" + speedingScore +
			   ", idlingScore=" + idleScore +
			   ", accelerationScore=" + accelerationScore +
			   ", distractedDrivingScore=" + distractedDrivingScore +
			   ", corneringScore=" + corneringScore +
			   ", seatBeltScore=" + seatBeltScore +
			   ", idlingPercent=" + idlingPercent +
			   ", brakeEventCount=" + brakingCount +
			   ", hardAccelerationEventCount=" + hardAccelerationCount +
			   ", speedingEventCount=" + speedingCount +
			   ", distractedDrivingCount=" + distractedDrivingCount +
			   ", corneringCount=" + corneringCount +
			   '}';
	}

}
