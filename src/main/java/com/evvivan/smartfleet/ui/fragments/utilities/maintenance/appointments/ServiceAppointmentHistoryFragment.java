/*
 * Shows the service appointment history as a searchable list, with one radio filter choosing among
 * all, overdue, upcoming, completed and cancelled appointments. On creation it shows any
 * appointments already stored in the local database, then pages the full list from the server 50
 * at a time. After the last page it reloads the lists from the database. The five package-visible
 * and private lists are the shared state: loadLocalAppointments replaces them, swipe actions edit
 * them in place, and applyFilter rebuilds the visible list from them. Marking complete and
 * deleting both go through a confirmation dialog, a queued request and a row animation, in that
 * order.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.DeleteAppointmentCommTask;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetServiceAppoitnmentListCommTask;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.MarkAppointmentCompleteCommTask;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;
import java.util.List;

import database.DataQueryListener;
import database.DatabaseManager;

public class ServiceAppointmentHistoryFragment extends FleetBaseFragment implements ServiceAppointmentAdapter.ItemActionListener, ClassCallback
{
    private EditText searchEdit;
    private EmptyDataLayout emptyLayout;
    private ListView listView;
    private ServiceAppointmentAdapter adapter;
    private RadioGroup filterGroup;
    /**
     * Kept on the fragment, so the chosen filter survives view re-creation. 0 means nothing has
     * been chosen yet.
     */
    private int selectedFilterId;

    // local data
    private ArrayList allItems;
    /**
     * Package-visible so ReorderAnimationListener can move appointments between these three lists.
     */
    ArrayList<ServiceAppointment> overdueItems;
    ArrayList<ServiceAppointment> upcomingItems;
    ArrayList<ServiceAppointment> completedItems;
    /**
     * Filled from its own query on status id, so it can share appointments with the other lists.
     */
    private ArrayList cancelledItems;

    /**
     * Holds the most recently queued list request.
     */
    private GetServiceAppoitnmentListCommTask listCommTask;

    private void setAppointmentComplete(final ServiceAppointment appointment, final boolean complete,
                                        final SwipeListViewActionListener listener)
    {
        // The caller shows the progress dialog, and MarkCompleteCallback closes it. Within this
        // class only true is passed for complete.
        CommunicationService.getInstance().enqueue(new MarkAppointmentCompleteCommTask(appointment.getApptId(), complete,
            new MarkCompleteCallback(this, listener, appointment, complete)));
    }


    /**
     * Returns the input list itself when the search text is blank or the list is null, and a new
     * list otherwise. Matching ignores case and looks for a substring in any of six fields: "ab"
     * matches a vehicle named "Cab 3".
     */
    private List filterBySearch(List<ServiceAppointment> data)
    {
        String searchText = searchEdit.getText().toString();
        if (AppUtils.isBlankString(searchText) || data == null)
        {
            return data;
        }

        // Trimming lets leading or trailing spaces in the search box still match.
        searchText = searchText.trim().toLowerCase();
        ArrayList<ServiceAppointment> result = new ArrayList<>();
        for (ServiceAppointment a : data)
        {
            if (a.getVehicleName().toLowerCase().contains(searchText)
                || a.getCustomerFullName().toLowerCase().contains(searchText)
                || a.getDriverFullName().toLowerCase().contains(searchText)
                || a.getGroupName().toLowerCase().contains(searchText)
                || a.getServiceTitles().toLowerCase().contains(searchText)
                || a.getApptId().toLowerCase().contains(searchText))
            {
                result.add(a);
            }
        }

        return result;
    }

    private void loadLocalAppointments()
    {
        // Taken once, so the overdue and upcoming queries split at the same instant. With < on one
        // side and >= on the other, each appointment not yet completed falls into exactly one of
        // them.
        final long currentTimestamp = System.currentTimeMillis();
        DatabaseManager.getInstance().queryAsync(ServiceAppointment.class,
            "IS_COMPLETED=0 AND SLOT_TIMESTAMP_GMT < " + currentTimestamp,
            "SLOT_TIMESTAMP_GMT DESC", new DataQueryListener()
            {
                @Override
                public void onResult(ArrayList data)
                {
                    final ArrayList<ServiceAppointment> overdue = data;
                    // This query and the ones after it run inside the overdue query's callback, so
                    // all four lists are read in one pass before they are swapped in.
                    final ArrayList<ServiceAppointment> upcoming = DatabaseManager.getInstance()
                                                   .query(ServiceAppointment.class,
                                                             "IS_COMPLETED=0 AND SLOT_TIMESTAMP_GMT >= "
                                                             + currentTimestamp, "SLOT_TIMESTAMP_GMT ASC");

                    final ArrayList<ServiceAppointment> completed = DatabaseManager.getInstance()
                                                   .query(ServiceAppointment.class,
                                                             "IS_COMPLETED=1", "SLOT_TIMESTAMP_GMT DESC");

                    final ArrayList cancelled = DatabaseManager.getInstance()
                                                    .query(ServiceAppointment.class,
                                                              "STATUS_TYPE_ID=5",
                                                              "SLOT_TIMESTAMP_GMT DESC");

                    // Built once, so it does not follow later moves between the other lists.
                    final ArrayList all = new ArrayList();
                    all.addAll(overdue);
                    all.addAll(upcoming);
                    all.addAll(completed);

                    // The lists are swapped in and applyFilter, which touches views, runs on the
                    // UI thread.
                    AppNavigator.getInstance().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            overdueItems = overdue;
                            upcomingItems = upcoming;
                            completedItems = completed;
                            cancelledItems = cancelled;
                            allItems = all;
                            applyFilter();
                        }
                    });
                }


                @Override
                public void onNoData()
                {

                }


                @Override
                public void onError(Exception e)
                {
                }
            });


    }

    /**
     * A null or empty list shows the empty-state view and hides the list; otherwise the list is
     * shown.
     */
    private void showAppointments(List<ServiceAppointment> items)
    {
        adapter.setItems(items);
        if (items == null || items.size() == 0)
        {
            emptyLayout.resetEmptyState();
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else
        {
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the checked radio button each time, so it works whether it is called from the filter
     * listener, the search box or an animation end. If no listed button is checked, the display is
     * left as it is.
     */
    final void applyFilter()
    {
        selectedFilterId = filterGroup.getCheckedRadioButtonId();
        if (selectedFilterId == R.id.ss_history_filter_all)
        {
            // Before the first local load the lists are null. filterBySearch passes that null
            // through, and the empty state is shown.
            showAppointments(filterBySearch(allItems));
        }
        else if (selectedFilterId == R.id.ss_history_filter_overdue)
        {
            showAppointments(filterBySearch(overdueItems));
        }
        else if (selectedFilterId == R.id.ss_history_filter_upcoming)
        {
            showAppointments(filterBySearch(upcomingItems));
        }
        else if (selectedFilterId == R.id.ss_history_filter_completed)
        {
            showAppointments(filterBySearch(completedItems));
        }
        else if (selectedFilterId == R.id.ss_history_filter_cancelled)
        {
            showAppointments(filterBySearch(cancelledItems));
        }
    }

    /**
     * Pages through the server list. offset is the page start and totalCount is the last known
     * total, with -1 for the first call.
     */
    private void requestAppointmentList(final int offset, final int totalCount)
    {
        FileLogger.debug("ServiceAppointmentHistoryFragment", "makeAppointmentListCall offset " + offset);
        FileLogger.debug("ServiceAppointmentHistoryFragment", "makeAppointmentListCall totalCount " + totalCount);
        // The handler reads its own task through this holder, so a newer request stored in the
        // field does not affect it.
        final GetServiceAppoitnmentListCommTask[] task = new GetServiceAppoitnmentListCommTask[1];
        task[0] = new GetServiceAppoitnmentListCommTask(offset, totalCount, new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        FileLogger.debug("ServiceAppointmentHistoryFragment", "makeAppointmentListCall isOldData "
                                                                              + task[0].isOldData());
                        // fetch the next page of 50 until everything is synced
                        if (offset + 50 < task[0].getTotalCount() && !task[0].isOldData())
                        {
                            requestAppointmentList(offset + 50, task[0].getTotalCount());
                        }
                        else
                        {
                            // Rebuilds every list from the database once paging stops.
                            loadLocalAppointments();
                        }
                        break;
                    case 0:
                        AppNavigator.getInstance().showToast(R.string.ss_history_sync_failed);
                        // The row already shown from local data stays; a fixed error text is added
                        // only when the database holds no appointments at all.
                        emptyLayout.showErrorFromMessage(msg);

                        int localCount = DatabaseManager.getInstance().getCount(ServiceAppointment.class, null);
                        if (localCount == 0)
                        {
                            emptyLayout.showErrorText(BaseApplication.getAppContext()
                                                                      .getString(R.string.unexpected_error_msg));
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        });
        // Stored before it is queued.
        listCommTask = task[0];
        CommunicationService.getInstance().enqueue(listCommTask);
    }

    @Override
    public void initViews()
    {
        // A count of all stored appointments, with no condition.
        int localAppointmentCount = DatabaseManager.getInstance().getCount(ServiceAppointment.class, null);
        if (localAppointmentCount != 0)
        {
            // Stored data is shown at once while the server sync below runs.
            loadLocalAppointments();
        }
        else
        {
            emptyLayout.showLoading(R.string.ss_loading_service_history);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Paging always restarts from the first page, even when local data is already shown.
        requestAppointmentList(0, -1);
    }

    /**
     * Passes the appointment to the detail screen as a serializable argument.
     */
    @Override
    public void openDetails(ServiceAppointment appointment)
    {
        ServiceAppointmentDetailFragment frag = new ServiceAppointmentDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("SERVICE_DETAIL_BEAN", appointment);
        frag.setArguments(args);
        AppNavigator.getInstance().showFragment(frag);
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.service_appointments_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutInflater = inflater.inflate(R.layout.ss_appointment_history_list, container, false);
        searchEdit = (EditText) layoutInflater.findViewById(R.id.ss_history_search_edit_text);
        emptyLayout = (EmptyDataLayout) layoutInflater.findViewById(R.id.ss_history_list_no_data_view);
        emptyLayout.setup(R.drawable.vehicle_sel_ic_no_veh, getString(R.string.ss_no_service_history_found));
        emptyLayout.setVisibility(View.GONE);
        listView = (ListView) layoutInflater.findViewById(R.id.ss_history_list_view);
        filterGroup = (RadioGroup) layoutInflater.findViewById(R.id.ss_history_list_filters_radiogroup);
        // The first time the view is created, the all filter is checked.
        if (selectedFilterId == 0)
        {
            selectedFilterId = R.id.ss_history_filter_all;
        }
        // The radio button is checked before the change listener is attached, so this does not
        // trigger applyFilter.
        filterGroup.check(selectedFilterId);

        // One adapter is kept for the fragment's life and is re-attached to each new list view.
        if (adapter == null)
        {
            adapter = new ServiceAppointmentAdapter(this);
        }

        listView.setAdapter(adapter);

        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                applyFilter();
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                applyFilter();
            }
        });

        // Runs last, after every view field has been assigned, because loading and the error paths
        // use them.
        initViews();
        return layoutInflater;
    }

    @Override
    public String getScreenName()
    {
        return "ScheduleService";
    }

    @Override
    public String getFragmentName()
    {
        return "ServiceAppointmentHistoryFragment";
    }

    /**
     * Called after a left swipe. Every dialog choice ends in either a done or a cancel animation
     * on swipeListener, so the row never stays half-swiped.
     */
    @Override
    public void onMarkComplete(final ServiceAppointment appointment, final SwipeListViewActionListener swipeListener)
    {
        // An appointment that is already completed is not sent again. The proceed button opens its
        // details instead.
        if (appointment.isCompleted())
        {
            AppNavigator.getInstance().showConfirmationDialog(R.string.ss_service_details_already_complete_title,
                R.string.ss_service_details_already_complete_msg, R.string.proceed,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        openDetails(appointment);
                    }
                }, R.string.cancel, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Cancel returns the row to its resting place.
                        swipeListener.showLeftCancelAnimation();
                    }
                }, false);
        }
        else
        {
            AppNavigator.getInstance().showConfirmationDialog(R.string.ss_service_details_marked_complete_confirm_title,
                R.string.ss_service_details_marked_complete_confirm_msg, R.string.proceed,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // The progress dialog stays up until MarkCompleteCallback closes it.
                        AppNavigator.getInstance().showProgressDialog(R.string.ss_service_details_mark_complete_progress);
                        setAppointmentComplete(appointment, true, swipeListener);
                    }
                }, R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        swipeListener.showLeftCancelAnimation();
                    }
                }, false);
        }
    }

    /**
     * Called after a right swipe. Confirm sends the delete request, and cancel returns the row to
     * its resting place.
     */
    @Override
    public void onDelete(final ServiceAppointment appointment, final SwipeListViewActionListener swipeListener)
    {
        AppNavigator.getInstance().showConfirmationDialog(R.string.ss_service_details_delete_confirm_title,
            R.string.ss_service_details_delete_confirm_msg, R.string.confirm,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    AppNavigator.getInstance().showProgressDialog(R.string.ss_service_details_delete_progress);

                    CommunicationService.getInstance().enqueue(
                        new DeleteAppointmentCommTask(appointment.getApptId(), new CommunicationHandler()
                        {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                // Closed for every message, before the branch is chosen.
                                AppNavigator.getInstance().dismissProgressDialog();
                                switch (msg.what)
                                {
                                    case 1:
                                    {
                                        swipeListener.showRightDoneAnimation(new AnimatorListenerAdapter()
                                        {
                                            @Override
                                            public void onAnimationEnd(Animator animation)
                                            {
                                                // The lists change only once the done animation
                                                // ends. The appointment leaves the list that
                                                // holds it.
                                                allItems.remove(appointment);
                                                // Completed appointments are taken from completed
                                                // only. Otherwise overdue is tried first and then
                                                // upcoming, as in ReorderAnimationListener.
                                                if (appointment.isCompleted())
                                                {
                                                    completedItems.remove(appointment);
                                                }
                                                else if (!overdueItems.remove(appointment))
                                                {
                                                    upcomingItems.remove(appointment);
                                                }

                                                // The cancelled list may hold the same appointment
                                                // as another list, so it is checked on its own.
                                                if (appointment.isStatusFive())
                                                {
                                                    cancelledItems.remove(appointment);
                                                }

                                                applyFilter();
                                            }
                                        });
                                    }
                                    break;
                                    case 0:
                                        AppNavigator.getInstance().showAlertDialog(BaseApplication.getAppContext()
                                                                          .getString(R.string.error), AppUtils
                                                      .getErrorFromMessage(msg));
                                        // The row is returned to its place after the error is
                                        // shown.
                                        swipeListener.showRightCancelAnimation();
                                        break;
                                }
                            }
                        }));
                }
            }, R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    swipeListener.showRightCancelAnimation();
                }
            }, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with addListener in onResume, so this fragment is not called while paused.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs the same steps a class notification would before registering, so the first redraw
        // does not wait for a notification.
        onClass(null);
        CommunicationService.getInstance().addListener(this);
    }

    /**
     * Makes sure MaintenanceAccessHelper is set up, then redraws all rows. The redraw re-reads the
     * swipe permission settings and recomputes the due and overdue durations against the current
     * clock.
     */
    @Override
    public void onClass(Class classType)
    {
        if (!MaintenanceAccessHelper.isInitialized())
        {
            MaintenanceAccessHelper.initialize();
        }

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

}
