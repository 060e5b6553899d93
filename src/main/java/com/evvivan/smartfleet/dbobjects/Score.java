/*
 * Holds one driver's scores and ranks, filled from JSON by Gson and stored as a row of the SCORE
 * table through the DatabaseEntity methods. toContentValues writes the fields under column names,
 * createTableSql declares those columns, and fromCursor reads them back by name, so all three must
 * list the same columns. Equality and hashing cover the user fields, rank and every score, but
 * leave out username and companyRank. Two helpers support display: a rounded fleet score and a
 * check that username holds a usable email address.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableString;
import android.util.Patterns;

import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

import java.io.Serializable;

public class Score implements DatabaseEntity, Serializable {

	@Expose(serialize = false, deserialize = false)
	@SerializedName("userId")
	public String userId;

	@SerializedName("firstName")
	public String firstName;

	@SerializedName("lastName")
	public String lastName;

	@SerializedName("username")
	public String username;

	@SerializedName("rank")
	public int rank;

	@SerializedName("companyRank")
	public int companyRank;

	@SerializedName("fleetScore")
	public Double fleetScore;

	/**
	 * JSON keys and column names differ from the field names: brakeScore fills brakingScore and is
	 * stored as BRAKING_SCORE, and speedScore below fills speedingScore stored as
	 * HIGH_SPEED_SCORE.
	 */
	@SerializedName("brakeScore")
	public Double brakingScore;

	@SerializedName("speedScore")
	public Double speedingScore;

	@SerializedName("idleScore")
	public Double idleScore;

	@SerializedName("hardAccelarationScore")
	public Double accelerationScore;

	@SerializedName("distractedDrivingScore")
	public Double distractedDrivingScore;

	@SerializedName("corneringScore")
	public Double corneringScore;

	@SerializedName("seatBeltScore")
	public Double seatBeltScore;

	@SerializedName("profilePicture")
	public String profilePicture;

	@SerializedName("groupId")
	public String groupId;

	@SerializedName("groupName")
	public String groupName;

	/**
	 * Null boxed scores go in as SQL NULL, so a missing score stays distinct from 0; rank and
	 * companyRank are primitives and are always written. USER_ID is NOT NULL and the primary key,
	 * so userId must be set before these values are inserted.
	 */
	@Override
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();

		values.put("USER_ID", userId);
		values.put("FIRST_NAME", firstName);
		values.put("LAST_NAME", lastName);
		values.put("USER_NAME", username);
		values.put("PROFILE_PIC_URL", profilePicture);
		values.put("FLEET_SCORE", fleetScore);
		values.put("BRAKING_SCORE", brakingScore);
		values.put("HIGH_SPEED_SCORE", speedingScore);
		values.put("IDLE_SCORE", idleScore);
		values.put("ACCELERATION_SCORE", accelerationScore);
		values.put("SEAT_BELT_SCORE", seatBeltScore);
		values.put("CORNERING_SCORE", corneringScore);
		values.put("DISTRACTED_SCORE", distractedDrivingScore);
		values.put("RANK", rank);
		values.put("COMPANY_RANK", companyRank);
		values.put("GROUP_ID", groupId);
		values.put("GROUP_NAME", groupName);

		return values;
	}


	@Override
	public String tableName() {
		return "SCORE";
	}

	@Override
	public String createTableSql() {
		// Score columns are nullable REAL, while USER_ID, RANK and COMPANY_RANK are NOT NULL. A
		// new column also needs entries in toContentValues and fromCursor. CREATE TABLE IF NOT
		// EXISTS leaves an existing table as it is, so installed databases only get the change
		// through onUpgrade.
		return "CREATE TABLE IF NOT EXISTS " + tableName() +
			   " (" +
			   "USER_ID TEXT NOT NULL, " +
			   "FIRST_NAME TEXT, " +
			   "LAST_NAME TEXT, " +
			   "USER_NAME TEXT, " +
			   "FLEET_SCORE REAL, " +
			   "BRAKING_SCORE REAL, " +
			   "HIGH_SPEED_SCORE REAL, " +
			   "IDLE_SCORE REAL, " +
			   "ACCELERATION_SCORE REAL, " +
			   "SEAT_BELT_SCORE REAL, " +
			   "DISTRACTED_SCORE REAL, " +
			   "CORNERING_SCORE REAL, " +
			   "RANK INTEGER NOT NULL, " +
			   "COMPANY_RANK INTEGER NOT NULL, " +
			   "PROFILE_PIC_URL TEXT, " +
			   "GROUP_ID TEXT, " +
			   "GROUP_NAME TEXT, " +
			   "PRIMARY KEY (USER_ID)" +
			   ");";
	}

	/**
	 * Builds a fresh Score from the cursor's current row and leaves this instance untouched.
	 * Columns are looked up by name, so their order in the query does not matter, but a column
	 * absent from the result throws IllegalArgumentException.
	 */
	@Override
	public Score fromCursor(Cursor c) {
		Score obj = new Score();
		obj.userId = c.getString(c.getColumnIndexOrThrow("USER_ID"));
		obj.firstName = c.getString(c.getColumnIndexOrThrow("FIRST_NAME"));
		obj.lastName = c.getString(c.getColumnIndexOrThrow("LAST_NAME"));
		obj.username = c.getString(c.getColumnIndexOrThrow("USER_NAME"));
		obj.profilePicture = c.getString(c.getColumnIndexOrThrow("PROFILE_PIC_URL"));
		obj.groupId = c.getString(c.getColumnIndexOrThrow("GROUP_ID"));
		obj.groupName = c.getString(c.getColumnIndexOrThrow("GROUP_NAME"));

		// getDouble returns 0.0 for a SQL NULL, so each score is read only when its column is
		// non-null. Otherwise the field stays null, which for the fleet score later shows as "--"
		// rather than 0.
		if (!c.isNull(c.getColumnIndexOrThrow("FLEET_SCORE"))) {
			obj.fleetScore = c.getDouble(c.getColumnIndexOrThrow("FLEET_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("BRAKING_SCORE"))) {
			obj.brakingScore = c.getDouble(c.getColumnIndexOrThrow("BRAKING_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("HIGH_SPEED_SCORE"))) {
			obj.speedingScore = c.getDouble(c.getColumnIndexOrThrow("HIGH_SPEED_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("IDLE_SCORE"))) {
			obj.idleScore = c.getDouble(c.getColumnIndexOrThrow("IDLE_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("ACCELERATION_SCORE"))) {
			obj.accelerationScore = c.getDouble(c.getColumnIndexOrThrow("ACCELERATION_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("SEAT_BELT_SCORE"))) {
			obj.seatBeltScore = c.getDouble(c.getColumnIndexOrThrow("SEAT_BELT_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("CORNERING_SCORE"))) {
			obj.corneringScore = c.getDouble(c.getColumnIndexOrThrow("CORNERING_SCORE"));
		}

		if (!c.isNull(c.getColumnIndexOrThrow("DISTRACTED_SCORE"))) {
			obj.distractedDrivingScore = c.getDouble(c.getColumnIndexOrThrow("DISTRACTED_SCORE"));
		}

		// RANK and COMPANY_RANK are NOT NULL columns, so they are read without a null check.
		obj.rank = c.getInt(c.getColumnIndexOrThrow("RANK"));
		obj.companyRank = c.getInt(c.getColumnIndexOrThrow("COMPANY_RANK"));
		return obj;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public String[] primaryKeyColumns() {
		return new String[] {
			"USER_ID"
		};
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// A database older than version 16 has its SCORE table dropped and recreated, discarding
		// cached rows. Upgrading from 15 rebuilds it, while 16 or later leaves it alone.
		if (oldVersion < 16) {
			db.execSQL("DROP TABLE IF EXISTS " + tableName());
			db.execSQL(createTableSql());
		}
	}

	@Override
	public Object[] primaryKeyValues() {
		return new Object[] {
			userId
		};
	}

	/**
	 * Compares rank, userId and each nullable field, treating two nulls as equal; username and
	 * companyRank are ignored, matching hashCode. Scores compare with Double.equals, so 0.0 and
	 * -0.0 differ and NaN equals NaN. userId must be non-null on this object.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Score score = (Score) o;

		if (rank != score.rank) {
			return false;
		}
		if (!userId.equals(score.userId)) {
			return false;
		}
		if (firstName != null ? !firstName.equals(score.firstName) : score.firstName != null) {
			return false;
		}
		if (lastName != null ? !lastName.equals(score.lastName) : score.lastName != null) {
			return false;
		}
		if (fleetScore != null ? !fleetScore.equals(score.fleetScore) : score.fleetScore != null) {
			return false;
		}
		if (brakingScore != null ? !brakingScore.equals(score.brakingScore) : score.brakingScore != null) {
			return false;
		}
		if (speedingScore != null ? !speedingScore.equals(score.speedingScore) : score.speedingScore != null) {
			return false;
		}
		if (idleScore != null ? !idleScore.equals(score.idleScore) : score.idleScore != null) {
			return false;
		}
		if (accelerationScore != null ? !accelerationScore.equals(score.accelerationScore) : score.accelerationScore != null) {
			return false;
		}
		if (distractedDrivingScore != null ? !distractedDrivingScore.equals(score.distractedDrivingScore)
				: score.distractedDrivingScore != null) {
			return false;
		}
		if (corneringScore != null ? !corneringScore.equals(score.corneringScore) : score.corneringScore != null) {
			return false;
		}
		if (seatBeltScore != null ? !seatBeltScore.equals(score.seatBeltScore) : score.seatBeltScore != null) {
			return false;
		}
		if (profilePicture != null ? !profilePicture.equals(score.profilePicture) : score.profilePicture != null) {
			return false;
		}
		if (groupId != null ? !groupId.equals(score.groupId) : score.groupId != null) {
			return false;
		}
		return groupName != null ? groupName.equals(score.groupName) : score.groupName == null;

	}

	@Override
	public int hashCode() {
		// Folds the same fields that equals compares, each step multiplying by 31 and adding the
		// next hash, with 0 for a null field. For a userId hash h and a firstName hash f, the
		// first two steps give 31*h + f.
		int result = userId.hashCode();
		result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
		result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
		result = 31 * result + rank;
		result = 31 * result + (fleetScore != null ? fleetScore.hashCode() : 0);
		result = 31 * result + (brakingScore != null ? brakingScore.hashCode() : 0);
		result = 31 * result + (speedingScore != null ? speedingScore.hashCode() : 0);
		result = 31 * result + (idleScore != null ? idleScore.hashCode() : 0);
		result = 31 * result + (accelerationScore != null ? accelerationScore.hashCode() : 0);
		result = 31 * result + (distractedDrivingScore != null ? distractedDrivingScore.hashCode() : 0);
		result = 31 * result + (corneringScore != null ? corneringScore.hashCode() : 0);
		result = 31 * result + (seatBeltScore != null ? seatBeltScore.hashCode() : 0);
		result = 31 * result + (profilePicture != null ? profilePicture.hashCode() : 0);
		result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
		result = 31 * result + (groupName != null ? groupName.hashCode() : 0);
		return result;
	}

	/**
	 * Math.round rounds half up to a whole number with no decimals: 87.5 gives "88" and 87.4 gives
	 * "87". A null score gives "--".
	 */
	public SpannableString formatFleetScore(int digits) {

		if (fleetScore == null) {
			return new SpannableString("--");
		} else {
			String value = Math.round(fleetScore) + "";
			return new SpannableString(value);
		}
	}

	/**
	 * True only when username is non-blank, is neither of two fixed placeholder values, and
	 * matches the platform email pattern. The checks run left to right and stop at the first
	 * failure.
	 */
	public boolean isValidUserEmail() {
		return !Utils.isBlankString(username) &&
			   !username.endsWith("dummyhost.example") &&
			   !username.equalsIgnoreCase("dummy1@mail.example") &&
			   Patterns.EMAIL_ADDRESS.matcher(username).matches();
	}

	/**
	 * Output labels userName, highSpeedScore and profilePicURL differ from the field names they
	 * print.
	 */
	@Override
	public String toString() {
		return "Score{" +
			   "userId='" + userId + '\'' +
			   ", firstName='" + firstName + '\'' +
			   ", lastName='" + lastName + '\'' +
			   ", userName='" + username + '\'' +
			   ", rank=" + rank +
			   ", companyRank=" + companyRank +
			   ", fleetScore=" + fleetScore +
			   ", brakingScore=" + brakingScore +
			   ", highSpeedScore=" + speedingScore +
			   ", idleScore=" + idleScore +
			   ", accelerationScore=" + accelerationScore +
			   ", distractedDrivingScore=" + distractedDrivingScore +
			   ", corneringScore=" + corneringScore +
			   ", seatBeltScore=" + seatBeltScore +
			   ", profilePicURL='" + profilePicture + '\'' +
			   ", groupId='" + groupId + '\'' +
			   ", groupName='" + groupName + '\'' +
			   '}';
	}
}
