/*
 * Supplies the device list for a vehicle selector by fetching inactive devices through the
 * communication service and merging them with the devices passed in. load() enqueues one fetch
 * task. Its handler stores the result sorted by upper-cased serial number and then reports to the
 * most recent callback. getData() merges the given items into that result. A flag read from
 * SettingsCache gates each step: while it is false, load() reports an error at once, needsLoad()
 * stays true and getData() drops any fetched list. The loading flag keeps at most one fetch in
 * flight per instance.
 */
package vehicle.select;

import android.os.Message;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.devices.FetchDevicesCommTask;
import com.evvivan.smartfleet.dbobjects.Device;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.SettingsCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DeviceSource implements SelectorSource{

    private List devices;
    private List items;
    private FetchDevicesCommTask fetchTask;
    private boolean loading;
    private Callback pendingCallback;
    private final DeviceType2 context;

    /**
     * context is passed to the fetch task; items are devices that getData() puts in the list
     * whether or not the fetch returns them.
     */
    public DeviceSource(DeviceType2 context, List items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(Callback cb) {
        // A load already in flight is not restarted; its result goes to the latest call's callback.
        pendingCallback = cb;
        if(loading){
            return;
        }

        // With the flag off, loading stays false, so a later call can start a fetch once the flag
        // is on.
        if(!SettingsCache.getInstance().getBoolean("DEVICES_VIEW",false)){
            cb.onError();
            return;
        }

        loading = true;
        fetchTask = new FetchDevicesCommTask(context, FetchDevicesCommTask.DeviceStatus.INACTIVE, new CommunicationHandler(){
            @Override
            public void handleMessage(Message msg) {
                // Only what values 0 and 1 are handled; any other value changes nothing.
                switch(msg.what){
                    case 0:
                        pendingCallback.onError();
                        loading = false;
                        break;

                    case 1:
                        devices = fetchTask.getDeviceList();
                        Collections.sort(devices, new Comparator<Device>(){
                            @Override
                            public int compare(Device o1, Device o2) {
                                // Upper-casing with Locale.US gives one order on every device
                                // locale, e.g. "ab12" sorts before "AC01".
                                return o1.serialNum.toUpperCase(Locale.US).compareTo(o2.serialNum.toUpperCase(Locale.US));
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
        // A fetch that returned no devices counts as not loaded, so the selector is asked to load
        // again.
        return devices == null || devices.isEmpty() || !SettingsCache.getInstance().getBoolean("DEVICES_VIEW",false);
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_loading_devices);
    }

    @Override
    public String getErrorMessage() {
        return SettingsCache.getInstance().getBoolean("DEVICES_VIEW",false) ?
                BaseApplication.getAppContext().getString(R.string.error_fetching_devices) :
                BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
    }

    @Override
    public List getData() {
        if(!SettingsCache.getInstance().getBoolean("DEVICES_VIEW",false)){
            // Dropping the fetched list makes this and later needsLoad() calls behave as if
            // nothing had been loaded.
            devices = null;
        }

        // Before any fetch, the given items are returned alone, with duplicates removed by
        // equals() and first-seen order kept, e.g. [A, B, A] gives [A, B]; with both lists null
        // the method returns null.
        if(devices == null && items != null){
            List unique = new ArrayList();
            for(Device d : (List<Device>)(items)){
                if(!unique.contains(d)){
                    unique.add(d);
                }
            }
            return unique;
        }

        if(items != null){
            if(!items.isEmpty()) {
                //add the given devices missing from the fetched list
                for (Device d : (List<Device>)(items)) {
                    // The fetched list is extended in place, and the contains() check keeps
                    // repeated calls from adding an item twice.
                    if (!devices.contains(d)) {
                        devices.add(d);
                    }
                }
            }
            // Sorting again places merged items by serial number; when items is null this is
            // skipped and the order set by load() stands.
            Collections.sort(devices, new Comparator<Device>(){
                @Override
                public int compare(Device o1, Device o2) {
                    return o1.serialNum.toUpperCase(Locale.US).compareTo(o2.serialNum.toUpperCase(Locale.US));
                }
            });
        }

        return devices;
    }

    /**
     * Takes effect on the next getData(); the list is stored as given, not copied.
     */
    public void setItems(List items) {
        this.items = items;
    }
}
