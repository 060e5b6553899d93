/*
 * Holds the asset being edited and the distance unit to show it in. The fragments below scope it
 * to their parent fragment, so child screens share one asset.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import androidx.lifecycle.ViewModel;

import com.evvivan.smartfleet.dbobjects.Asset;

public class AssetUsageViewModel extends ViewModel {
    private Asset asset;
    private String distanceUnit;

    public Asset getAsset() {
        return asset;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public void setDistanceUnit(String str) {
        distanceUnit = str;
    }
}
