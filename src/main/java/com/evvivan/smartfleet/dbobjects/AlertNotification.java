/*
 * Maps one triggered-alert notification between Gson-annotated JSON fields and a row of the
 * AlertNotification SQLite table. toContentValues writes the fields under the column names that
 * createTableSql declares, and fromCursor reads them back into a fresh instance, so all three must
 * agree on every column name. The recipient list is kept as one JSON text column, the location is
 * spread over three columns, and the boxed numeric fields map to nullable columns. equals and
 * hashCode rest on ids, type, time, names and priority. The acknowledgement checks scan the
 * recipient list.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.Objects;

import java.lang.reflect.Type;
import java.util.ArrayList;

import database.DatabaseEntity;

/**
 * Object representing a notification of an alert that was triggered.
 */
public class AlertNotification implements DatabaseEntity {

	/** Alert Notification Id */
	@SerializedName("id")
	public String notificationId;

	/** Alert Id */
	@SerializedName("alertId")
	public String		alertId;

	/**
	 * Nullable store id, written to LOCATION_STORE_ID and compared null-safely in equals and
	 * hashCode.
	 */
	@SerializedName("locationStoreId")
	public String	locationStoreId;

	/** Alert type */
	@SerializedName("alertType")
	public int		alertType;

	/** Vehicle id affected by this alert. */
	@SerializedName("vehicleId")
	public String	vehicleId;

	/** Vehicle name that triggered this alert. */
	@SerializedName("vehicleName")
	public String	vehicleName;

	/** Driver id affected by this alert. */
	@SerializedName("driverId")
	public String	driverId;

	/** Driver name that triggered this alert. */
	@SerializedName("driverName")
	public String	driverName;

	/** Name of the group to which this notification belongs, if any. */
	@SerializedName("groupName")
	public String	groupName;

	/** Id of the group to which this notification belongs, if any. */
	@SerializedName("groupId")
	public String	groupId;

	/** Name of the alert for which this notification was generated. */
	@SerializedName("alertName")
	public String	alertName;

	/** Priority of the alert. */
	@SerializedName("priority")
	public String	priority;

	/** Time when alert was triggered. */
	@SerializedName("alertTime")
	public long	alertTime;

	/** Speed at alert trigger time. */
	@SerializedName("speed")
	public double	speed;

	/** Duration of the alert. */
	@SerializedName("duration")
	public int		duration;

	/** Location associated with this alert. */
	@SerializedName("location")
	public Location2	location;

	/** Alert notification recipients. */
	@SerializedName("recipients")
	public ArrayList<Recipient>	recipients;

	/** Posted speed. */
	@SerializedName("postedSpeed")
	public Integer	postedSpeed;

	/** Peak speed. */
	@SerializedName("peakSpeed")
	public Double peakSpeed;

	/** Average speed. */
	@SerializedName("averageSpeed")
	public Double averageSpeed;

	/** First PSL speed. */
	@SerializedName("firstPslSpeed")
	public Double firstPslSpeed;

	/** Average PSL speed. */
	@SerializedName("averagePslSpeed")
	public Double averagePslSpeed;

	/** Event on/off */
	@SerializedName("eventOnOff")
	public Integer	eventOnOff;

	/** Unauthorized user */
	@SerializedName("unauthorizedUser")
	public String	unauthorizedUser;

	/** TPMS event type */
	@SerializedName("subTypes")
	public String	subTypes;

	/** TPMS event type id */
	@SerializedName("subTypeId")
	public Integer subTypeId;

