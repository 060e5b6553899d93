/*
 * Holds one vehicle as delivered in JSON through the Gson names and mirrors it into the Vehicle
 * table, building on the trackee fields and columns it inherits. toContentValues and
 * getCreateTableSql first let the parent add its part through fillContentValues and
 * getTableColumnsSql, then append the vehicle columns. fromCursor runs populateFromCursor before
 * reading the same columns back. The nested TrackeeDetails dates and notes are flattened into
 * top-level columns and rebuilt on read. Rows are keyed by the inherited trackee id, and upgrading
 * from a version below 57 drops and rebuilds the table.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import database.DbEntity;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VehicleRecord extends Trackee implements DbEntity {

	@SerializedName("vin")
	public String vin;

	@SerializedName("serialNum")
	public String serialNumber;

	/**
	 * Defines type of vehicle.
	 */
	@SerializedName("vehicleTypeId")
	public Integer vehicleTypeId;

	/**
	 * Primitive, so it defaults to 0 when the JSON lacks it and is never stored as NULL.
	 */
	@SerializedName("deviceTypeId")
	public int deviceType;

	/**
	 * User associated with the vehicle.
	 */
	@SerializedName("userId")
	public String driverId;

	@SerializedName("userName")
	public String driverName;

	@SerializedName("fuelTypeId")
	public Integer fuelTypeId;

	@SerializedName("costPerMile")
	public Double costPerMile;

	/**
	 * Odometer as reported by the device; getOdometerReading returns it unless odometerChoice is
	 * true.
	 */
	@SerializedName("vehicleDeviceCurrentodoReading")
	public Double odometerDeviceCurrent;

	/**
	 * Odometer value on the vehicle side, returned by getOdometerReading only when odometerChoice
	 * is true.
	 */
	@SerializedName("vehicleSupportedOdoValue")
	public Double odometerVehicleSupported;

	/**
	 * Kept as one string and stored unchanged in VEHICLE_TAGS.
	 */
	@SerializedName("vehicleTags")
	public String vehicleTags;

	/**
	 * Nullable; fromCursor sets it only when the column is not NULL.
	 */
	@SerializedName("vehicleWeight")
	public Integer vehicleWeight;

	@SerializedName("fuelTankCapacity")
	public Double fuelTankCapacity;

	/**
	 * Three states: true, false, or null when unknown. They are stored as 1, 0 or NULL.
	 */
	@SerializedName("odoChoice")
	public Boolean odometerChoice;

	@SerializedName("odo_support")
	public Boolean odometerSupport;
	
	/**
	 * Optional nested block; each of its fields lands in its own Vehicle column.
	 */
	@SerializedName("trackeeDetails")
	public TrackeeDetails trackeeDetails;

	public Double getOdometerReading() {
		// Only an explicit true picks the vehicle value; false and null both pick the device
		// value. Example: choice null, device 1200.5, vehicle 1190.0 gives 1200.5. Either branch
		// returns null if that odometer is unset.
		if(odometerChoice != null && odometerChoice) {
			return odometerVehicleSupported;
		} else {
			return odometerDeviceCurrent;
		}
	}

	/**
	 * A missing type is reported as 0.
	 */
	// The screens read and set the vehicle under these names.

	public int getVehicleType() {
		return getVehicleTypeId();
	}

	public String getVehicleName() {
		return trackeeName;
	}

	public String getLicensePlate() {
		return licensePlateNo;
	}

	public void setName(String name) {
		// setName and setVehicleName both write the inherited trackee name, which getVehicleName
		// reads back.
		setTrackeeName(name);
	}

	public void setVehicleName(String name) {
		setTrackeeName(name);
	}

	public void setVehicleId(String id) {
		// The trackee id is the table's primary key, so changing it makes the next write target a
		// different row.
		setTrackeeId(id);
	}

	public void setTrackeeType(int trackeeType) {
		// Sets the inherited trackee type id, a field separate from vehicleTypeId.
		setTrackeeTypeId(trackeeType);
	}

	public int getVehicleTypeId() {
		if(vehicleTypeId != null) {
			return vehicleTypeId;
		} else {
			return 0;
		}
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		// Parent columns go in first; the vehicle keys put afterwards would replace any parent
		// entry with the same name.
		fillContentValues(cv);

		cv.put("VIN", vin);
		cv.put("SERIAL_NUMBER", serialNumber);
		// A null type, or any other nullable number here, is put as NULL, unlike DVC_TYPE, which
		// always carries a number.
		cv.put("VEHICLE_TYPE", vehicleTypeId);
		cv.put("DVC_TYPE", deviceType);
		cv.put("DRIVER_ID", driverId);
		cv.put("DRIVER_NAME", driverName);
		cv.put("FUEL_TYPE_ID", fuelTypeId);
		cv.put("COST_PER_MILE", costPerMile);
		cv.put("ODOMETER_DEVICE_CURRENT", odometerDeviceCurrent);
		cv.put("ODOMETER_VEHICLE_SUPPORTED", odometerVehicleSupported);
		cv.put("VEHICLE_TAGS", vehicleTags);

		cv.put("FUEL_TANK_CAPACITY", fuelTankCapacity);

		if(vehicleWeight != null) {
			cv.put("VEHICLE_WEIGHT", vehicleWeight);
		} else {
			cv.putNull("VEHICLE_WEIGHT");
		}

		// true becomes 1, false becomes 0 and null becomes NULL, and fromCursor turns these back
		// into the same three states.
		if(odometerChoice != null) {
			cv.put("ODOMETER_CHOICE", odometerChoice ? 1 : 0);
		} else {
			cv.putNull("ODOMETER_CHOICE");
		}

		if(odometerSupport != null) {
			cv.put("ODOMETER_SUPPORT", odometerSupport ? 1 : 0);
		} else {
			cv.putNull("ODOMETER_SUPPORT");
		}
		
		// Each detail field is written on its own. A null trackeeDetails gives NULL in every
		// detail column, the same as a details block whose fields are all null.
		if(trackeeDetails != null && trackeeDetails.emissionDate != null) {
			cv.put("EMISSION_DATE", trackeeDetails.emissionDate);
		} else {
			cv.putNull("EMISSION_DATE");
		}

		if(trackeeDetails != null && trackeeDetails.fireExtinguisherDate != null) {
			cv.put("FIRE_EXTINGUISHER_DATE", trackeeDetails.fireExtinguisherDate);
		} else {
			cv.putNull("FIRE_EXTINGUISHER_DATE");
		}
		
		if(trackeeDetails != null && trackeeDetails.insuranceDate != null) {
			cv.put("INSURANCE_DATE", trackeeDetails.insuranceDate);
		} else {
			cv.putNull("INSURANCE_DATE");
		}
		
		if(trackeeDetails != null && trackeeDetails.registrationDate != null) {
			cv.put("REGISTRATION_DATE", trackeeDetails.registrationDate);
		} else {
			cv.putNull("REGISTRATION_DATE");
		}
		
		if(trackeeDetails != null && trackeeDetails.serviceDueDate != null) {
			cv.put("SERVICE_DUE_DATE", trackeeDetails.serviceDueDate);
		} else {
			cv.putNull("SERVICE_DUE_DATE");
		}
		
		if(trackeeDetails != null && trackeeDetails.roadTaxDate != null) {
			cv.put("ROAD_TAX_DATE", trackeeDetails.roadTaxDate);
		} else {
			cv.putNull("ROAD_TAX_DATE");
		}
		
		if(trackeeDetails != null && trackeeDetails.permitDate != null) {
			cv.put("PERMIT_DATE", trackeeDetails.permitDate);
		} else {
			cv.putNull("PERMIT_DATE");
		}
		
		if(trackeeDetails != null && trackeeDetails.rtsiDocsDate != null) {
			cv.put("RTSI_DOCS_DATE", trackeeDetails.rtsiDocsDate);
		} else {
			cv.putNull("RTSI_DOCS_DATE");
		}
		
		if(trackeeDetails != null && trackeeDetails.safetyTagsDate != null) {
			cv.put("SAFETY_TAGS_DATE", trackeeDetails.safetyTagsDate);
		} else {
			cv.putNull("SAFETY_TAGS_DATE");
		}
		
		if(trackeeDetails != null && trackeeDetails.fuelCardInfo != null) {
			cv.put("INFO_FUEL_CARD", trackeeDetails.fuelCardInfo);
		} else {
			cv.putNull("INFO_FUEL_CARD");
		}
		
		if(trackeeDetails != null && trackeeDetails.tollDevice != null) {
			cv.put("TOLL_DEVICE", trackeeDetails.tollDevice);
		} else {
			cv.putNull("TOLL_DEVICE");
		}
		
		if(trackeeDetails != null && trackeeDetails.lastMileageChange != null) {
			cv.put("LAST_MILEAGE_CHANGE", trackeeDetails.lastMileageChange);
		} else {
			cv.putNull("LAST_MILEAGE_CHANGE");
		}
		
		if(trackeeDetails != null && trackeeDetails.otherInfo != null) {
			cv.put("INFO_OTHERS", trackeeDetails.otherInfo);
		} else {
			cv.putNull("INFO_OTHERS");
		}
		
		// Stored as 1 or 0; fromCursor reads only 1 as true.
		if(trackeeDetails != null && trackeeDetails.firstAidKit != null) {
			cv.put("FIRST_AID_KIT", trackeeDetails.firstAidKit ? 1 : 0);
		} else {
			cv.putNull("FIRST_AID_KIT");
		}

		return cv;
	}

	@Override
	public String getCreateTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(getTableName()).append(" (");
		// The inherited column fragment comes first, and the vehicle columns follow directly after
		// it.
		sql.append(getTableColumnsSql());

		sql.append("VIN TEXT, ");
		sql.append("VEHICLE_TYPE INTEGER, ");
		sql.append("DVC_TYPE INTEGER, ");
		// Every row needs a serial number, so writing a record whose serialNumber is null breaks
		// this constraint.
		sql.append("SERIAL_NUMBER TEXT NOT NULL, ");
		sql.append("DRIVER_ID TEXT, ");
		sql.append("DRIVER_NAME TEXT, ");
		sql.append("FUEL_TYPE_ID INTEGER, ");
		sql.append("COST_PER_MILE REAL, ");
		sql.append("ODOMETER_DEVICE_CURRENT REAL, ");
		sql.append("ODOMETER_VEHICLE_SUPPORTED REAL, ");
		sql.append("ODOMETER_CHOICE INTEGER, ");
		sql.append("ODOMETER_SUPPORT INTEGER, ");
		sql.append("VEHICLE_WEIGHT INTEGER, ");
		sql.append("VEHICLE_TAGS TEXT, ");
		sql.append("FUEL_TANK_CAPACITY REAL, ");
		// NUMBER gives these columns numeric affinity in SQLite, so the Long dates and the 1 or 0
		// flag are kept as integers.
		sql.append("FIRST_AID_KIT NUMBER, ");
		sql.append("EMISSION_DATE NUMBER, ");
		sql.append("INSURANCE_DATE NUMBER, ");
		sql.append("PERMIT_DATE NUMBER, ");
		sql.append("SAFETY_TAGS_DATE NUMBER, ");
		sql.append("REGISTRATION_DATE NUMBER, ");
		sql.append("RTSI_DOCS_DATE NUMBER, ");
		sql.append("SERVICE_DUE_DATE NUMBER, ");
		sql.append("FIRE_EXTINGUISHER_DATE NUMBER, ");
		sql.append("ROAD_TAX_DATE NUMBER, ");
		sql.append("LAST_MILEAGE_CHANGE TEXT, ");
		sql.append("TOLL_DEVICE TEXT, ");
		sql.append("INFO_FUEL_CARD TEXT, ");
		sql.append("INFO_OTHERS TEXT, ");
		// The key column TRACKEE_ID is not in this list; it comes from getTableColumnsSql.
		sql.append("PRIMARY KEY (TRACKEE_ID));");

		return sql.toString();
	}

	@Override
	public VehicleRecord fromCursor(Cursor cursor) {
		// Builds a new record; the receiver only serves to reach this method.
		VehicleRecord vehicle = new VehicleRecord();

		// Inherited columns are read first through the parent helper.
		populateFromCursor(vehicle, cursor);

		vehicle.vin = cursor.getString(cursor.getColumnIndexOrThrow("VIN"));
		vehicle.serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("SERIAL_NUMBER"));
		// A stored NULL in a nullable numeric column comes back as null, but VEHICLE_TYPE and the
		// int DVC_TYPE read NULL as 0. String columns return null.
		vehicle.vehicleTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("VEHICLE_TYPE"));
		vehicle.deviceType = cursor.getInt(cursor.getColumnIndexOrThrow("DVC_TYPE"));
		vehicle.driverId = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_ID"));
		vehicle.driverName = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_NAME"));
		// Nullable numbers check isNull first, so NULL stays null instead of becoming 0 or 0.0.
		vehicle.fuelTypeId = cursor.isNull(cursor.getColumnIndexOrThrow("FUEL_TYPE_ID")) ? null : cursor.getInt(cursor.getColumnIndexOrThrow("FUEL_TYPE_ID"));
		vehicle.costPerMile = cursor.isNull(cursor.getColumnIndexOrThrow("COST_PER_MILE")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("COST_PER_MILE"));
		vehicle.odometerDeviceCurrent = cursor.isNull(cursor.getColumnIndexOrThrow("ODOMETER_DEVICE_CURRENT")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("ODOMETER_DEVICE_CURRENT"));
		vehicle.odometerVehicleSupported = cursor.isNull(cursor.getColumnIndexOrThrow("ODOMETER_VEHICLE_SUPPORTED")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("ODOMETER_VEHICLE_SUPPORTED"));
		vehicle.vehicleTags = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_TAGS"));
		vehicle.fuelTankCapacity = cursor.isNull(cursor.getColumnIndexOrThrow("FUEL_TANK_CAPACITY")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("FUEL_TANK_CAPACITY"));

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("VEHICLE_WEIGHT"))) {
			vehicle.vehicleWeight = cursor.getInt(cursor.getColumnIndexOrThrow("VEHICLE_WEIGHT"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("ODOMETER_CHOICE"))) {
			// Only a stored 1 reads as true; 0 or any other number reads as false, and NULL leaves
			// the field null.
			vehicle.odometerChoice = (cursor.getInt(cursor.getColumnIndexOrThrow("ODOMETER_CHOICE")) == 1);
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("ODOMETER_SUPPORT"))) {
			vehicle.odometerSupport = (cursor.getInt(cursor.getColumnIndexOrThrow("ODOMETER_SUPPORT")) == 1);
		}
		
		// A details object is always created, even when every detail column is NULL. A record
		// written with a null trackeeDetails therefore reads back with an empty one.
		vehicle.trackeeDetails = new TrackeeDetails();
		
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("SAFETY_TAGS_DATE"))) {
			vehicle.trackeeDetails.safetyTagsDate = cursor.getLong(cursor.getColumnIndexOrThrow("SAFETY_TAGS_DATE"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("RTSI_DOCS_DATE"))) {
			vehicle.trackeeDetails.rtsiDocsDate = cursor.getLong(cursor.getColumnIndexOrThrow("RTSI_DOCS_DATE"));
		}
		
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("PERMIT_DATE"))) {
			vehicle.trackeeDetails.permitDate = cursor.getLong(cursor.getColumnIndexOrThrow("PERMIT_DATE"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("SERVICE_DUE_DATE"))) {
			vehicle.trackeeDetails.serviceDueDate = cursor.getLong(cursor.getColumnIndexOrThrow("SERVICE_DUE_DATE"));
		}
		
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("ROAD_TAX_DATE"))) {
			vehicle.trackeeDetails.roadTaxDate = cursor.getLong(cursor.getColumnIndexOrThrow("ROAD_TAX_DATE"));
		}
		
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("REGISTRATION_DATE"))) {
			vehicle.trackeeDetails.registrationDate = cursor.getLong(cursor.getColumnIndexOrThrow("REGISTRATION_DATE"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("FIRE_EXTINGUISHER_DATE"))) {
			vehicle.trackeeDetails.fireExtinguisherDate = cursor.getLong(cursor.getColumnIndexOrThrow("FIRE_EXTINGUISHER_DATE"));
		}
		
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("EMISSION_DATE"))) {
			vehicle.trackeeDetails.emissionDate = cursor.getLong(cursor.getColumnIndexOrThrow("EMISSION_DATE"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("INSURANCE_DATE"))) {
			vehicle.trackeeDetails.insuranceDate = cursor.getLong(cursor.getColumnIndexOrThrow("INSURANCE_DATE"));
		}

		// String detail columns also check isNull, so a NULL column leaves its field at its
		// default of null.
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("INFO_FUEL_CARD"))) {
			vehicle.trackeeDetails.fuelCardInfo = cursor.getString(cursor.getColumnIndexOrThrow("INFO_FUEL_CARD"));
		}
		
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("INFO_OTHERS"))) {
			vehicle.trackeeDetails.otherInfo = cursor.getString(cursor.getColumnIndexOrThrow("INFO_OTHERS"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("TOLL_DEVICE"))) {
			vehicle.trackeeDetails.tollDevice = cursor.getString(cursor.getColumnIndexOrThrow("TOLL_DEVICE"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("LAST_MILEAGE_CHANGE"))) {
			vehicle.trackeeDetails.lastMileageChange = cursor.getString(cursor.getColumnIndexOrThrow("LAST_MILEAGE_CHANGE"));
		}

		if(!cursor.isNull(cursor.getColumnIndexOrThrow("FIRST_AID_KIT"))) {
			vehicle.trackeeDetails.firstAidKit = (cursor.getInt(cursor.getColumnIndexOrThrow("FIRST_AID_KIT")) == 1);
		}

		return vehicle;
	}

	@Override
	public String getTableName() {
		return "Vehicle";
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(final int deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public boolean supportsUpsert() {
		return true;
	}

	@Override
	public Object[] getPrimaryKeyValues() {
		// Same single column as getPrimaryKeyColumns.
		return new Object[]{
				trackeeId
		};
	}

	@Override
	public void onUpgrade(final SQLiteDatabase dbInstance, final int oldVersion, final int newVersion) {

		// Upgrading from any version below 57 discards every stored vehicle. For example,
		// oldVersion 56 rebuilds the table and 57 leaves it alone.
		if(oldVersion < 57) {
			// The drop must come before the create. Because the create uses IF NOT EXISTS, on its
			// own it would keep the old table and its old columns.
			dbInstance.execSQL("DROP TABLE IF EXISTS Vehicle");
			dbInstance.execSQL(getCreateTableSql());
			// After the rebuild, the trackee data is reset for a full sync and the recent
			// breadcrumb searches are removed from the preferences.
			TrackeeManager.getInstance().resetTrackeeForFullSync();
			AppPreferences.getInstance().remove("APP_BREADCRUMB_RECENT_SEARCHES");
		}
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] {"TRACKEE_ID"};
	}
	
	/**
	 * Serializable nested block of per-vehicle dates, flags and notes. Every field is nullable,
	 * and each maps to one Vehicle column.
	 */
	public static class TrackeeDetails implements Serializable {
		@SerializedName("emissionDate")
		public Long emissionDate;
		
		@SerializedName("insuranceDate")
		public Long insuranceDate;
		
		@SerializedName("permitDate")
		public Long permitDate;

		@SerializedName("safetyTagsDate")
		public Long safetyTagsDate;

		@SerializedName("registrationDate")
		public Long registrationDate;

		@SerializedName("rtsiDocsDate")
		public Long rtsiDocsDate;
		
		@SerializedName("serviceDueDate")
		public Long serviceDueDate;

		@SerializedName("fireExtinguisherDate")
		public Long fireExtinguisherDate;

		@SerializedName("roadTaxDate")
		public Long roadTaxDate;
		
		@SerializedName("firstAidKit")
		public Boolean firstAidKit;

		@SerializedName("lastMileageChange")
		public String lastMileageChange;

		/**
		 * JSON name wex, stored in INFO_FUEL_CARD.
		 */
		@SerializedName("wex")
		public String fuelCardInfo;

		@SerializedName("tollDevice")
		public String tollDevice;

		/**
		 * JSON name others, stored in INFO_OTHERS.
		 */
		@SerializedName("others")
		public String otherInfo;
	}
}
