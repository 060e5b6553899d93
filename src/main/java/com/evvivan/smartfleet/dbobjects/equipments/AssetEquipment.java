/*
 * Holds one asset's map marker data, copied from an EtEquipment by updateFrom, which takes the
 * current asset id, name and tracker serial when they are not blank and the stored ones otherwise.
 * matchesFields compares tracker serial, asset id and asset name, then the base class's fields.
 * equals and hashCode use only custody status and asset id, so two items with different names or
 * positions can still be equal.
 */
package com.evvivan.smartfleet.dbobjects.equipments;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Map item for an asset, filled from an EtEquipment.
 */
public class AssetEquipment extends EquipmentLocation implements Serializable {

	@SerializedName("assetId")
	public String assetId;

	@SerializedName("assetName")
	public String assetName;

	@SerializedName("assetGroupId")
	public String assetGroupId;

	@SerializedName("assetGroupName")
	public String assetGroupName;

	@SerializedName("trackerSerialNum")
	public String tracerSerialNum;

	/**
	 * Updates the AssetEquipment from an EtEquipment. Current values are
	 * preferred when they are not blank.
	 */
	public void updateFrom(EtEquipment equipment) {
		assetId = AppUtils.isBlankString(equipment.getCurrentAssetId()) ? equipment.getAssetId() : equipment.getCurrentAssetId();
		assetName = AppUtils.isBlankString(equipment.getCurrentAssetName()) ? equipment.getAssetName() : equipment.getCurrentAssetName();
		tracerSerialNum = AppUtils.isBlankString(equipment.getCurrentEquipmentTrackerSerialNum()) ? equipment.getEquipmentTrackerSerialNum()
			: equipment.getCurrentEquipmentTrackerSerialNum();
		assetGroupId = equipment.getAssetGroupId();
		assetGroupName = equipment.getAssetGroupName();
		latitude = equipment.getLatitude();
		longitude = equipment.getLongitude();
		// Each item stands for exactly one equipment, so the count is fixed at 1.
		equipmentCount = 1;
		lastContactedMillis = equipment.getLastContactedTime();
		// Formats the contact time in UTC, e.g. 0 millis becomes 1970-01-01 00:00:00.
		lastContactedTime = new DateTime(lastContactedMillis).withZone(DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss");
		address = equipment.getLastKnownAddress();

		// Custody status is copied only when a BLE id is present; otherwise the field keeps
		// whatever value it held before this call.
		if (!AppUtils.isBlankString(equipment.getBleId())) {
			custodyStatus = equipment.getCustodyStatus().name();
		}
	}

	@Override
	public boolean matchesFields(Object other) {
		if (this == other) {
			return true;
		}

		// Exact class comparison means a subclass instance never matches here, while equals below
		// accepts subclasses through instanceof.
		if (other == null || getClass() != other.getClass()) {
			return false;
		}

		AssetEquipment assetEquipment = (AssetEquipment) other;

		// compare tracker serial number
		if (tracerSerialNum != null ? !tracerSerialNum.equals(assetEquipment.tracerSerialNum) : assetEquipment.tracerSerialNum != null) {
			return false;
		}

		// compare asset id
		if (assetId != null ? !assetId.equals(assetEquipment.assetId) : assetEquipment.assetId != null) {
			return false;
		}

		// compare asset name, then the base fields
		return !(assetName != null ? !assetName.equals(assetEquipment.assetName) : assetEquipment.assetName != null) && super.matchesFields(other);

	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof AssetEquipment)) {
			return false;
		}

		AssetEquipment equipment = (AssetEquipment) o;

		if (getCustodyStatus() != equipment.getCustodyStatus()) {
			return false;
		}

		if (!assetId.equals(equipment.assetId)) {
			return false;
		}

		return true;
	}

	@Override
	public String toCoordinateString() {
		return tracerSerialNum;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields that equals checks, so equal items share a hash; a null
		// custody status contributes 0.
		int result = 31 + (getCustodyStatus() == null ? 0 : getCustodyStatus().hashCode());
		result = 31 * result + assetId.hashCode();
		return result;
	}

	/**
	 * Always true for an AssetEquipment.
	 */
	@Override
	public boolean isStale() {
		return true;
	}

	public String getAssetGroupName() {
		return assetGroupName;
	}

	public String getAssetName() {
		return assetName;
	}

	public String getTrackerSerialNum() {
		return tracerSerialNum;
	}

}
