package com.evvivan.smartfleet.ui.fragments.violation;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.FetchGroupCommTask;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.ui.fragments.liveMaps.GroupFilterFragment;
import com.evvivan.smartfleet.ui.widget.CheckableRelativeLayout;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.ViolationPeriod;
import com.evvivan.smartfleet.utility.ViolationType;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import database.DatabaseManager;

/**
 * Fragment for the filter screen of violation dashboard.
 */
public class ViolationFilterFragment extends FleetBaseFragment implements View.OnClickListener
{
    /**
     * The filter result interface.
     */
    public interface FilterResultListener
    {
        /**
         * The bundle carries the VIOLATION_* keys written in onClick.
         */
        void onFilterApplied(Bundle arguments);
    }

    // selected time period
    private int timePeriodId = ViolationPeriod.CURRENT_WEEK.getViolationPeriodId();

    // selected custom time start and end
    private long customStartTime, customEndTime;

    // periods for which filter selection must be shown.
    private ArrayList timePeriods;

    // violation events for which filter selection must be shown.
    private ArrayList eventOptions;

    // selected event types in the filters
    private ArrayList selectedEventTypes = null;

    // selected group IDs
    private ArrayList selectedGroupIds;

    // total available group count
    private int groupCount;

    // used to check if group fetch is done or group list is fetched from server (for admin & webadmins)
    // 0: not loaded, 1: loading, 2: load failed, 3: loaded
    private short groupLoadState;

    private View timeView, eventView, vehicleView;

    private AppDialog filterDialog;

    private FilterResultListener resultListener;

    /**
     * Event option object.
     */
    private static class ViolationOption
    {
        String label;
        int eventId;

        ViolationOption(final String label, final int eventId)
        {
            this.label = label;
            this.eventId = eventId;
        }

        @Override
        public String toString()
        {
            // The adapter shows each row through toString, so this label is the visible text.
            return label;
        }
    }

    /**
     * Adapter used for filter dialogs on time and event.
     */
    private static class FilterItemAdapter extends BaseAdapter
    {
        private final ArrayList items;

