/*
 * Supplies a driver package list to a selector by fetching it asynchronously for the current query
 * and caching the sorted result. load runs at most one fetch at a time, needsLoad reports whether
 * the cache is empty, and getData returns the cache. setQuery discards the cache when the query
 * changes, so the next needsLoad asks for a refetch.
 */
package app.dataprovider;

import android.os.Message;

import app.AppNavigator;
import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.DriverPackageListCommTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PackageListProvider implements SelectorSource {
    private boolean loading;
    private Callback pendingCallback;
    private String query;
    private DriverPackageListCommTask fetchTask;
    private List<String> packages;

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(final Callback callback) {
        // Stored even while a fetch is running, so the most recent caller is the one notified when
        // the pending fetch finishes.
        pendingCallback = callback;
        if (loading) {
            return;
        }

        loading = true;

        fetchTask = new DriverPackageListCommTask(query, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {

                AppNavigator.getInstance().hideProgress();
                // 0 signals failure and 1 success. Both cases clear loading, so a later load can
                // start again.
                switch (msg.what) {
                    case 0:
                        AppNavigator.getInstance().showAlert(R.string.error, R.string.error_fetching_packages);
                        pendingCallback.onError();
                        loading = false;
                        break;
                    case 1:
                        packages = fetchTask.getPackageList();
                        // Sorts in place by upper-cased text, so "abc" and "ABC" compare equal and
                        // the order ignores case.
                        Collections.sort(packages, new Comparator<String>() {
                            @Override
                            public int compare(String item1, String item2) {
                                return item1.toUpperCase(Locale.US).compareTo(item2.toUpperCase(Locale.US));
                            }
                        });
                        pendingCallback.onLoaded();
                        loading = false;
                        break;
                }
            }
        });

        CommunicationService.getInstance().enqueue(fetchTask);
    }

    @Override
    public boolean needsLoad() {
        return packages == null;
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.driver_package_loading_msg);
    }

    @Override
    public String getErrorMessage() {
        return BaseApplication.getAppContext().getString(R.string.error_fetching_packages);
    }

    @Override
    public List getData() {
        return packages;
    }

    public void setQuery(String newQuery) {
        // The first query set on a fresh provider keeps any cache, and only a change away from an
        // existing query clears it.
        if (query != null && !query.equals(newQuery)) {
            packages = null;
        }
        this.query = newQuery;

    }
}
