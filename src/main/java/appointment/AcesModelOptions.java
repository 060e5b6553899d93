/*
 * Supplies vehicle models for one year and make to a selector. load enqueues a model request,
 * sorts the reply case-insensitively and notifies the latest callback. setYearAndMake clears the
 * list and the selection and bumps generation so replies for the earlier pair are ignored. getData
 * merges the selected model into the loaded list, or returns only the selection before a list
 * exists.
 */
package appointment;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetAcesVehicleModelCommTask;
import com.evvivan.smartfleet.utility.AppUtils;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AcesModelOptions implements SelectorSource
{

    private String year;

    private String make;

    private String selectedModel;

    /**
     * Guards against overlapping requests; while it is set, load only swaps the callback.
     */
    private boolean loading;
    /**
     * Holds the callback from the most recent load call, which is the one a reply reaches.
     */
    private Callback pendingCallback;

    private List models;

    private GetAcesVehicleModelCommTask modelTask;

    private Message errorMessage;

    /**
     * Incremented only by setYearAndMake; each request captures it and checks it when the reply
     * arrives.
     */
    private int generation;

    public AcesModelOptions(String year, String make, String selectedModel)
    {
        this.year = year;
        this.make = make;
        this.selectedModel = selectedModel;
    }

    @Override
    public int getViewType()
    {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(final Callback callback)
    {
        // The callback is stored ahead of the busy check so a caller that arrives mid-request
        // still hears the result.
        pendingCallback = callback;
        if (loading)
        {
            return;
        }
        loading = true;
        errorMessage = null;
        // For example, a request captured at 3 followed by a make change to 4 has its reply
        // discarded at the check below.
        final int requestGeneration = generation;

        modelTask = new GetAcesVehicleModelCommTask(year, make, new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A reply for an earlier year and make is ignored.
                if (requestGeneration != generation)
                {
                    return;
                }
                switch (msg.what)
                {
                    // A what of 0 is the failure reply and 1 the success reply.
                    case 0:
                        pendingCallback.onError();
                        loading = false;
                        // Stored for getErrorMessage to turn into text.
                        errorMessage = msg;
                        break;
                    case 1:

                        models = modelTask.getModelList();

                        // Sorts on upper-cased Locale.US copies, so "civic", "Accord" and "CR-V"
                        // come out Accord, civic, CR-V.
                        Collections.sort(models, new Comparator<String>()
                        {
                            public int compare(String o1, String o2)
                            {
                                return o1.toUpperCase(Locale.US).compareTo(o2.toUpperCase(Locale.US));
                            }
                        });
                        pendingCallback.onLoaded();
                        loading = false;
                        break;
                }
            }
        });
        CommunicationService.getInstance().enqueue(modelTask);
    }

    @Override
    public boolean needsLoad()
    {
        // True until a success reply lands, and again after year or make changes.
        return models == null;
    }

    @Override
    public String getLoadingMessage()
    {
        return BaseApplication.getAppContext().getString(R.string.ss_aces_vehicle_model_progress_msg);
    }

    @Override
    public String getErrorMessage()
    {
        // A missing network connection is reported ahead of any stored reply.
        if (!NetworkUtils.isNetworkAvailable())
        {
            return BaseApplication.getAppContext().getString(R.string.ss_no_network_msg);
        }
        return AppUtils.getErrorFromMessage(errorMessage);
    }

    @Override
    public List getData()
    {
        // With nothing loaded yet, a preselected model is returned alone so it can be displayed.
        if (models == null && selectedModel != null)
        {
            List<String> items = new ArrayList<>();
            items.add(selectedModel);
            return items;
        }
        else
        {
            // Adds the selection to the loaded list itself if it is absent, then resorts, so it
            // stays in later calls.
            if (models != null && selectedModel != null && !models.contains(selectedModel))
            {
                models.add(selectedModel);
            }
            if (models != null)
            {
                Collections.sort(models, new Comparator<String>()
                {
                    public int compare(String o1, String o2)
                    {
                        return o1.toUpperCase(Locale.US).compareTo(o2.toUpperCase(Locale.US));
                    }
                });
            }
            // Null when there is neither a list nor a selection.
            return models;
        }
    }

    public void setSelectedModel(String selectedModel)
    {
        this.selectedModel = selectedModel;
    }

    public void setYearAndMake(String year, String make)
    {
        // Both arguments must be non-null. A change to either one resets the state; an identical
        // pair keeps everything, including any pending request.
        if (year.equals(this.year) && make.equals(this.make))
        {
            return;
        }

        this.year = year;
        this.make = make;

        models = null;
        selectedModel = null;
        generation++;
        // Cleared so the next load sends a fresh request rather than waiting for a reply the
        // generation check will discard.
        loading = false;
    }
}