	/**
	 * Builds the column map for an insert or update, and each key has to match a column declared
	 * in createTableSql. Primitive fields are always written, so an unset alertTime, speed or
	 * duration is stored as 0 rather than NULL.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues value = new ContentValues();
		value.put("ID", notificationId);
		value.put("ALERT_ID", alertId);
		value.put("LOCATION_STORE_ID", locationStoreId);
		value.put("ALERT_TYPE", alertType);
		value.put("VEHICLE_ID", vehicleId);
		value.put("VEHICLE_NAME", vehicleName);
		value.put("DRIVER_ID", driverId);
		value.put("DRIVER_NAME", driverName);
		value.put("GROUP_ID", groupId);
		value.put("GROUP_NAME", groupName);
		value.put("ALERT_NAME", alertName);
		value.put("PRIORITY", priority);
		value.put("ALERT_TIME", alertTime);
		value.put("SPEED", speed);
		value.put("DURATION", duration);

		// With no location, the LATITUDE, LONGITUDE and ADDRESS keys are left out of the map
		// rather than put as NULL.
		if(location != null) {
			value.put("LATITUDE", location.latitude);
			value.put("LONGITUDE", location.longitude);
			value.put("ADDRESS", location.address);
		}

		if(recipients != null) {
			// The whole recipient list is serialized into one JSON text column, and fromCursor
			// parses it back with a TypeToken for ArrayList<Recipient>. A null list leaves the key
			// out of the map.
			value.put("RECIPIENTS", new Gson().toJson(recipients));
		}

		// Each boxed field gets an explicit putNull when unset, so its column becomes SQL NULL.
		// fromCursor's isNull checks then turn that NULL back into a null field instead of a
		// number.
		if(postedSpeed != null) {
			value.put("POSTED_SPEED", postedSpeed);
		} else {
			value.putNull("POSTED_SPEED");
		}

		if(peakSpeed != null) {
			value.put("PEAK_SPEED", peakSpeed);
		} else {
			value.putNull("PEAK_SPEED");
		}

		if(averageSpeed != null) {
			value.put("AVG_SPEED", averageSpeed);
		} else {
			value.putNull("AVG_SPEED");
		}

		if(firstPslSpeed != null) {
			value.put("FIRST_PSL_SPEED", firstPslSpeed);
		} else {
			value.putNull("FIRST_PSL_SPEED");
		}

		if(averagePslSpeed != null) {
			value.put("AVG_PSL_SPEED", averagePslSpeed);
		} else {
			value.putNull("AVG_PSL_SPEED");
		}

		if(eventOnOff != null) {
			value.put("EVENT_ON_OFF", eventOnOff);
		} else {
			value.putNull("EVENT_ON_OFF");
		}
		// These two strings go in as they are, and a null String becomes a NULL column value.
		value.put("UNAUTHORISED_USER", unauthorizedUser);
		value.put("TPMS_EVENT_TYPE", subTypes);

		if(subTypeId != null) {
			value.put("TPMS_EVENT_TYPE_ID", subTypeId);
		} else {
			value.putNull("TPMS_EVENT_TYPE_ID");
		}

		return value;
	}

	@Override
	public String createTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");

		builder.append("ID TEXT NOT NULL, ");
		builder.append("ALERT_ID TEXT NOT NULL, ");
		builder.append("LOCATION_STORE_ID TEXT, ");
		builder.append("ALERT_TYPE NUMBER NOT NULL, ");
		builder.append("VEHICLE_ID TEXT, ");
		builder.append("VEHICLE_NAME TEXT, ");
		builder.append("DRIVER_ID TEXT, ");
		builder.append("DRIVER_NAME TEXT, ");
		builder.append("GROUP_ID TEXT, ");
		builder.append("GROUP_NAME TEXT, ");
		builder.append("ALERT_NAME TEXT NOT NULL, ");
		builder.append("PRIORITY TEXT NOT NULL, ");
		builder.append("ALERT_TIME NUMBER, ");
		builder.append("SPEED REAL, ");
		builder.append("DURATION NUMBER, ");
		builder.append("LATITUDE REAL, ");
		builder.append("LONGITUDE REAL, ");
		builder.append("ADDRESS TEXT, ");
		builder.append("RECIPIENTS TEXT, ");
		builder.append("POSTED_SPEED NUMBER, ");
		builder.append("UNAUTHORISED_USER TEXT, ");
		builder.append("PEAK_SPEED NUMBER, ");
		builder.append("AVG_SPEED NUMBER, ");
		builder.append("FIRST_PSL_SPEED NUMBER, ");
		builder.append("AVG_PSL_SPEED NUMBER, ");
		builder.append("EVENT_ON_OFF NUMBER, ");
		builder.append("TPMS_EVENT_TYPE TEXT, ");
		builder.append("TPMS_EVENT_TYPE_ID NUMBER, ");

		// The single-column key on ID matches getPrimaryKeyColumns and getPrimaryKeyValues, so two
		// notifications with the same id share one row.
		builder.append("PRIMARY KEY (ID));");

		return builder.toString();
	}

	@Override
	public AlertNotification fromCursor(Cursor cursor) {
		AlertNotification notification = new AlertNotification();
		notification.notificationId = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
		notification.alertId = cursor.getString(cursor.getColumnIndexOrThrow("ALERT_ID"));
		notification.locationStoreId = cursor.getString(cursor.getColumnIndexOrThrow("LOCATION_STORE_ID"));
		notification.alertType = cursor.getInt(cursor.getColumnIndexOrThrow("ALERT_TYPE"));
		notification.vehicleId = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_ID"));
		notification.vehicleName = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_NAME"));
		notification.driverId = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_ID"));
		notification.driverName = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_NAME"));
		notification.groupId = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_ID"));
		notification.groupName = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_NAME"));
		notification.alertName = cursor.getString(cursor.getColumnIndexOrThrow("ALERT_NAME"));
		notification.priority = cursor.getString(cursor.getColumnIndexOrThrow("PRIORITY"));
		notification.alertTime = cursor.getLong(cursor.getColumnIndexOrThrow("ALERT_TIME"));
		notification.speed = cursor.getDouble(cursor.getColumnIndexOrThrow("SPEED"));
		notification.duration = cursor.getInt(cursor.getColumnIndexOrThrow("DURATION"));

		// A location object is built only when both coordinates are non-NULL. A row with just one
		// coordinate, or with only an address, comes back with location null.
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("LATITUDE")) && !cursor.isNull(cursor.getColumnIndexOrThrow("LONGITUDE"))) {
			notification.location = new Location2();
			notification.location.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("LATITUDE"));
			notification.location.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("LONGITUDE"));
			notification.location.address = cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("RECIPIENTS"))) {
			// A malformed RECIPIENTS value is logged and swallowed, leaving recipients null. The
			// rest of the row still loads, and both acknowledgement checks then return false.
			try {
				Type type = new TypeToken<ArrayList<Recipient>>() {}.getType();

				notification.recipients = new Gson().fromJson(JsonParser.parseString(cursor.getString(cursor.getColumnIndexOrThrow("RECIPIENTS"))), type);
			} catch(Exception e) {
				FileLogger.error("AlertNotification", "Error parsing recipients list.", e);
			}
		}

		// The isNull guards keep a SQL NULL as a null boxed field, rather than whatever getInt or
		// getDouble would return for it.
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("POSTED_SPEED"))) {
			notification.postedSpeed = cursor.getInt(cursor.getColumnIndexOrThrow("POSTED_SPEED"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("PEAK_SPEED"))) {
			notification.peakSpeed = cursor.getDouble(cursor.getColumnIndexOrThrow("PEAK_SPEED"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("AVG_SPEED"))) {
			notification.averageSpeed = cursor.getDouble(cursor.getColumnIndexOrThrow("AVG_SPEED"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("FIRST_PSL_SPEED"))) {
			notification.firstPslSpeed = cursor.getDouble(cursor.getColumnIndexOrThrow("FIRST_PSL_SPEED"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("AVG_PSL_SPEED"))) {
			notification.averagePslSpeed = cursor.getDouble(cursor.getColumnIndexOrThrow("AVG_PSL_SPEED"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("EVENT_ON_OFF"))) {
			notification.eventOnOff = cursor.getInt(cursor.getColumnIndexOrThrow("EVENT_ON_OFF"));
		}

		notification.unauthorizedUser = cursor.getString(cursor.getColumnIndexOrThrow("UNAUTHORISED_USER"));
		notification.subTypes = cursor.getString(cursor.getColumnIndexOrThrow("TPMS_EVENT_TYPE"));

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("TPMS_EVENT_TYPE_ID"))) {
			notification.subTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("TPMS_EVENT_TYPE_ID"));
		}

		return notification;
	}

	public String getDriverDisplayName() {
		// Returns the placeholder "--" when Utils.isBlankString reports the driver name blank, and
		// otherwise the name as stored.
		return Utils.isBlankString(driverName) ? "--" : driverName;
	}

	@Override
	public String getTableName() {
		return "AlertNotification";
	}

	/**
	 * Identity covers ids, type, time, names and priority. Speeds, location and recipients are not
	 * compared. Only vehicleId, driverId, locationStoreId and groupId tolerate null.
	 * notificationId, alertId, alertName and priority are dereferenced directly, so they must be
	 * set on this object.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(o == null || getClass() != o.getClass()) {
			return false;
		}

		AlertNotification that = (AlertNotification)o;

		if(alertType != that.alertType) {
			return false;
		}
		if(alertTime != that.alertTime) {
			return false;
		}

		if(!notificationId.equals(that.notificationId)) {
			return false;
		}

		if(!alertId.equals(that.alertId)) {
			return false;
		}

		if(!Objects.equals(locationStoreId, that.locationStoreId)) {
			return false;
		}

		if(!Objects.equals(vehicleId, that.vehicleId)) {
			return false;
		}

		if(!Objects.equals(driverId, that.driverId)) {
			return false;
		}

		if(!Objects.equals(groupId, that.groupId)) {
			return false;
		}

		if(!alertName.equals(that.alertName)) {
			return false;
		}
		return priority.equals(that.priority);
	}

	/**
	 * Applies the same "--" fallback as getDriverDisplayName, here to vehicleName.
	 */
	public String getVehicleDisplayName() {
		return Utils.isBlankString(vehicleName) ? "--" : vehicleName;
	}

