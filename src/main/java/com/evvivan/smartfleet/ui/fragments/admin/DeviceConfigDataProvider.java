/*
 * A selector data source for device configurations, fetched from the server when CONFIG_VIEW is
 * on. load enqueues a comm task. The task's handler stores the returned list, sorted by name
 * without regard to case, then calls whichever callback was passed to load last. The loading flag
 * and pendingCallback are shared between load and that handler. getData merges configs supplied by
 * the caller into the fetched list, or returns just those configs when nothing has been fetched.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetDeviceConfigLiteCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetDeviceConfigLiteCommTask.Config;
import com.evvivan.smartfleet.utility.AppSettings;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DeviceConfigDataProvider implements SelectorSource {
    /**
     * Null until a fetch succeeds, and reset to null by getData whenever CONFIG_VIEW is off.
     */
    private List<Config> configs;
    /**
     * Configs the caller wants listed even before or without a fetch, for example ones already
     * assigned.
     */
    private List<Config> sourceConfigs;
    private FleetDeviceConfigLiteCommTask commTask;

    /**
     * Set when a request is enqueued and cleared only when the handler sees message code 0 or 1.
     */
    private boolean loading;
    private Callback pendingCallback;

    public DeviceConfigDataProvider(List<Config> sourceConfigs) {
        this.sourceConfigs = sourceConfigs;
    }

    @Override
    public void load(final Callback callback) {
        // A load call while a request is in flight starts nothing; the request reports to the
        // latest caller's callback.
        pendingCallback = callback;
        if (loading) {
            return;
        }

        if (AppSettings.getInstance().getBoolean("CONFIG_VIEW", false)) {
            loading = true;
            commTask = new FleetDeviceConfigLiteCommTask(new CommunicationHandler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0: {
                            // Code 0 is routed to onError and code 1 to onLoaded. Any other code
                            // leaves loading set, so later load calls return early.
                            pendingCallback.onError();
                            loading = false;
                            break;
                        }
                        case 1: {
                            configs = commTask.getConfigList();
                            // Uppercasing with Locale.US keeps the order the same on every device
                            // locale. For example, "beta", "Alpha" and "ALPHA2" sort as Alpha,
                            // ALPHA2, beta, because the shorter prefix comes first.
                            Collections.sort(configs, new Comparator<Config>() {
                                @Override public int compare(
                                        Config c1, Config c2) {
                                    return c1.getConfigName().toUpperCase(Locale.US)
                                            .compareTo(c2.getConfigName().toUpperCase(Locale.US));
                                }
                            });
                            pendingCallback.onLoaded();
                            loading = false;
                            break;
                        }
                    }
                }
            });
            CommunicationService.getInstance().enqueue(commTask);
        } else {
            // With the feature off, the error is reported at once and no request is made. The
            // loading flag is left untouched.
            callback.onError();
        }
    }

    @Override
    public boolean needsLoad() {
        // True when nothing has been fetched, when the fetch came back empty, or when the feature
        // is off. In the last case load then reports the disabled-feature error.
        return (configs == null || configs.isEmpty()) || !AppSettings.getInstance().getBoolean("CONFIG_VIEW",
                false);
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_group_loading_configs);
    }

    @Override
    public String getErrorMessage() {
        return !AppSettings.getInstance().getBoolean("CONFIG_VIEW", false)
                ? BaseApplication.getAppContext().getString(R.string.feature_disabled_error)
                : BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    @Override
    public List<Config> getData() {
        if (!AppSettings.getInstance().getBoolean("CONFIG_VIEW", false)) {
            configs = null;
        }
        // Before a successful fetch, this returns a new list of the source configs with duplicates
        // removed by equals. The list keeps source order and is not sorted: [A, B, A] gives [A,
        // B].
        if (configs == null && sourceConfigs != null) {
            List<Config> confs = new ArrayList<>();
            for (Config c : sourceConfigs) {
                if (!confs.contains(c)) {
                    confs.add(c);
                }
            }
            return confs;
        } else if (sourceConfigs != null) {
            if (!sourceConfigs.isEmpty()) {
                for (Config c : sourceConfigs) {
                    if (!configs.contains(c)) {
                        configs.add(c);
                    }
                }
            }
            Collections.sort(configs, new Comparator<Config>() {
                @Override public int compare(
                        Config c1, Config c2) {
                    return c1.getConfigName().toUpperCase(Locale.US)
                            .compareTo(c2.getConfigName().toUpperCase(Locale.US));
                }
            });
        }
        // Null when neither list exists. When there are fetched configs but no source list, they
        // are returned as sorted at load time.
        return configs;
    }

    /**
     * Takes effect on the next getData call. Configs already merged into the fetched list stay
     * there.
     */
    public void setSourceConfigs(List<Config> sourceConfigs) {
        this.sourceConfigs = sourceConfigs;
    }
}
