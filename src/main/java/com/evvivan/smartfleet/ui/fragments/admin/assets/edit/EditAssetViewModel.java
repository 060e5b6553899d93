/*
 * Keeps an asset editor's state: an editing flag held in LiveData, the asset, its odometer unit,
 * and a raw key-value map that the tabs read and write. Each switch of the flag refills the map
 * from the asset, dropping any unsaved entries, and notifies observers. The last four methods
 * forward to the main members under other names.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.edit;

import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.evvivan.smartfleet.dbobjects.Asset;

import java.util.HashMap;

/**
 * Holds the asset being edited and a field map shared by the editor tabs. setAsset must run before
 * startEditing or stopEditing, which fill the map from the asset.
 */
public class EditAssetViewModel extends ViewModel {
	private Asset asset;
	private String odometerUnit;
	private HashMap fieldValues;

	/**
	 * Starts as false, so isEditing returns false and new observers receive false until
	 * startEditing runs.
	 */
	private final MutableLiveData editingState = new MutableLiveData(false);

	/**
	 * setValue is allowed only on the main thread. From another thread, postValue defers the
	 * change, so isEditing returns the old value until it lands, while the map is refilled at
	 * once.
	 */
	public void stopEditing() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			editingState.setValue(false);
		}
		else {
			editingState.postValue(false);
		}
		populateFieldValues();
	}

	public Asset getAsset() {
		return asset;
	}

	public String getOdometerUnit() {
		return odometerUnit;
	}

	/**
	 * The live map itself is returned, so the tabs' writes are visible to every other reader.
	 */
	public HashMap getFieldValues() {
		return fieldValues;
	}

	public void startEditing() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			editingState.setValue(true);
		}
		else {
			editingState.postValue(true);
		}
		populateFieldValues();
	}

	public boolean isEditing() {
		// A missing value counts as not editing.
		if (editingState != null && editingState.getValue() != null && (boolean) editingState.getValue()) {
			return true;
		}
		return false;
	}

	/**
	 * The observer runs only while the owner is at least started, and it receives the current
	 * value when it starts.
	 */
	public void observeEditing(LifecycleOwner owner, Observer o) {
		editingState.observe(owner, o);
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
		// A new map is made per asset and stays empty until the next startEditing or stopEditing call.
		fieldValues =  new HashMap();
	}

	public void setOdometerUnit(String odometerUnit) {
		this.odometerUnit = odometerUnit;
	}

	/**
	 * Clears the map, then refills it from the asset. When the asset has no service date, that key
	 * is removed rather than set to null, so get returns null either way. engineRunTime is not set
	 * here.
	 */
	private void populateFieldValues() {
		fieldValues.clear();
		fieldValues.put("name", asset.getTrackeeName());
		fieldValues.put("assetno", asset.getAssetNo());
		fieldValues.put("identification", asset.getIdentification());
		fieldValues.put("make", asset.getMake());
		fieldValues.put("model", asset.getModel());
		fieldValues.put("year", asset.getYear());
		fieldValues.put("licensePlateNo", asset.getLicensePlateNo());
		fieldValues.put("groupId", asset.getGroupId());
		fieldValues.put("groupName", asset.getGroupName());
		fieldValues.put("initialEngineRuntime", asset.getInitialEngineRuntime());

		fieldValues.put("deviceId", asset.getDeviceId());
		fieldValues.put("deviceName", asset.getDeviceName());

		if(asset.getLsdTimestamp() != null) {
			fieldValues.put("lastServiceDate", asset.getLsdTimestamp());
		} else {
			fieldValues.remove("lastServiceDate");
		}

		if(asset.getNsdTimestamp() != null) {
			fieldValues.put("nextServiceDate", asset.getNsdTimestamp());
		} else {
			fieldValues.remove("nextServiceDate");
		}
		fieldValues.put("extension1Id", asset.getExtension1Id());
		fieldValues.put("extension1Name", asset.getExtension1Name());
		fieldValues.put("extension2Id", asset.getExtension2Id());
		fieldValues.put("extension2Name", asset.getExtension2Name());

		fieldValues.put("iconName", asset.getIconName());
		fieldValues.put("iconUrl", asset.iconUrl);
		fieldValues.put("bgColor", asset.getBgColor());
		fieldValues.put("color", asset.getColor());
		fieldValues.put("currentOdometerReading", asset.getCurrentOdometerReading());
	}

	// Other names the screens use for the members above.
	public HashMap getUserEdits() { return getFieldValues(); }
	/**
	 * Resetting leaves edit mode and refills the map from the asset.
	 */
	public void resetEdits() { stopEditing(); }
	public String getDistanceUnit() { return getOdometerUnit(); }
	public void setDistanceUnit(String unit) { setOdometerUnit(unit); }
}