	@Override
	public boolean isSyncable() {
		return true;
	}

	@Override
	public int hashCode() {
		// Combines exactly the fields that equals compares, using a 31-multiplier chain with 0 for
		// null optional ids, so equal objects hash alike. The long alertTime is folded to an int
		// by XOR-ing its two halves: 0x100000002 ^ 0x1 = 0x100000003, which casts to 3. The four
		// required strings must be non-null or this throws.
		int result = notificationId.hashCode();
		result = 31 * result + alertId.hashCode();
		result = 31 * result + (locationStoreId != null ? locationStoreId.hashCode() : 0);
		result = 31 * result + alertType;
		result = 31 * result + (vehicleId != null ? vehicleId.hashCode() : 0);
		result = 31 * result + (driverId != null ? driverId.hashCode() : 0);
		result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
		result = 31 * result + alertName.hashCode();
		result = 31 * result + priority.hashCode();
		result = 31 * result + (int)(alertTime ^ (alertTime >>> 32));
		return result;
	}

	@Override
	public Object[] getPrimaryKeyValues() {
		return new Object[] { notificationId };
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs only when upgrading from a version below 56: it drops the table named Alert and
		// then creates this table. Upgrades starting at 56 or later do nothing here.
		if(oldVersion < 56) {
			db.execSQL("DROP TABLE IF EXISTS Alert");
			db.execSQL(createTableSql());
		}
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] { "ID" };
	}

	/**
	 * @return {@code true} if this notification has been acknowledged by any user, {@code false} otherwise.
	 */
	public boolean isAcknowledged() {
		// A null or empty recipient list counts as unacknowledged. Otherwise the first recipient
		// with a positive acknowledgedAt makes this true.
		if(recipients == null) {
			return false;
		}

		for(Recipient r : recipients) {
			if(r.acknowledgedAt > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return {@code true} if this notification has been acknowledged by the current user, {@code false} otherwise.
	 */
	public boolean isAcknowledgedByCurrentUser() {
		if(recipients == null) {
			return false;
		}

		for(Recipient r : recipients) {
			// Because && short-circuits, the current user is looked up only for recipients with a
			// positive acknowledgedAt. The user's userId is matched against acknowledgedBy, not
			// against the recipient's own userId. getCurrentUser must return a user here, since
			// its userId is read directly.
			if(r.acknowledgedAt > 0 && UserManager.getCurrentUser().userId.equals(r.acknowledgedBy)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Object representing recipient of the alert
	 */
	public static class Recipient {

		/**
		 * User ID
		 */
		@SerializedName("userId")
		public String userId;

		/**
		 * User Name
		 */
		@SerializedName("userName")
		public String userName;

		/**
		 * Acknowledged at time
		 */
		@SerializedName("acknowledgedAt")
		public long acknowledgedAt;

		/**
		 * Acknowledged by user id
		 */
		@SerializedName("acknowledgedBy")
		public String acknowledgedBy;

		/**
		 * Acknowledged by user name
		 */
		@SerializedName("acknowledgerUserName")
		public String acknowledgerUserName;

	}

	/**
	 * Object representing location associated with alert
	 */
	public static class Location2 {

		/**
		 * Latitude
		 */
		@SerializedName("lat")
		public Double latitude;

		/**
		 * Longitude
		 */
		@SerializedName("lng")
		public Double longitude;

		/**
		 * Address
		 */
		@SerializedName("address")
		public String address;

	}

	/**
	 * Returns the raw name without the "--" fallback, so it may be null.
	 */
	public String getVehicleName() {
		return vehicleName;
	}

	public String getDriverName() {
		return driverName;
	}
}
