/*
 * Supplies the list of vehicle makes for a selector and keeps a chosen make in the list, even
 * before or without a successful fetch. load() enqueues one fetch task. Its handler stores the
 * makes sorted case-insensitively and then tells the callback passed to the latest load() call.
 * getData() adds the chosen make if it is missing and sorts again. needsLoad() is true until a
 * fetch has succeeded.
 */
package vehicle.select;

import android.os.Message;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.trackee.FetchMMYCommTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MakeSource implements SelectorSource{

    private List makes;
    private String make;
    private FetchMMYCommTask fetchTask;
    private boolean loading;
    private Callback pendingCallback;

    public MakeSource(String make){
        this.make = make;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(Callback cb) {
        pendingCallback = cb;
        if(loading){
            return;
        }

        loading = true;
        fetchTask = new FetchMMYCommTask(new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    // On failure makes stays null, so needsLoad() remains true and a retry fetches
                    // again.
                    case 0:
                        pendingCallback.onError();
                        loading = false;
                        break;

                    case 1:
                        makes = fetchTask.getMakeList();
                        Collections.sort(makes, new Comparator<String>(){
                            @Override
                            public int compare(String o1, String o2) {
                                // Comparing upper-cased copies puts "audi" before "BMW"; the
                                // stored strings keep their own case.
                                return o1.toUpperCase(Locale.US).compareTo(o2.toUpperCase(Locale.US));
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
        return makes == null;
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_loading_make);
    }

    @Override
    public String getErrorMessage() {
        return BaseApplication.getAppContext().getString(R.string.error_fetching_make);
    }

    @Override
    public List getData() {
        // Before a fetch succeeds, only the chosen make is offered, e.g. "Ford" gives ["Ford"];
        // with no make this falls through and returns null.
        if(makes == null && make != null){
            List unique = new ArrayList();
            unique.add(make);
            return unique;
        }

        if(makes != null) {
            // contains() is case-sensitive, so "ford" is added beside a fetched "Ford".
            if ((make != null) && !makes.contains(make)) {
                // The fetched list itself grows, so an added make stays after setMake() picks
                // another one.
                makes.add(make);
            }
            Collections.sort(makes, new Comparator<String>(){
                @Override
                public int compare(String o1, String o2) {
                    return o1.toUpperCase(Locale.US).compareTo(o2.toUpperCase(Locale.US));
                }
            });
        }

        return makes;
    }

    /**
     * Only changes what getData() adds; no fetch is started.
     */
    public void setMake(String make) {
        this.make = make;
    }
}
