/*
 * Supplies the years for one make and model, newest first, and keeps the chosen year in the list.
 * load() fetches the years for the current pair. Its handler sorts them in descending text order
 * and then tells the latest callback. Each load() and each change of make or model raises loadId.
 * A reply whose captured id no longer matches is dropped, so only a request started after the last
 * change can set years.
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

public class YearSource implements SelectorSource{

    private List years;
    private String make;
    private String model;
    private String year;
    private FetchMMYCommTask fetchTask;
    private boolean loading;
    /**
     * Raised by every load() and by every make or model change; each handler captures its own
     * value.
     */
    private int loadId;
    private Callback pendingCallback;

    public YearSource(String make, String model, String year){
        this.make = make;
        this.model = model;
        this.year = year;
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
        // Pre-increment gives each request a fresh id, e.g. loadId 3 becomes 4, setMakeAndModel()
        // then makes it 5, and the reply carrying 4 is ignored.
        final int id = ++loadId;
        fetchTask = new FetchMMYCommTask(make, model, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                if(id != loadId){
                    return;
                }
                switch(msg.what){
                    case 0:
                        // On failure years stays null and loading is cleared, so the next load()
                        // fetches again.
                        pendingCallback.onError();
                        loading = false;
                        break;

                    case 1:
                        years = fetchTask.getYearList();
                        Collections.sort(years, new Comparator<String>(){
                            @Override
                            public int compare(String o1, String o2) {
                                // The arguments are swapped compared with the make and model
                                // sorts, giving descending order: "2019", "2021", "2020" becomes
                                // "2021", "2020", "2019".
                                return o2.toUpperCase(Locale.US).compareTo(o1.toUpperCase(Locale.US));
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
        return years == null;
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_loading_year);
    }

    @Override
    public String getErrorMessage() {
        return BaseApplication.getAppContext().getString(R.string.error_fetching_year);
    }

    @Override
    public List getData() {
        // Before years arrive, only the chosen year is offered; after setMakeAndModel() clears
        // both, null is returned.
        if(years == null && year != null){
            List unique = new ArrayList();
            unique.add(year);
            return unique;
        }

        if(years != null) {
            // The chosen year is added to the fetched list itself, so it stays there after
            // setYear() picks another value.
            if ((year != null) && !years.contains(year)) {
                years.add(year);
            }
            // This re-sorts the list in descending string order, keeping the order set on load.
            Collections.sort(years, new Comparator<String>(){
                @Override
                public int compare(String o1, String o2) {
                    return o2.toUpperCase(Locale.US).compareTo(o1.toUpperCase(Locale.US));
                }
            });
        }

        return years;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setMakeAndModel(String make, String model){
        // make must not be null; model is only dereferenced when make is unchanged; an unchanged
        // pair keeps the loaded years and the chosen year.
        if(make.equals(this.make) && model.equals(this.model)){
            return;
        }
        this.make = make;
        this.model = model;
        years = null;
        this.year = null;
        loadId++;
        // Clearing loading lets load() start for the new pair while the old reply is still
        // pending; the id check then drops that reply.
        loading = false;
    }
}
