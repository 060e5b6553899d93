package app.asset;

import android.os.Message;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.trackee.ExtensionSortKey;
import com.evvivan.smartfleet.communication.commTasks.trackee.FetchExtensionsCommTask;
import com.evvivan.smartfleet.dbobjects.ExtensionInfo;
import com.evvivan.smartfleet.utility.AppSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Loads the extensions of an asset and merges them with the given assets.
 *
 * <p>When the feature is disabled or nothing was fetched, a de-duplicated copy of <code>assets</code> is returned.
 * Otherwise the merged list is sorted, the primary asset, if any, is moved to the top and
 * <code>excludedAsset</code> is removed from the result.</p>
 */
public class AssetExtensionLoader implements SelectorSource {

    private List assets;
    private ExtensionInfo excludedAsset;
    private final ExtensionInfo primaryAsset;

    private FetchExtensionsCommTask fetchTask;
    private List fetchedExtensions;
    private boolean fetching;
    private Callback pendingCallback;

    private List extensions;

    public AssetExtensionLoader(ExtensionInfo pri, List assets) {
        this.primaryAsset = pri;
        this.assets = assets;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(Callback callback) {

        // Only one fetch runs at a time; a call made meanwhile starts nothing, and the fetch reports
        // to the latest callback.
        pendingCallback = callback;
        if (fetching) {
            return;
        }

        // With the feature off, no fetch is made and the callback gets an error.
        if (!AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false)) {
            callback.onError();
            return;
        }

        fetching = true;

        fetchTask = new FetchExtensionsCommTask(new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        fetchedExtensions = fetchTask.getExtensionList();
                        pendingCallback.onLoaded();
                        // Cleared only after the callback returns, so a load() started from within
                        // the callback is ignored.
                        fetching = false;
                        break;
                    case 0:
                        pendingCallback.onError();
                        fetching = false;
                        break;
                }
            }
        });

        CommunicationService.getInstance().enqueue(fetchTask);
    }

    /* A load is needed while no extensions are available or the feature is disabled */
    @Override
    public boolean needsLoad() {
        // extensions is set only by getData, so this stays true until getData has run with fetched
        // data.
        return extensions == null || extensions.isEmpty() ||
                !AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false);
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_asset_loading_extensions);
    }

    @Override
    public String getErrorMessage() {
        if (!AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false)) {
            return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
        }
        return BaseApplication.getAppContext().getString(R.string.error_fetching_asset_extensions);
    }

    @Override
    public List getData() {

        // Rebuilt from the fetched list on every call, so repeated calls do not add the assets
        // twice.
        if (AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false) && fetchedExtensions != null) {
            extensions = new ArrayList<>(fetchedExtensions);
        } else {
            extensions = null;
        }

        // This path returns before the primary asset and the exclusion are applied.
        if (extensions == null && assets != null) {
            // Feature disabled, or nothing fetched. Return a de-duplicated copy of the assets
            ArrayList filtered = new ArrayList<>();
            for (Object o : assets) {
                ExtensionInfo i = (ExtensionInfo) o;
                // contains uses ExtensionInfo equality, and the first of several equal entries is
                // kept.
                if (!filtered.contains(i)) {
                    filtered.add(i);
                }
            }
            return filtered;
        }

        // When both are null, the fetched list is returned unsorted, or null if nothing was
        // fetched.
        if (assets != null || primaryAsset != null) {
            if (extensions == null) {
                extensions = new ArrayList<>();
            }

            // Merge assets with extensions first
            if (assets != null && !assets.isEmpty()) {
                for (Object o : assets) {
                    ExtensionInfo i = (ExtensionInfo) o;
                    if (!extensions.contains(i)) {
                        extensions.add(i);
                    }
                }
                // Sort the merged list
                extensions = (List) extensions.stream().sorted(Comparator.comparing(new ExtensionSortKey()))
                        .collect(Collectors.toList());
            }

            // The primary asset is never added to an empty list, so with no assets and nothing
            // fetched the result is empty.
            if (!extensions.isEmpty()) {
                // Move the primary asset to the top
                if (primaryAsset != null) {
                    // remove drops the first equal entry, and the primary is inserted even when it
                    // was not in the list.
                    extensions.remove(primaryAsset);
                    extensions.add(0, primaryAsset);
                }
            }
        }

        if (extensions != null && excludedAsset != null) {
            // Only the first entry equal to excludedAsset is removed.
            extensions.remove(excludedAsset);
        }

        return extensions;
    }

    public void setAssets(List assets) {
        this.assets = assets;
    }

    public void setExcludedAsset(ExtensionInfo e) {
        this.excludedAsset = e;
    }
}
