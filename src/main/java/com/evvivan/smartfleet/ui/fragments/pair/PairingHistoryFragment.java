/*
 * Shows the pairing history stored in the local database as a list and refreshes it from the
 * server. On the first resume after the view is created, initViews counts the cached
 * PairingHistory rows. It then shows either the empty layout's loading state or a progress overlay
 * with an async query sorted by END_DATE descending. It also enqueues a PairingHistoryCommTask,
 * whose handler queries again on success. Query results arrive in onVehicleListLoaded or
 * onReadError, which update the adapter and the empty layout. needsReload links the lifecycle to
 * loading: onCreateView and late results set it, and onResume uses it and clears it.
 */
package com.evvivan.smartfleet.ui.fragments.pair;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;

import adapters.PairingHistoryAdapter;
import app.AppNavigator;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.PairingHistoryCommTask;
import com.evvivan.smartfleet.dbobjects.PairingHistory;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

import database.DataQueryListener;
import database.DatabaseManager;

/**
 * This class implements a fragment to show the pairing history.
 */
public class PairingHistoryFragment extends FleetBaseFragment implements DataQueryListener, ClassCallback
{
    private ListView listView;
    private PairingHistoryAdapter adapter;
    /**
     * Set by onCreateView, and by onVehicleListLoaded when results arrive while not resumed;
     * onResume then runs initViews once and clears it.
     */
    private boolean needsReload = false;
    private EmptyDataLayout emptyLayout;

    @Override
    public void initViews()
    {
        // A null filter counts every row. The anonymous handler below captures this value, so the
        // count taken here also decides how the network result is reported later.
        int count = DatabaseManager.getInstance().count(PairingHistory.class, null);

        // With 0 cached rows there is nothing to show yet, so no local query runs. The only list
        // load then comes from the success branch of the handler.
        if (count == 0) {
            emptyLayout.showLoading(R.string.pairing_history_loading_message);
        } else if (count > 0) {
            AppNavigator.getInstance().showProgress(R.string.pairing_history_loading_message);
            DatabaseManager.getInstance().queryAsync(PairingHistory.class, null, "END_DATE DESC", this);
        }

        // Enqueued whatever the count is, so cached rows are shown at once and replaced after the
        // server call.
        CommunicationService.getInstance().enqueue(new PairingHistoryCommTask(6, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what) {
                    case 1:
                        // Querying again picks up whatever the task stored; the rows arrive
                        // through onVehicleListLoaded like the first query.
                        DatabaseManager.getInstance().queryAsync(PairingHistory.class, null, "END_DATE DESC", PairingHistoryFragment.this);

                        // The progress overlay was only shown when count > 0, so it is only hidden
                        // in that case.
                        if (count > 0) {
                            AppNavigator.getInstance().hideProgress();
                        }
                        break;
                    case 0:
                        // Errors go to a global message when cached rows are on screen, and into
                        // the empty layout when there are none.
                        if (count > 0) {
                            AppNavigator.getInstance().hideProgress();
                            AppNavigator.getInstance().showErrorMessage(AppUtils.getErrorFromMessage(msg));
                        } else if (count == 0) {
                            emptyLayout.showErrorFromMessage(msg);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }

                        break;
                }
            }

        }));
    }

    @Override
    public String getFragmentName()
    {
        return PairingHistoryFragment.class.getSimpleName();
    }

    @Override
    public void onReadError(Exception e)
    {
        AppNavigator.getInstance().showError(R.string.unexpected_error_msg);
        // Clears the list so no stale rows remain after a failed read.
        adapter.setItems(null);
        emptyLayout.resetEmptyState();
    }

    @Override
    public String getScreenName()
    {
        return "Pairing";
    }

    @Override
    public void onClass(Class clazz)
    {
        // isAssignableFrom also matches subclasses of SyncCommTask. Only the existing rows are
        // redrawn; nothing is queried again. Callbacks arrive only between onResume and onPause,
        // while the listener is registered.
        if (SyncCommTask.class.isAssignableFrom(clazz)) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPairingCleared()
    {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View v = inflater.inflate(R.layout.fragment_pairing_history, container, false);
        listView = v.findViewById(R.id.pairing_history_list);
        // A new adapter is created with each new view, so it starts empty until a query result
        // arrives.
        adapter = new PairingHistoryAdapter();
        listView.setAdapter(adapter);
        emptyLayout = (EmptyDataLayout) v.findViewById(R.id.no_pairing_history);
        emptyLayout.setup(R.drawable.pairing_no_vehiclehistory, R.string.pairing_history_empty_msg);
        // Makes the next onResume call initViews for the newly inflated view.
        needsReload = true;
        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with removeListener in onPause, so onClass only fires while the screen is
        // resumed.
        CommunicationService.getInstance().addListener(this);

        if (needsReload) {
            initViews();
        }

        // Cleared on both paths, so initViews runs at most once per reload request.
        needsReload = false;
    }

    @Override
    public void onVehicleListLoaded(final ArrayList history)
    {
        // Results are dropped when the screen is not resumed or is detached, and reloaded on resume.
        if (!isResumed() || getActivity() == null) {
            needsReload = true;
            return;
        }

        // View changes are posted to the UI thread, because the thread the query calls back on is
        // not assumed here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {

                // A record without an end date is moved to the top of the list.
                if (history != null && !history.isEmpty() && ((PairingHistory) (history.get(history.size() - 1))).toDate == -1) {
                    // Only the last element is checked. For example, [A, B, C] with C.toDate == -1
                    // becomes [C, A, B].
                    PairingHistory curr = (PairingHistory) history.remove(history.size() - 1);
                    history.add(0, curr);
                }

                if (history == null || history.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    // Rows beyond the first six are removed.
                    while (history.size() > 6) {
                        // Trimming runs after the reorder, so the record moved to index 0 is kept.
                        // For example, 9 rows lose their last 3.
                        history.remove(history.size() - 1);
                    }

                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

                // Receives null or the reordered, trimmed list.
                adapter.setItems(history);
                emptyLayout.resetEmptyState();
            }
        });
    }

    @Override
    protected String getScreenTitle()
    {
        return getString(R.string.pairing_history_title);
    }
}
