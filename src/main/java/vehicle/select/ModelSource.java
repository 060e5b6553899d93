/*
 * Supplies the models of one make and keeps the chosen model in the list. load() fetches the
 * models of the current make. Its handler sorts them case-insensitively and then tells the latest
 * callback. setMake() with a different make clears the list and the chosen model, releases the
 * loading flag and advances generation. A reply still pending for the old make is then dropped,
 * while a new load can start at once.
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

public class ModelSource implements SelectorSource{

    private List models;
    private String make;
    private String model;
    private FetchMMYCommTask fetchTask;
    private boolean loading;
    private Callback pendingCallback;
    /**
     * Counts make changes; each request keeps the value that was current when it started.
     */
    private int generation;

    public ModelSource(String make, String model){
        this.make = make;
        this.model = model;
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
        // Captured before enqueueing so the reply can be checked, e.g. a request taken at 0, then
        // setMake() raises generation to 1, and the old reply sees 0 != 1 and leaves models and
        // loading alone.
        final int requestGeneration = generation;
        fetchTask = new FetchMMYCommTask(make, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                // A reply for an earlier make is ignored.
                if(requestGeneration != generation){
                    return;
                }
                switch(msg.what){
                    case 0:
                        // On failure models stays null, so needsLoad() asks for another fetch.
                        pendingCallback.onError();
                        loading = false;
                        break;

                    case 1:
                        models = fetchTask.getModelList();
                        Collections.sort(models, new Comparator<String>(){
                            @Override
                            public int compare(String o1, String o2) {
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
        return models == null;
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_loading_model);
    }

    @Override
    public String getErrorMessage() {
        return BaseApplication.getAppContext().getString(R.string.error_fetching_model);
    }

    @Override
    public List getData() {
        // Before the list arrives, only the chosen model is shown; after setMake() both are null
        // and this method returns null.
        if(models == null && model != null){
            List unique = new ArrayList();
            unique.add(model);
            return unique;
        }

        if(models != null) {
            // The chosen model is added to the fetched list itself, so it remains there if
            // setModel() later picks another model of the same make.
            if ((model != null) && !models.contains(model)) {
                models.add(model);
            }
            Collections.sort(models, new Comparator<String>(){
                @Override
                public int compare(String o1, String o2) {
                    return o1.toUpperCase(Locale.US).compareTo(o2.toUpperCase(Locale.US));
                }
            });
        }

        return models;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMake(String make){
        // make must not be null since equals() is called on it; the same make keeps the loaded
        // list and the chosen model.
        if(make.equals(this.make)){
            return;
        }
        this.make = make;
        models = null;
        this.model = null;
        generation++;
        // Clearing loading lets the next load() fetch for the new make instead of returning early
        // while the old reply is pending.
        loading = false;
    }
}
