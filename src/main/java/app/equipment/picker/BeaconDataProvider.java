/*
 * Supplies the picker with the BLE beacons fetched from the equipment service. Calls to load that
 * arrive while a fetch is running join that fetch: their callbacks wait in pendingCallbacks and
 * are all told together when the single request answers. The downloaded list is kept for the
 * provider's lifetime. As a result, needsLoad turns false after the first successful fetch, and
 * later getData calls reuse the list.
 */
package app.equipment.picker;

import android.os.Message;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchBeaconCommTask;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentSummary;
import com.evvivan.smartfleet.utility.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Selector source for BLE beacons: load asks the equipment service for the beacons (while
 * BLE_BEACON_VIEW is on); getData lists them, then any selected beacon not among them.
 */
public class BeaconDataProvider implements SelectorSource {
    private List<EquipmentSummary> selectedItems;
    private List<EquipmentSummary> downloadedBeacons;
    private boolean loadInProgress;
    private final List<Callback> pendingCallbacks = new ArrayList<>();

    public BeaconDataProvider(List<EquipmentSummary> selectedItems) {
        this.selectedItems = selectedItems;
    }

    public void setSelectedItems(List<EquipmentSummary> selectedItems) {
        this.selectedItems = selectedItems;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(final Callback callback) {
        if (!AppSettings.getInstance().getBoolean("BLE_BEACON_VIEW", false)) {
            callback.onError();
            return;
        }
        // The callback is queued before the in-progress check, so a second load during a fetch
        // just waits for the running one.
        pendingCallbacks.add(callback);
        if (loadInProgress) {
            return;
        }
        loadInProgress = true;
        // A one-element array lets the handler, which is built inside the constructor call, reach
        // the task it belongs to.
        final FetchBeaconCommTask[] task = new FetchBeaconCommTask[1];
        task[0] = new FetchBeaconCommTask(null, null, null, null, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadInProgress = false;
                // The waiting list is copied and cleared before anyone is notified, so a callback
                // that calls load again starts a new fetch instead of being lost in the clear.
                List<SelectorSource.Callback> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                // what == 1 means success. Any other code fails every waiting callback and leaves
                // downloadedBeacons as it was, which is null if no fetch has worked yet.
                if (msg.what == 1) {
                    downloadedBeacons = task[0].getBeaconList();
                    for (SelectorSource.Callback waiting : callbacks) {
                        waiting.onLoaded();
                    }
                } else {
                    for (SelectorSource.Callback waiting : callbacks) {
                        waiting.onError();
                    }
                }
            }
        });
        CommunicationService.getInstance().enqueue(task[0]);
    }

    @Override
    public boolean needsLoad() {
        return downloadedBeacons == null;
    }

    @Override
    public String getLoadingMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        if (!AppSettings.getInstance().getBoolean("BLE_BEACON_VIEW", false)) {
            return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
        }
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    @Override
    public List getData() {
        List<EquipmentSummary> items = new ArrayList<>();
        if (downloadedBeacons != null) {
            items.addAll(downloadedBeacons);
        }
        if (selectedItems != null) {
            for (EquipmentSummary beacon : selectedItems) {
                // A selected beacon equal to a downloaded one is skipped, so each beacon appears
                // only once.
                if (!items.contains(beacon)) {
                    items.add(beacon);
                }
            }
        }
        return items;
    }
}
