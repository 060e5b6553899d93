/*
 * Keeps an asset record on top of the shared Trackee data and maps it to and from the Asset table.
 * Gson fills the fields from JSON. toContentValues and fromCursor first handle the inherited
 * columns through fillContentValues and populateFromCursor, then the asset's own columns. The four
 * extension values live in one nested ExtensionLite holder, saved as a JSON string in a single
 * column, and the setters only create that holder once a non-blank value arrives. Many methods are
 * alternate names that forward to the same fields.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import database.DbEntity;

public class Asset extends Trackee implements DbEntity {
	@SerializedName("deviceName")
	protected String deviceName;
	/**
	 * Null until a setter receives a non-blank value or a holder is set directly; while it is
	 * null, the extension getters return null.
	 */
	@SerializedName("extensionLite")
	private ExtensionLite extensionLite;
	/**
	 * Boxed so that an unknown date stays null and is saved as SQL NULL rather than zero.
	 */
	@SerializedName("lsdTimestamp")
	private Long lsdTimestamp;
	@SerializedName("nsdTimestamp")
	private Long nsdTimestamp;
	@SerializedName("currentOdometerReading")
	private Double currentOdometerReading;
	@SerializedName("assetTags")
	private String assetTags;
	@SerializedName("trackerSerialNum")
	private String trackerSerialNum;

	// The asset screens read and set the asset under these names: extension one/two are extension
	// 1/2, the last and next maintenance dates are the last and next service dates (lsd, nsd).

	public String getAssetId()
	{
		return getTrackeeId();
	}

	public void setId(String id)
	{
		setTrackeeId(id);
	}

	public void setName(String name)
	{
		setTrackeeName(name);
	}

	public String getTrackerSerialNum()
	{
		return trackerSerialNum;
	}

	public void setTrackerSerialNum(String trackerSerialNum)
	{
		this.trackerSerialNum = trackerSerialNum;
	}

	public int getEngineSeconds()
	{
		// Reads the inherited engineRunTime field directly, while the setter goes through
		// setEngineRunTime.
		return engineRunTime;
	}

	public void setEngineSeconds(int seconds)
	{
		setEngineRunTime(seconds);
	}

	public Double getOdometer()
	{
		return getCurrentOdometerReading();
	}

	public void setOdometer(Double odometer)
	{
		setCurrentOdometerReading(odometer);
	}

	public Long getLastMaintenanceDate()
	{
		return getLsdTimestamp();
	}

	public void setLastMaintenanceDate(Long date)
	{
		setLsdTimestamp(date);
	}

	/**
	 * Returns the same value as getLastMaintenanceDate; both read lsdTimestamp.
	 */
	public Long getLastServiceDate()
	{
		return getLsdTimestamp();
	}

	public Long getNextMaintenanceDate()
	{
		return getNsdTimestamp();
	}

	public void setNextMaintenanceDate(Long date)
	{
		setNsdTimestamp(date);
	}

	public Long getNextServiceDate()
	{
		return getNsdTimestamp();
	}

	public void setExtension(ExtensionLite extension)
	{
		setExtensionLite(extension);
	}

	public String getExtensionOneId()
	{
		return getExtension1Id();
	}

	public void setExtensionOneId(String id)
	{
		setExtension1Id(id);
	}

	public String getExtensionOneName()
	{
		return getExtension1Name();
	}

	public void setExtensionOneName(String name)
	{
		setExtension1Name(name);
	}

	public String getExtensionTwoId()
	{
		return getExtension2Id();
	}

	public void setExtensionTwoId(String id)
	{
		setExtension2Id(id);
	}

	public String getExtensionTwoName()
	{
		return getExtension2Name();
	}

	public void setExtensionTwoName(String name)
	{
		setExtension2Name(name);
	}

	public Double getCurrentOdometerReading()
	{
		return currentOdometerReading;
	}

	public void setCurrentOdometerReading(Double currentOdometerReading)
	{
		this.currentOdometerReading = currentOdometerReading;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public Long getLsdTimestamp()
	{
		return lsdTimestamp;
	}

	public void setLsdTimestamp(Long lsdTimestamp)
	{
		this.lsdTimestamp = lsdTimestamp;
	}

	public Long getNsdTimestamp()
	{
		return nsdTimestamp;
	}

	public void setNsdTimestamp(Long nsdTimestamp)
	{
		this.nsdTimestamp = nsdTimestamp;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public void setExtension1Id(String extension1Id) {

		// A blank id with no holder is ignored, so no empty holder gets created. Once a holder
		// exists, a blank value is stored and overwrites the old id. Example: on a new asset,
		// setExtension1Id("") leaves getExtension1Id null, but after setExtension1Id("7") the same
		// call stores the empty string.
		if(Utils.isBlankString(extension1Id) && extensionLite == null){
			return;
		}

		if (extensionLite == null) {
			extensionLite = new ExtensionLite();
		}
		extensionLite.extension1Id = extension1Id;
	}

	public void setExtension1Name(String extension1Name) {

		// Same rule as setExtension1Id: blank input is only stored when a holder already exists.
		if(Utils.isBlankString(extension1Name) && extensionLite == null){
			return;
		}

		if (extensionLite == null) {
			extensionLite = new ExtensionLite();
		}

		extensionLite.extension1Name = extension1Name;
	}

	public void setExtension2Id(String extension2Id) {

		if(Utils.isBlankString(extension2Id) && extensionLite == null){
			return;
		}

		if (extensionLite == null) {
			extensionLite = new ExtensionLite();
		}

		extensionLite.extension2Id = extension2Id;
	}

	public void setExtension2Name(String extension2Name) {

		// Past this early return, the holder is null only for non-blank input, so the check below
		// always creates it in that case before the assignment.
		if(Utils.isBlankString(extension2Name) && extensionLite == null){
			return;
		}

		if (extensionLite == null && !Utils.isBlankString(extension2Name)) {
			extensionLite = new ExtensionLite();
		}

		extensionLite.extension2Name = extension2Name;
	}

	public String getAssetTags()
	{
		return assetTags;
	}

	/**
	 * Replaces the holder as a whole; passing null clears all four extension values at once.
	 */
	public void setExtensionLite(ExtensionLite extensionLite) {
		this.extensionLite = extensionLite;
	}

	public ExtensionLite getExtensionLite() {
		return extensionLite;
	}

	public String getExtension1Id() {
		return extensionLite == null ? null : extensionLite.extension1Id;
	}

	public String getExtension1Name() {
		return extensionLite == null ? null : extensionLite.extension1Name;
	}

	public String getExtension2Id() {
		return extensionLite == null ? null : extensionLite.extension2Id;
	}

	public String getExtension2Name() {
		return extensionLite == null ? null : extensionLite.extension2Name;
	}

	@Override
	public boolean isSyncable() {
		return true;
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[]{"TRACKEE_ID"};
	}

	@Override
	public Object[] getPrimaryKeyValues() {
		// Uses the trackeeId field inherited from Trackee, matching the single TRACKEE_ID key
		// column.
		return new Object[]{trackeeId};
	}

	@Override
	public String getTableName() {
		return "Asset";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		fillContentValues(values);
		values.put("DEVICE_NAME", deviceName);
		values.put("TRACKER_SERIAL_NUM", trackerSerialNum);
		values.put("ASSET_TAGS", assetTags);
		// Null boxed values are written as explicit SQL NULL, so an update clears a stored date or
		// reading instead of keeping the old one.
		if (lsdTimestamp != null) {
			values.put("LAST_SERVICE_TIMESTAMP",lsdTimestamp);
		} else{
			values.putNull("LAST_SERVICE_TIMESTAMP");
		}
		if (nsdTimestamp != null) {
			values.put("NEXT_SERVICE_TIMESTAMP",nsdTimestamp);
		} else{
			values.putNull("NEXT_SERVICE_TIMESTAMP");
		}
		if (currentOdometerReading != null) {
			values.put("CURRENT_ODOMETER",currentOdometerReading);
		} else{
			values.putNull("CURRENT_ODOMETER");
		}

		if(extensionLite != null) {
			// Gson turns the holder into one JSON text of its fields, so a new ExtensionLite field
			// needs no new column.
			values.put("EXTENSION_LITE", new Gson().toJson(extensionLite));
		} else {
			values.putNull("EXTENSION_LITE");
		}

		return values;
	}

	@Override
	public String createTableSql() {
		// Column definitions from getTableColumnsSql come first, then the asset columns; the whole
		// row is keyed by TRACKEE_ID alone.
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" + getTableColumnsSql()
				+ "DEVICE_NAME TEXT, TRACKER_SERIAL_NUM TEXT, EXTENSION_LITE TEXT, " +
				"LAST_SERVICE_TIMESTAMP NUMBER, NEXT_SERVICE_TIMESTAMP NUMBER, CURRENT_ODOMETER REAL, ASSET_TAGS TEXT, PRIMARY KEY (TRACKEE_ID));";
	}

	@Override
	public Asset fromCursor(Cursor cursor) {
		Asset asset = new Asset();
		populateFromCursor(asset, cursor);
		asset.deviceName = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_NAME"));
		asset.trackerSerialNum = cursor.getString(cursor.getColumnIndexOrThrow("TRACKER_SERIAL_NUM"));
		asset.assetTags = cursor.getString(cursor.getColumnIndexOrThrow("ASSET_TAGS"));
		// Each nullable column is read only when it holds a value, so the matching field keeps its
		// null default instead of becoming zero.
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("LAST_SERVICE_TIMESTAMP"))) {
			asset.lsdTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("LAST_SERVICE_TIMESTAMP"));
		}
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("NEXT_SERVICE_TIMESTAMP"))) {
			asset.nsdTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("NEXT_SERVICE_TIMESTAMP"));
		}
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("CURRENT_ODOMETER"))) {
			asset.currentOdometerReading = cursor.getDouble(cursor.getColumnIndexOrThrow("CURRENT_ODOMETER"));
		}

		if (!cursor.isNull(cursor.getColumnIndexOrThrow("EXTENSION_LITE"))) {
			// Gson parses the stored JSON text back into a new ExtensionLite.
			asset.extensionLite = new Gson().fromJson(cursor.getString(cursor.getColumnIndexOrThrow("EXTENSION_LITE")), ExtensionLite.class);
		}

		return asset;
	}

	/**
	 * Plain holder for the extension values. Gson stores it in EXTENSION_LITE, and it is
	 * Serializable, so Java serialization can also carry it.
	 */
	public static class ExtensionLite implements Serializable {
		@SerializedName("extension1Id")
		public String extension1Id;
		@SerializedName("extension1Name")
		public String extension1Name;
		@SerializedName("extension2Id")
		public String extension2Id;
		@SerializedName("extension2Name")
		public String extension2Name;
		@SerializedName("extensionType")
		public String extensionType;
		@SerializedName("extensionEnabled")
		public boolean extensionEnabled;
	}
}
