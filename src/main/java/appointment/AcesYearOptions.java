/*
 * Supplies model years to a selector. load enqueues a single year request, sorts the reply newest
 * first and notifies the latest callback. Unlike the make and model sources there is no reset, so
 * once loaded the list is reused. getData adds the selected year when it is missing, or returns
 * only the selection before a list exists.
 */
package appointment;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetAcesVehicleYearCommTask;
import com.evvivan.smartfleet.utility.AppUtils;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AcesYearOptions implements SelectorSource
{

    private String selectedYear;

    /**
     * While set, a further load call only replaces the callback.
     */
    private boolean loading;
    /**
     * The latest callback given to load, which receives the reply.
     */
    private Callback pendingCallback;

    private List years;

    private GetAcesVehicleYearCommTask yearTask;

    private Message errorMessage;

    public AcesYearOptions(String selectedYear)
    {
        this.selectedYear = selectedYear;
    }

    @Override
    public int getViewType()
    {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(final Callback callback)
    {
        // Stored before the busy check so the most recent caller is notified.
        pendingCallback = callback;
        if (loading)
        {
            return;
        }
        loading = true;
        errorMessage = null;

        yearTask = new GetAcesVehicleYearCommTask(new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // A what of 0 is the failure reply and 1 the success reply.
                    case 0:
                        pendingCallback.onError();
                        errorMessage = msg;
                        loading = false;
                        break;
                    case 1:

                        // No generation check here, because the request takes no parameters.
                        years = yearTask.getYearList();
                        // newest year first
                        Collections.sort(years, new Comparator<String>()
                        {
                            public int compare(String o1, String o2)
                            {
                                // Compares o2 against o1, which reverses the order. "2019", "2021"
                                // and "2020" become 2021, 2020, 2019; for four-digit years, string
                                // order matches numeric order.
                                return o2.toUpperCase(java.util.Locale.US).compareTo(o1.toUpperCase(java.util.Locale.US));
                            }
                        });
                        pendingCallback.onLoaded();
                        loading = false;
                        break;
                }
            }
        });
        CommunicationService.getInstance().enqueue(yearTask);
    }

    @Override
    public boolean needsLoad()
    {
        // True until the first success reply.
        return years == null;
    }

    @Override
    public String getLoadingMessage()
    {
        return BaseApplication.getAppContext().getString(R.string.ss_aces_vehicle_year_progress_msg);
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
        // Before loading, a preselected year is returned alone so the selector can show it.
        if (years == null && selectedYear != null)
        {
            List<String> items = new ArrayList<>();
            items.add(selectedYear);
            return items;
        }
        else
        {
            // Adds the selection to the loaded list itself if it is absent, then resorts it
            // descending so the added year lands in place.
            if (years != null && selectedYear != null && !years.contains(selectedYear))
            {
                years.add(selectedYear);
            }

            if (years != null)
            {
                Collections.sort(years, new Comparator<String>()
                {
                    public int compare(String o1, String o2)
                    {
                        return o2.toUpperCase(java.util.Locale.US).compareTo(o1.toUpperCase(java.util.Locale.US));
                    }
                });
            }
            // Null when neither a list nor a selection exists.
            return years;
        }
    }

    public void setSelectedYear(String selectedYear)
    {
        this.selectedYear = selectedYear;
    }
}
