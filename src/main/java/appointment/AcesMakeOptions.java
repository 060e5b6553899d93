/*
 * Supplies vehicle makes for one year to a selector. load enqueues a make request, sorts the reply
 * case-insensitively and notifies the most recent callback. setYear clears the list and the
 * selection and bumps requestCount, so a reply for the earlier year is dropped. getData merges the
 * selected make into the loaded list, or returns just the selection before any list has arrived.
 */
package appointment;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetAcesVehicleMakeCommTask;
import com.evvivan.smartfleet.utility.AppUtils;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AcesMakeOptions implements SelectorSource
{

    private String year;

    private String selectedMake;

    /**
     * Set for as long as a request is outstanding, so a second load call starts no second request.
     */
    private boolean loading;
    /**
     * Only the latest callback passed to load is kept, so a repeated load while busy moves the
     * notification to the new caller.
     */
    private Callback pendingCallback;

    private List makes;

    private GetAcesVehicleMakeCommTask makeTask;

    /**
     * Generation counter that only setYear increments; each request compares its captured value
     * against it.
     */
    private int requestCount;

    private Message errorMessage;

    public AcesMakeOptions(String year, String selectedMake)
    {
        this.year = year;
        this.selectedMake = selectedMake;
    }

    @Override
    public int getViewType()
    {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(final Callback callback)
    {
        // The callback is stored before the busy check so a caller that arrives mid-request is
        // still the one notified.
        pendingCallback = callback;
        if (loading)
        {
            return;
        }
        loading = true;
        errorMessage = null;
        // Captures the generation. For example, load runs at 0, setYear raises it to 1, and the
        // reply tagged 0 then returns at the first check.
        final int request = requestCount;

        makeTask = new GetAcesVehicleMakeCommTask(year, new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A reply that belongs to an earlier year is dropped.
                if (request != requestCount)
                {
                    return;
                }
                switch (msg.what)
                {
                    // A what of 0 is the failure reply and 1 the success reply.
                    case 0:
                        pendingCallback.onError();
                        loading = false;
                        // Kept so getErrorMessage can describe the failure.
                        errorMessage = msg;
                        break;
                    case 1:

                        makes = makeTask.getMakeList();

                        // Compares upper-cased copies in Locale.US, so "audi", "BMW" and "Acura"
                        // sort as Acura, audi, BMW.
                        Collections.sort(makes, new Comparator<String>()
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
        CommunicationService.getInstance().enqueue(makeTask);
    }

    @Override
    public boolean needsLoad()
    {
        // True until a success reply arrives, and true again after a year change.
        return makes == null;
    }

    @Override
    public String getLoadingMessage()
    {
        return BaseApplication.getAppContext().getString(R.string.ss_aces_vehicle_make_progress_msg);
    }

    @Override
    public String getErrorMessage()
    {
        // When no network is available, that message takes precedence over any stored reply.
        if (!NetworkUtils.isNetworkAvailable())
        {
            return BaseApplication.getAppContext().getString(R.string.ss_no_network_msg);
        }
        return AppUtils.getErrorFromMessage(errorMessage);
    }

    @Override
    public List getData()
    {
        // Before a list loads, a preselected make is shown alone so the selector can still display
        // it.
        if (makes == null && selectedMake != null)
        {
            List<String> items = new ArrayList<>();
            items.add(selectedMake);
            return items;
        }
        else
        {
            // Appends the selection to the loaded list itself when it is absent, then resorts, so
            // the change persists.
            if (makes != null && selectedMake != null && !makes.contains(selectedMake))
            {
                makes.add(selectedMake);
            }
            if (makes != null)
            {
                Collections.sort(makes, new Comparator<String>()
                {
                    public int compare(String o1, String o2)
                    {
                        return o1.toUpperCase(Locale.US).compareTo(o2.toUpperCase(Locale.US));
                    }
                });
            }
            // Null when neither a list nor a selection exists.
            return makes;
        }
    }

    public void setSelectedMake(String selectedMake)
    {
        this.selectedMake = selectedMake;
    }

    public void setYear(String year)
    {
        // year must be non-null. Passing the same year leaves the list, the selection and any
        // pending request untouched.
        if (year.equals(this.year))
        {
            return;
        }

        this.year = year;

        makes = null;
        selectedMake = null;
        requestCount++;
        // Cleared so the next load starts a request for the new year instead of waiting on a reply
        // that will be dropped.
        loading = false;
    }
}
