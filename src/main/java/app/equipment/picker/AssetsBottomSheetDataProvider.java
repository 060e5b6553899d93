/*
 * Supplies the equipment picker with its list of assets, controlled by the ASSETS_VIEW setting.
 * The assets already sit in the local database, so load fetches nothing. With the setting on, load
 * reports success at once and needsLoad is false. With it off, load reports an error and
 * getErrorMessage returns the feature-disabled text.
 */
package app.equipment.picker;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.utility.AppSettings;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

/**
 * Selector source for the asset an equipment sits on: the "none" entry first, then the assets
 * stored locally (read only while ASSETS_VIEW is on) by name, then any selected asset not among
 * them.
 */
public class AssetsBottomSheetDataProvider implements SelectorSource {
    private final Asset noneItem;
    /**
     * Can be replaced through setSelectedItems; getData reads it on every call, so a change shows
     * up on the next getData.
     */
    private List<Asset> selectedItems;

    public AssetsBottomSheetDataProvider(Asset noneItem, List<Asset> selectedItems) {
        this.noneItem = noneItem;
        this.selectedItems = selectedItems;
    }

    public void setSelectedItems(List<Asset> selectedItems) {
        this.selectedItems = selectedItems;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(Callback callback) {
        if (!AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
            callback.onError();
            return;
        }
        callback.onLoaded();
    }

    @Override
    public boolean needsLoad() {
        return !AppSettings.getInstance().getBoolean("ASSETS_VIEW", false);
    }

    @Override
    public String getLoadingMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
    }

    @Override
    public List getData() {
        List<Asset> items = new ArrayList<>();
        if (noneItem != null) {
            items.add(noneItem);
        }
        if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
            List<Asset> stored = DatabaseManager.getInstance().query(Asset.class, null, "TRACKEE_NAME COLLATE NOCASE ASC");
            // A null query result is treated as no stored assets.
            if (stored != null) {
                items.addAll(stored);
            }
        }
        if (selectedItems != null) {
            for (Asset asset : selectedItems) {
                // contains uses Asset.equals, so a selected asset that is already listed, or equal
                // to the none entry, is not added a second time.
                if (!items.contains(asset)) {
                    items.add(asset);
                }
            }
        }
        return items;
    }
}
