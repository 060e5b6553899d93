/*
 * Binds appointments to list rows. It shows each row's id, vehicle, group, a status line and a
 * shortened service-title list. Every row gets its own swipe handler: a tap opens details, a left
 * swipe asks to mark the appointment complete and a right swipe asks to delete it. Each of these
 * is passed to the ItemActionListener given at construction. The list is whatever setItems last
 * received; the adapter keeps that reference and does not copy it.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.List;

public class ServiceAppointmentAdapter extends BaseAdapter
{
    /**
     * Implemented by the history fragment. The swipe methods pass the row's swipe handler so the
     * receiver can later play its done or cancel animation.
     */
    interface ItemActionListener
    {
        void openDetails(ServiceAppointment appt);

        void onMarkComplete(ServiceAppointment appt, SwipeListViewActionListener listener);

        void onDelete(ServiceAppointment appt, SwipeListViewActionListener listener);

    }

    /**
     * May be null; every callback checks it before use.
     */
    private final ItemActionListener listener;
    /**
     * Stays null until setItems is first called; getCount treats null as empty.
     */
    private List<ServiceAppointment> items;

    public ServiceAppointmentAdapter(ItemActionListener listener)
    {
        this.listener = listener;
    }


    @Override
    public ServiceAppointment getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are just positions, so an id does not follow an appointment when the list
        // changes.
        return position;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    /**
     * Turns a positive count of seconds into a rounded, pluralised text. A value at or above a
     * unit's limit moves to the next unit.
     */
    private static String formatDueDuration(long seconds)
    {
        // Anything under an hour, including zero, gets one fixed text rather than a minute count.
        if (seconds < 3600)
        {
            return BaseApplication.getAppContext().getString(R.string.ss_due_duration_few_mins);
        }

        if (seconds < 86400)
        {
            // Rounded to the nearest hour: 5400 s is 1.5, which rounds to 2 hours.
            int hours = Math.round(seconds / 3600f);
            // Values from 23.5 hours up round to 24, so they are shown as one day instead of 24
            // hours. For example, 84600 s gives 23.5, which rounds to 24.
            if (hours == 24)
            {
                return BaseApplication.getAppContext()
                                              .getResources()
                                              .getQuantityString(R.plurals.days, 1, 1);
            }
            else
            {
                return BaseApplication.getAppContext()
                                              .getResources()
                                              .getQuantityString(R.plurals.hours, hours, hours);
            }

        }

        if (seconds < 604800)
        {
            // Rounded to the nearest day: 345600 s gives 4 days.
            int days = Math.round(seconds / 86400f);
            // From 6.5 days up the value rounds to 7, so it is shown as one week.
            if (days == 7)
            {
                return BaseApplication.getAppContext()
                                              .getResources()
                                              .getQuantityString(R.plurals.weeks, 1, 1);
            }
            else
            {
                return BaseApplication.getAppContext()
                                              .getResources()
                                              .getQuantityString(R.plurals.days, days, days);
            }
        }

        // Week count from a week upward is rounded too: 1,000,000 s is about 1.65, which gives 2
        // weeks.
        int weeks = Math.round(seconds / 604800f);
        return BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.weeks, weeks, weeks);
    }

    public void setItems(List<ServiceAppointment> items)
    {
        this.items = items;
        // The list view then asks again for count and rows, so the new list shows at once.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;
        // Recycled rows are reused as they are. Every label and the touch listener below are set
        // again each time, so no data from an earlier position stays behind.
        if (convertView == null)
        {
            final LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getActivity());
            view = inflater.inflate(R.layout.ss_appointment_history_list_item, parent, false);
        }
        else
        {
            view = convertView;
        }

        TextView appointmentIdLabel = (TextView) view.findViewById(R.id.reservation_id);
        TextView vehicleNameLabel = (TextView) view.findViewById(R.id.ss_history_item_vehicle_name);
        TextView groupNameLabel = (TextView) view.findViewById(R.id.ss_history_item_group_name);
        TextView serviceStatusLabel = (TextView) view.findViewById(R.id.ss_history_item_service_status);
        TextView serviceStatusValue = (TextView) view.findViewById(R.id.ss_history_item_date);
        TextView serviceTitlesLabel = (TextView) view.findViewById(R.id.ss_history_item_service_names);
        final View leftToRightSwipeView = view.findViewById(R.id.ss_history_item_left_to_right_swipe_view);
        final View rightToLeftSwipeView = view.findViewById(R.id.ss_history_item_right_to_left_swipe_view);

        final ServiceAppointment appointment = getItem(position);
        appointmentIdLabel.setText(appointment.getApptId());
        vehicleNameLabel.setText(appointment.getVehicleName());
        groupNameLabel.setText(appointment.getGroupName());
        // The checks run in order, so an appointment for which isStatusFive holds shows its update
        // date even if it is also completed. Completed comes next, and only then is the start time
        // compared with the clock.
        if (appointment.isStatusFive())
        {
            serviceStatusLabel.setText(R.string.ss_item_cancelled_on_label);
            serviceStatusLabel.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(),
                R.color.btn_color_ripple_red));
            serviceStatusValue.setText(AppUtils.formatTimestamp(appointment.getUpdatedAt(), false, null));

        }
        else if (appointment.isCompleted())
        {
            serviceStatusLabel.setText(R.string.ss_history_filter_completed);
            serviceStatusLabel.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color
                .color_accent));
            // Completed rows show the slot start, not the time they were completed.
            serviceStatusValue.setText(AppUtils.formatTimestamp(appointment.getStartTime(), false, null));
        }
        else if (appointment.getStartTimeGmt() < System.currentTimeMillis())
        {
            serviceStatusLabel.setText(R.string.ss_item_over_due_by_label);
            serviceStatusLabel.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color
                .text_color_red));
            // Milliseconds are turned into whole seconds by integer division, so the fraction is
            // dropped before formatDueDuration rounds.
            long duration = (System.currentTimeMillis() - appointment.getStartTimeGmt()) / 1000;
            CharSequence formattedTimeDiffString = formatDueDuration(duration);
            serviceStatusValue.setText(formattedTimeDiffString);
        }
        else
        {
            serviceStatusLabel.setText(R.string.ss_item_due_in_label);
            serviceStatusLabel.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color
                .hof_green));
            // Positive because this branch is reached only when the start is at or after now.
            long duration = (appointment.getStartTimeGmt() - System.currentTimeMillis()) / 1000;
            CharSequence formattedTimeDiffString = formatDueDuration(duration);
            serviceStatusValue.setText(formattedTimeDiffString);
        }

        // Titles are stored as one comma-joined string. An empty string still yields one empty
        // element, so serviceArray[0] always exists.
        String serviceArray[] = appointment.getServiceTitles().split(",");
        String titlesStr;
        if (serviceArray.length > 1)
        {
            // Shows the first title plus the count of the others: "A,B,C" gives "A" with 2 more.
            titlesStr = String.format(BaseApplication.getAppContext()
                                                               .getString(R.string.ss_history_more_titles_text), serviceArray[0], (serviceArray.length - 1));
        }
        else
        {
            titlesStr = serviceArray[0];

        }
        serviceTitlesLabel.setText(titlesStr);

        // A new handler is built on every bind and is tied to this row's appointment, so a
        // recycled view never acts on the appointment it showed before.
        SwipeListViewActionListener listenerL = new SwipeListViewActionListener(view.getContext(),
            leftToRightSwipeView,
            rightToLeftSwipeView, new SwipeListViewActionListener.SwipeActionCallback()
        {
            @Override
            public void onClick()
            {
                if (listener != null)
                {
                    listener.openDetails(appointment);
                }
            }


            @Override
            public void onDismissLeft(SwipeListViewActionListener listener)
            {
                // Here the parameter named listener is the swipe handler and shadows the field, so
                // the field is reached through ServiceAppointmentAdapter.this.
                if (ServiceAppointmentAdapter.this.listener != null)
                {
                    ServiceAppointmentAdapter.this.listener.onMarkComplete(appointment, listener);
                }
            }


            @Override
            public void onDismissRight(SwipeListViewActionListener listener)
            {
                if (ServiceAppointmentAdapter.this.listener != null)
                {
                    ServiceAppointmentAdapter.this.listener.onDelete(appointment, listener);
                }
            }
        });

        // Both swipes default to off when the setting is missing. Right swipe is also refused for
        // appointments for which isStatusFive holds.
        listenerL.setCanSwipeLeft(AppSettings.getInstance().getBoolean("SERVICE_APPOINTMENT_DEACTIVATE", false));
        listenerL.setCanSwipeRight(AppSettings.getInstance().getBoolean("SERVICE_APPOINTMENT_EDIT", false) && !appointment.isStatusFive());

        View itemView = view.findViewById(R.id.ss_history_item_view);
        // The touch listener goes on the inner item view. Setting it replaces any handler left
        // from an earlier bind of this recycled row.
        itemView.setOnTouchListener(listenerL);

        return view;
    }
}