        /**
         * Instantiates a new filter item adapter.
         *
         * @param items array list of items to show in drop down
         */
        public FilterItemAdapter(final ArrayList items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // A null list shows as an empty drop-down.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(final int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            // Recycled rows are reused. The check listener is re-set on each bind, so the checkbox
            // always follows this row's layout.
            final View view = convertView != null ? convertView
                : LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity())
                    .inflate(R.layout.bc_filter_popup_item, parent, false);
            final CheckableRelativeLayout layout = (CheckableRelativeLayout) view;
            final CheckBox checkBox = view.findViewById(R.id.bc_filter_checkbox);
            final TextView txt = view.findViewById(R.id.bc_filter_name);
            txt.setText(items.get(position).toString());
            layout.setOnCheckStateChangeListener(checkBox::setChecked);
            return view;
        }
    }

    /**
     * Helper method to select/unselect all items in event filter list.
     *
     * @param position position of the item whose click triggered the event
     * @param checkStatus checked status of item at given position
     * @param listView violation event filter list
     */
    private void updateAllSelection(int position, boolean checkStatus, ListView listView)
    {
        // if first item is clicked then select/unselect all items as per its checked status.
        if (position == 0) {
            // This acts on every row in the adapter, including those scrolled off screen.
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, checkStatus);
            }

            // otherwise update the selection as per other item's checked status.
        } else {
            // if item is unchecked then automatically uncheck first item.
            if (!checkStatus) {
                listView.setItemChecked(0, false);

                // if all items except the first are selected then automatically select first item.
            } else if (listView.getCheckedItemCount() == listView.getCount() - 1) {
                listView.setItemChecked(0, true);
            }
        }
    }

    /**
     * Event option item click handler.
     *
     * @param listView violation event filter list
     * @param adapterView adapter view
     * @param view view
     * @param position position of item in list
     * @param id id
     */
    private void onEventItemClick(ListView listView, final AdapterView adapterView, final View view, final int position,
        final long id)
    {
        // Row 0 is the All option only when more than one event exists (see onCreate). With a
        // single row there is nothing to sync.
        if (listView.getChildCount() > 1) {
            updateAllSelection(position, ((CheckableRelativeLayout) view).isChecked(), listView);
        }
    }

    /**
     * Apply event selection button click handler.
     *
     * @param listView violation event filter list
     * @param errorTextView error label text view.
     * @param dialogInterface dialog interface
     * @param i i
     */
    private void applyEventSelection(ListView listView, TextView errorTextView, final DialogInterface dialogInterface,
        final int i)
    {
        final SparseBooleanArray checked = listView.getCheckedItemPositions();
        final ArrayList selectedItems = new ArrayList();
        if (checked != null) {
            for (int j = 0; j < checked.size(); j++) {
                if (checked.valueAt(j)) {
                    // Checked keys are list positions, and the adapter was built from
                    // eventOptions, so a key indexes eventOptions directly. If All was checked, id
                    // 0 is included here and is stripped on apply.
                    selectedItems.add(((ViolationOption) eventOptions.get(checked.keyAt(j))).eventId);
                }
            }
            // An empty selection keeps the dialog open with the error shown. Only a non-empty
            // selection replaces selectedEventTypes.
            if (selectedItems.isEmpty()) {
                errorTextView.setVisibility(View.VISIBLE);
            } else {
                selectedEventTypes = selectedItems;
                dialogInterface.dismiss();
                initViews();
            }
        } else {
            errorTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start date pick button click.
     *
     * @param startView start date text view
     * @param endView end date text view
     * @param view view
     */
    private void onStartDateClick(EditText startView, EditText endView, final View view)
    {
        showDatePicker(startView, endView, true);
    }

    /**
     * End date pick button click.
     *
     * @param startView start date text view
     * @param endView end date text view
     * @param view view
     */
    private void onEndDateClick(EditText startView, EditText endView, final View view)
    {
        showDatePicker(startView, endView, false);
    }

    /**
     * selection of item in time period list.
     *
     * @param customView custom time selector view.
     * @param startView start date text view.
     * @param endView end date text view.
     * @param adapterView time drop down adapter
     * @param view view
     * @param position position of item in list
     * @param id id
     */
    private void onTimeItemClick(final View customView, final EditText startView, final EditText endView,
        final AdapterView adapterView, final View view, final int position, final long id)
    {
        // Tapping Custom while its fields are hidden refills them from the current custom range.
        // Any other tap, including Custom while already shown, hides them.
        if (timePeriods.get(position) == ViolationPeriod.CUSTOM && customView.getVisibility() != View.VISIBLE) {
            startView.setText(AppUtils.formatTimestamp(customStartTime, false, null));
            endView.setText(AppUtils.formatTimestamp(customEndTime, false, null));
            customView.setVisibility(View.VISIBLE);
        } else {
            if (customView.getVisibility() == View.VISIBLE) {
                customView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Apply button click for time period filter.
     *
     * @param listView time period list view.
     * @param dialogInterface dialog interface
     * @param i i
     */
    private void applyTimeSelection(ListViewFullyExpanded listView, final DialogInterface dialogInterface, final int i)
    {
        final int position = listView.getCheckedItemPosition();
        // If nothing is checked (-1) or the position is out of range, the period falls back to the
        // current week. Custom dates are not checked here because the pickers already bounded
        // them.
        if (position >= 0 && position < timePeriods.size()) {
            this.timePeriodId = ((ViolationPeriod) timePeriods.get(position)).getViolationPeriodId();
        } else {
            this.timePeriodId = ViolationPeriod.CURRENT_WEEK.getViolationPeriodId();
        }

        initViews();

        dialogInterface.dismiss();
    }

    /**
     * Group filter selection handler.
     *
     * @param vehicleGroupIds list of group IDs selected
     * @param vehicleIds array of vehicle IDs selected (ignored in callback)
     */
    private void onGroupsSelected(ArrayList vehicleGroupIds, ArrayList vehicleIds)
    {
        selectedGroupIds = vehicleGroupIds;
        initViews();
    }

    /**
     * Date picked by user.
     *
     * @param forStartPicker true if date for start picker, false for end dtae
     * @param startView start date text view
     * @param endView end date text view
     * @param datePicker date picker
     * @param year selected year
     * @param month selected month
     * @param dayOfMonth selected day
     */
    private void onDatePicked(boolean forStartPicker, EditText startView, EditText endView, final DatePicker datePicker,
        final int year, final int month, final int dayOfMonth)
    {
        if (forStartPicker) {
            // DatePicker months are 0-based and Joda months are 1-based, so picker month 0 becomes
            // January (1). The stored time is midnight of the picked day.
            customStartTime = new DateTime(year, month + 1, dayOfMonth, 0, 0, 0).getMillis();

            // if start time is changed then check if end time is now more than 30 days from start time
            // if so then update end time automatically to be 30 days from selected start.
            if (TimeUnit.MILLISECONDS.toDays(customEndTime - customStartTime) > 30) {
                customEndTime = new DateTime(customStartTime).plusDays(29).getMillis();
            }

            // cap end time to current time.
            if (customEndTime > System.currentTimeMillis()) {
                customEndTime = System.currentTimeMillis();
            }
        } else {
            customEndTime = new DateTime(year, month + 1, dayOfMonth, 0, 0, 0).getMillis();

            // if end time is changed then check if start time is now more than 30 days from end time
            // if so then update start time automatically to be 30 days from selected end.
            if (TimeUnit.MILLISECONDS.toDays(customEndTime - customStartTime) > 30) {
                customStartTime = new DateTime(customEndTime).minusDays(29).getMillis();
            }
        }

        startView.setText(AppUtils.formatTimestamp(customStartTime, false, null));
        endView.setText(AppUtils.formatTimestamp(customEndTime, false, null));
    }

    /**
     * Load group count information from local DB/server as per existing state.
     */
    private void loadGroupCount()
    {
        // Group loading uses four states: 0 not loaded, 1 loading, 2 failed, 3 loaded. Loading or
        // loaded returns at once, so repeated calls never queue a second fetch; a failed or
        // untouched state starts a new attempt.
        if (groupLoadState == 1 || groupLoadState == 3) {
            return;
        }

        groupLoadState = 1;

        final int totalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
        final int fetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);

        // A server fetch is needed when the total is unknown (-1) or fewer groups are stored than
        // exist. For example, a total of 40 with 25 fetched triggers a fetch. Otherwise the count
        // comes straight from the local DB and the label updates at once.
        if (totalCount == -1 || totalCount > fetchedCount) {
            CommunicationService.getInstance().enqueue(new FetchGroupCommTask(new CommunicationHandler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // The reply can arrive after the fragment has left its activity. Returning
                    // here keeps updateGroupLabel from touching views that belong to a dead
                    // screen.
                    if (getActivity() == null || isDetached()) {
                        return;
                    }

                    // Only 0 (failed) and 1 (done) change the state. Any other code leaves it at
                    // 1, so the label keeps showing the loading text.
                    switch (msg.what) {
                        case 0:
                            groupLoadState = 2;
                            break;

                        case 1:
                            groupCount = DatabaseManager.getInstance().count(GroupInfo.class, null);
                            groupLoadState = 3;
                            break;
                    }

                    updateGroupLabel();
                }
            }));
        } else {
            groupCount = DatabaseManager.getInstance().count(GroupInfo.class, null);
            groupLoadState = 3;
            updateGroupLabel();
        }
    }

    /**
     * Show event selection filter dialog.
     */
    private void showEventDialog()
    {
        final AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.violation_filter_event);
        final View view = LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity())
            .inflate(R.layout.violation_event_filter_layout, null, false);
        final ListView listView = view.findViewById(R.id.violation_filter_event_list);
        final TextView errorLabel = view.findViewById(R.id.violation_filter_event_err);
        listView.setAdapter(new FilterItemAdapter(eventOptions));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        int checkedCount = 0;
        // select items as per current selected event type.
        for (int i = 0; i < eventOptions.size(); i++) {
            // A null or empty selection means all events, so every row starts checked.
            if (selectedEventTypes == null || selectedEventTypes.isEmpty() || selectedEventTypes
                .contains(((ViolationOption) eventOptions.get(i)).eventId)) {
                listView.setItemChecked(i, true);
                checkedCount++;
            } else {
                listView.setItemChecked(i, false);
            }
        }

        // if all elements except first are selected then automatically select first as well.
        if (eventOptions.size() > 1 && checkedCount == eventOptions.size() - 1) {
            // Apply strips the All id (0), so a saved full selection comes back without it.
            // Re-checking row 0 here restores the All state in the dialog.
            listView.setItemChecked(0, true);
        }

        listView.setOnItemClickListener((adapterView, view1, position, id) -> onEventItemClick(listView, adapterView, view1, position, id));
        builder.setPositiveButton(R.string.lm_filter_apply,
            (dialogInterface, i) -> applyEventSelection(listView, errorLabel, dialogInterface, i));

        builder.setView(view);
        filterDialog = builder.create();
    }

    /**
     * Show time selection dialog.
     */
    private void showTimeDialog()
    {
        final AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.violation_filter_time);

        final View view = LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity())
            .inflate(R.layout.violation_time_filter_layout, null, false);

        final ListViewFullyExpanded listView = view.findViewById(R.id.violation_filter_time_list);
        listView.setAdapter(new FilterItemAdapter(timePeriods));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(timePeriodId, true);
        listView.setItemChecked(timePeriods.indexOf(ViolationPeriod.fromViolationPeriodId(timePeriodId)), true);

        // show custom dates if custom period is selected.
        final View customTimeView = view.findViewById(R.id.violation_filter_custom_dates);
        final EditText startView = view.findViewById(R.id.violation_filter_start_date);
        final EditText endView = view.findViewById(R.id.violation_filter_end_date);
        if (timePeriodId == ViolationPeriod.CUSTOM.getViolationPeriodId()) {
            startView.setText(AppUtils.formatTimestamp(customStartTime, false, null));
            endView.setText(AppUtils.formatTimestamp(customEndTime, false, null));
            customTimeView.setVisibility(View.VISIBLE);
        }

        startView.setOnClickListener(v -> onStartDateClick(startView, endView, v));
        endView.setOnClickListener(v -> onEndDateClick(startView, endView, v));
        listView.setOnItemClickListener(
            (adapterView, view1, position, id) -> onTimeItemClick(customTimeView, startView, endView, adapterView,
                view1, position, id));

        builder.setPositiveButton(R.string.lm_filter_apply,
            (dialogInterface, i) -> applyTimeSelection(listView, dialogInterface, i));
        builder.setView(view);
        filterDialog = builder.create();
    }

    /**
     * Show group vehicle selection screen.
     */
    private void showGroupFilter()
    {
        // Only the loaded state (3) opens the picker. While loading, the user gets an alert. After
        // a failure or before any load, a new load starts and the label switches to its loading
        // text.
        if (groupLoadState == 1) {
            AppNavigator.getInstance().showAlert(R.string.info, R.string.violation_filter_group_loading_msg);
            return;
        }

        if (groupLoadState == 2 || groupLoadState == 0) {
            loadGroupCount();
            updateGroupLabel();
            return;
        }

        final GroupFilterFragment groupFilter = new GroupFilterFragment();
        final Bundle bundle = new Bundle();
        // Only groups are selectable here, which is why onGroupsSelected ignores vehicle IDs.
        bundle.putBoolean("SHOW_VEHICLES", false);
        // An empty or missing list means all groups, matching how updateGroupLabel counts an empty
        // selection.
        if (selectedGroupIds != null && !selectedGroupIds.isEmpty()) {
            bundle.putStringArrayList("SELECTED_GROUP_LIST", selectedGroupIds);
        }

        groupFilter.setArguments(bundle);

        groupFilter.setSelectionListener(this::onGroupsSelected);
        AppNavigator.getInstance().navigateTo(groupFilter);
    }

    /**
     * Update group filter label.
     */
    private void updateGroupLabel()
    {
        final TextView groupLabel = vehicleView.findViewById(R.id.violations_filter_value);
        // The color is reset on every call because the failed state turns it red, and later states
        // must not keep that.
        groupLabel.setTextColor(
            BaseApplication.getAppContext().getResources().getColor(R.color.text_color_dark, null));
        if (groupLoadState == 3) {
            // if no group selected then select all.
            final int selected = (selectedGroupIds == null || selectedGroupIds.isEmpty()) ? groupCount :
                selectedGroupIds.size();

            groupLabel.setText(BaseApplication.getAppContext().getResources()
                .getQuantityString(R.plurals.violations_group_selected_text, groupCount, groupCount, selected));

        } else if (groupLoadState == 2) {
            groupLabel.setTextColor(Color.RED);
            groupLabel.setText(R.string.violation_filter_group_loading_error);
        } else {
            groupLabel.setText(R.string.violation_filter_group_loading);
        }
    }

    @Override
    public String getFragmentName()
    {
        return "ViolationDashboardFragment";
    }

    @Override
    public String getPageTitle()
    {
        return "Violations";
    }

    /**
     * Gets screen title.
     *
     * @return screen title
     */
    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.home_item_title_violation);
    }

    /**
     * Show selected date as per selected period.
     *
     * @param forStartPicker true if start date to be selected
     * @param startView start date text view
     * @param endView end date text view
     */
    private void showDatePicker(EditText startView, EditText endView, boolean forStartPicker)
    {
        final DateTime calendar;
        if (forStartPicker) {
            calendar = new DateTime(customStartTime);
        } else {
            calendar = new DateTime(customEndTime);
        }

        final DatePickerDialog datePicker = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(),
            (datePickerDlg, year, month, dayOfMonth) -> onDatePicked(forStartPicker, startView, endView, datePickerDlg,
                year, month, dayOfMonth), calendar.getYear(), calendar.monthOfYear().get() - 1,
            calendar.getDayOfMonth());

        // These bounds keep start ≤ end ≤ now. The start picker cannot pass the current end, and
        // the end picker is limited to the range from start to now.
        if (forStartPicker) {
            datePicker.getDatePicker().setMaxDate(customEndTime);
            datePicker.getDatePicker().setMinDate(DateTime.now().minusMonths(6).getMillis());
        } else {
            datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePicker.getDatePicker().setMinDate(customStartTime);
        }
        datePicker.show();
    }

    /**
     * Initialize UI views with current user selection
     */
    @Override
    public void initViews()
    {
        if (timePeriodId != ViolationPeriod.CUSTOM.getViolationPeriodId()) {
            // load selected time period.
            ((TextView) timeView.findViewById(R.id.violations_filter_value))
                .setText(ViolationPeriod.fromViolationPeriodId(timePeriodId).toString());
        } else {
            // load selected time period.
            final String label = String.format(Locale.US,
                BaseApplication.getAppContext().getString(R.string.violation_custom_display_str),
                AppUtils.formatTimestamp(customStartTime, false, null),
                AppUtils.formatTimestamp(customEndTime, false, null));
            ((TextView) timeView.findViewById(R.id.violations_filter_value)).setText(label);
        }

        // load selected event options.
        if (selectedEventTypes == null || selectedEventTypes.isEmpty() || eventOptions.size() == selectedEventTypes
            .size() || (eventOptions.size() > 1 && selectedEventTypes.size() == eventOptions.size() - 1)) {
            ((TextView) eventView.findViewById(R.id.violations_filter_value))
                .setText(((ViolationOption) eventOptions.get(0)).label);
        } else {
            // This builds a comma-joined label in eventOptions order, such as "A, B". The blank
            // check stops a leading comma before the first name.
            String label = "";
            for (ViolationOption violationOption : (ArrayList<ViolationOption>) eventOptions) {
                if (selectedEventTypes.contains(violationOption.eventId)) {
                    if (!AppUtils.isBlankString(label)) {
                        label += ", ";
                    }

                    label += violationOption.label;
                }
            }
            ((TextView) eventView.findViewById(R.id.violations_filter_value)).setText(label);
        }

        // load selected vehicle groups.
        if (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN) {
            updateGroupLabel();
        }
    }

    /**
     * Sets result listener.
     *
     * @param resultListener result listener
     */
    public void setResultListener(final FilterResultListener resultListener)
    {
        this.resultListener = resultListener;
    }

    @Override
    public void onClick(View view)
    {
        // Any open filter dialog is closed before handling the next tap, so at most one is held.
        if (filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }

        if (view.getId() == R.id.violation_filter_time) {
            showTimeDialog();
        } else if (view.getId() == R.id.violation_filter_events) {
            showEventDialog();
        } else if (view.getId() == R.id.violation_filter_vehicle) {
            showGroupFilter();
        } else if (view.getId() == R.id.violation_filter_btn_apply && resultListener != null) {
            final Bundle bundle = new Bundle();
            // These keys match the ones onCreate reads. Passing the returned bundle back in
            // restores this screen's state. The custom times are sent even when the period is not
            // Custom.
            bundle.putInt("VIOLATION_TIME_PERIOD", timePeriodId);
            bundle.putLong("VIOLATION_CUSTOM_START_TIME", customStartTime);
            bundle.putLong("VIOLATION_CUSTOM_END_TIME", customEndTime);
            // the "all" option (event id 0) is always the first value in the list; drop it before passing on.
            if (selectedEventTypes != null && selectedEventTypes.contains(0)) {
                selectedEventTypes.remove(0);
            }

            // This may be null when the caller gave no event types and none were applied. Null
            // means all events.
            bundle.putIntegerArrayList("VIOLATION_TYPE", selectedEventTypes);

            // The group list is left out when empty, which the receiver reads as all groups.
            if (selectedGroupIds != null && !selectedGroupIds.isEmpty()) {
                bundle.putStringArrayList("VIOLATION_SELECTED_GROUP_LIST", selectedGroupIds);
            }

            resultListener.onFilterApplied(bundle);
            AppNavigator.getInstance().goBack();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load event options.
        eventOptions = new ArrayList();
        // get violation events supported by app.
        for (ViolationType type : ViolationType.values()) {
            if (type.isEnabled()) {
                eventOptions.add(new ViolationOption(type.toString(), type.getEventId()));
            }
        }

        // if more than 1 event type available then add all option as well.
        if (eventOptions.size() > 1) {
            // The All option uses id 0 and always sits at index 0. It exists only with two or more
            // events, and the select-all logic depends on that position.
            eventOptions.add(0,
                new ViolationOption(BaseApplication.getAppContext().getString(R.string.all), 0));
        }

        // load periods
        timePeriods = new ArrayList();
        // Insertion order sets each period's row position in the time dialog.
        timePeriods.add(ViolationPeriod.CURRENT_WEEK);
        timePeriods.add(ViolationPeriod.LAST_WEEK);
        timePeriods.add(ViolationPeriod.CURRENT_MONTH);
        timePeriods.add(ViolationPeriod.LAST_MONTH);
        timePeriods.add(ViolationPeriod.CUSTOM);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            timePeriodId = bundle.getInt("VIOLATION_TIME_PERIOD",
                ViolationPeriod.CURRENT_WEEK.getViolationPeriodId());
            customStartTime = bundle.getLong("VIOLATION_CUSTOM_START_TIME", 0);
            customEndTime = bundle.getLong("VIOLATION_CUSTOM_END_TIME", 0);

            // A null value means no event filter, which is treated as all events.
            selectedEventTypes = bundle.getIntegerArrayList("VIOLATION_TYPE");

            // Zero or negative times count as unset. A missing bound is derived from the other
            // one, or both are defaulted around now. A derived end is clamped to now.
            if (customStartTime <= 0 && customEndTime <= 0) {
                customStartTime = DateTime.now().minusDays(15).getMillis();
                customEndTime = System.currentTimeMillis();
            } else if (customEndTime <= 0) {
                customEndTime = new DateTime(customStartTime).plusDays(15).getMillis();
                if (customEndTime > System.currentTimeMillis()) {
                    customEndTime = System.currentTimeMillis();
                }
            } else if (customStartTime <= 0) {
                customStartTime = new DateTime(customEndTime).minusDays(15).getMillis();
            }

            // Null or empty means all groups.
            selectedGroupIds = bundle.getStringArrayList("VIOLATION_SELECTED_GROUP_LIST");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup,
        final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_violations_filter, viewGroup, false);

        // time period selection view.
        timeView = view.findViewById(R.id.violation_filter_time);
        timeView.setOnClickListener(this);
        ((TextView) timeView.findViewById(R.id.violations_filter_title)).setText(R.string.violation_filter_time);

        // violation event selection view.
        eventView = view.findViewById(R.id.violation_filter_events);
        eventView.setOnClickListener(this);
        ((TextView) eventView.findViewById(R.id.violations_filter_title))
            .setText(R.string.violation_filter_event);

        // vehicle group selection view.
        vehicleView = view.findViewById(R.id.violation_filter_vehicle);

        // in case of normal users/vehicles hide this view.
        if (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN) {
            // This runs after vehicleView is assigned because loadGroupCount may call
            // updateGroupLabel synchronously, and that reads vehicleView.
            loadGroupCount();
            vehicleView.setVisibility(View.VISIBLE);
            vehicleView.setOnClickListener(this);
            ((TextView) vehicleView.findViewById(R.id.violations_filter_title))
                .setText(R.string.violation_filter_group);
        } else {
            vehicleView.setVisibility(View.GONE);
        }

        view.findViewById(R.id.violation_filter_btn_apply).setOnClickListener(this);
        // The three row views must be assigned before this call because initViews reads all of
        // them.
        initViews();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (filterDialog != null) {
            // This releases a dialog still held when the view is destroyed.
            filterDialog.release();
        }
    }
}
