/*
 * Shows a violations dashboard: a line chart per selected violation type, comparison cards against
 * an earlier period, and a list of the latest violations for drivers or per-vehicle counts for
 * admins. onCreateView either starts loadData, which queues a fetch task and, once that succeeds,
 * a chained compare task, or redraws from violations already in DatabaseManager and from
 * compareData held in memory. The draw methods setupChart, showViolationList and showCompareData
 * all read the shared filter fields set in onCreate and onFilterApplied: type ids, group ids,
 * period and range times. openFilter hands those fields to ViolationFilterFragment, which reports
 * back through onFilterApplied, and only a change of time range marks the data for refetching.
 */
package com.evvivan.smartfleet.ui.fragments.violation;

import org.joda.time.Duration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.violation.ViolationCompareCommTask;
import com.evvivan.smartfleet.communication.commTasks.violation.ViolationFetchCommTask;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.ViolationPeriod;
import com.evvivan.smartfleet.utility.ViolationType;
import com.evvivan.smartfleet.utility.Utils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import violation.Violation;

import database.DatabaseManager;

/**
 * Fragment for the dashboard section of violations.
 */
public class ViolationDashboardFragment extends FleetBaseFragment implements ViolationFilterFragment.FilterResultListener
{
    // View References.
    private ListView violationListView;
    /**
     * Title above the list; showViolationList sets it to the latest-violations text for drivers or
     * the per-vehicle text for admins.
     */
    private TextView listTitleView;
    /**
     * Footer row inflated once with no parent, so showViolationList can add it to the list and
     * remove it again on each redraw; tapping it replaces the first five rows with the full list.
     */
    private View footerView;
    /**
     * Holds one comparison card per selected violation type; showCompareData empties it before
     * rebuilding so repeated calls do not stack cards.
     */
    private LinearLayout compareContainer;
    private LineChart chart;
    /**
     * Parent of the chart whose visibility the graph switch toggles, leaving the chart's own
     * configuration untouched.
     */
    private View chartContainer;
    /**
     * Covers the screen while loading, after a failed request and when the filtered local count is
     * zero; its click action changes with each state: retry, open filter, or none.
     */
    private EmptyDataLayout emptyView;
    /**
     * Stays hidden until the compare request succeeds, or until onCreateView redraws from data
     * already held.
     */
    private View dataContainer;

    // Filter values.
    private ArrayList<Integer> selectedTypeIds;
    /**
     * Group ids from the filter; null or empty means no group condition is added to the local
     * count.
     */
    private ArrayList<String> selectedGroupIds;
    /**
     * Period chosen in the filter, CURRENT_WEEK from onCreate; it selects the range bounds, graph
     * indices and chart description.
     */
    private ViolationPeriod violationPeriod;
    /**
     * After each refresh this holds the start of the current range for every period, not only
     * CUSTOM, because onCreateView overwrites it with bounds[0]; it is the fetch start and the
     * base for the chart's day count.
     */
    private long customStartTime;
    /**
     * End of the current range, overwritten with bounds[1] on each refresh; used as the fetch end
     * and as the end of the chart's day count.
     */
    private long customEndTime;

    // Other data.
    private long compareStartTime;
    /**
     * Comparison range taken from bounds[2] and bounds[3]; sent only to the compare task queued
     * after a successful fetch.
     */
    private long compareEndTime;
    /**
     * Raw list from ViolationUtils.getRangeIndices, computed together with the bounds and only
     * passed on to getGraphEntries in setupChart.
     */
    private List rangeIndices;
    /**
     * Summaries for the comparison period, null until the compare task succeeds; onCreateView
     * refetches while it is null or empty.
     */
    private List<Violation.ViolationSummary> compareData;
    /**
     * Set on creation and when the filter changes the time range; cleared as soon as loadData is
     * called, so a load that fails is caught later by the zero-count or missing-compareData checks
     * instead.
     */
    private boolean needsRefresh;
    /**
     * Kept in a field because its own handler reads getCompareData from it on success.
     */
    private ViolationCompareCommTask compareTask;
    /**
     * Adapters are created lazily by showViolationList, one per role branch, and reused across
     * redraws.
     */
    private ViolationFilteredListAdapter violationListAdapter;
    private ViolationAdminListAdapter adminListAdapter;
    /**
     * True once the user expands the list through the footer; it stays true across redraws until a
     * time range change resets it in onFilterApplied.
     */
    private boolean footerDismissed = false;

    @Override
    public void initViews()
    {
    }

    /**
     * Type and group ids are stored right away, since every draw method filters local rows by
     * them, while the period and custom times are only taken over when the range really changes.
     */
    @Override
    public void onFilterApplied(Bundle bundle)
    {
        // Bundle getters fall back to 0 for a missing period and to -1 for missing custom times,
        // and these defaults take part in the comparison below like real values.
        int violationPeriod = bundle.getInt("VIOLATION_TIME_PERIOD");
        long customStartTime = bundle.getLong("VIOLATION_CUSTOM_START_TIME", -1);
        long customEndTime = bundle.getLong("VIOLATION_CUSTOM_END_TIME", -1);
        selectedTypeIds = bundle.getIntegerArrayList("VIOLATION_TYPE");
        selectedGroupIds = bundle.getStringArrayList("VIOLATION_SELECTED_GROUP_LIST");

        // Refetch only when the period id changes, or when it stays CUSTOM with a different start
        // or end. Example: CUSTOM before and after with the same end but a start one day earlier
        // passes the second clause; CURRENT_WEEK to CURRENT_WEEK with new types fails both, so
        // stored rows are reused.
        if (violationPeriod != this.violationPeriod.getViolationPeriodId() ||
                (violationPeriod == ViolationPeriod.CUSTOM.getViolationPeriodId() &&
                        (customStartTime != this.customStartTime || customEndTime != this.customEndTime)))
        {
            this.violationPeriod = ViolationPeriod.fromViolationPeriodId(violationPeriod);
            this.customStartTime = customStartTime;
            this.customEndTime = customEndTime;
            // A new range means a new list, so it collapses back to the first five rows.
            footerDismissed = false;

            needsRefresh = true;
        }
    }

    @Override
    public String getLogTag()
    {
        return "ViolationDashboardFragment";
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.home_item_title_violation);
    }

    @Override
    public String getTitle()
    {
        return "Violations";
    }

    /**
     * Initial logic for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Calls delete on the Violation table with no filter before any fetch; every later count,
        // query and chart here reads violations from this table, not from the task objects.
        DatabaseManager.getInstance().delete(Violation.class, null);

        selectedTypeIds = new ArrayList<>();

        // Default type filter: the event id of every ViolationType whose isEnabled returns true.
        for (ViolationType violationType : ViolationType.values())
        {
            if (violationType.isEnabled())
            {
                selectedTypeIds.add(violationType.getEventId());
            }
        }

        violationPeriod = ViolationPeriod.CURRENT_WEEK;

        // Set for first run.
        needsRefresh = true;
    }

    /**
     * Inflates violation dashboard layout. Prepares UI elements, then either loads violation data or just updates UI
     * based on whether data needs to be refreshed or not. If data needs to be refreshed, the time bounds of the data
     * range need to be retrieved first, then the data can be loaded.
     *
     * @see ViolationUtils#getRangeBounds(ViolationPeriod, long, long)
     * @see #loadData()
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_violation_dashboard, container, false);

        // Set up the EmptyDataLayout.
        EmptyDataLayout emptyDataLayout = v.findViewById(R.id.violations_db_no_data_view);
        emptyView = emptyDataLayout;
        // Default empty state is the generic error; later states replace it through
        // resetEmptyState and setMessage.
        emptyDataLayout.setup(R.drawable.nodata_ic_err, R.string.unexpected_error_msg);

        // Pre-set the loading state.
        dataContainer = v.findViewById(R.id.violations_db_data_container);
        // Start in the loading state: data hidden, empty view showing the loading text.
        dataContainer.setVisibility(View.GONE);

        emptyView.setVisibility(View.VISIBLE);
        emptyView.showLoading(R.string.violations_loading_text);

        // Inflated just once, since the footer view is handled a bit specially.
        footerView = inflater.inflate(R.layout.violation_db_list_footer_view, null, false);

        // Responds to toggling the graph.
        SwitchCompat graphToggle = v.findViewById(R.id.violations_db_graph_toggle);
        // The switch only shows or hides chartContainer through onGraphToggled.
        graphToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onGraphToggled(buttonView, isChecked));

        // Set up the actual chart.
        chartContainer = v.findViewById(R.id.violations_db_chart_container);
        chart = v.findViewById(R.id.violations_db_chart);
        // The chart is for viewing only: legend at the top right outside the plot, no axes, pinch
        // and scale zoom but no double-tap zoom, and no highlighting by tap or drag.
        chart.getLegend().setEnabled(true);
        chart.getXAxis().setEnabled(false);
        chart.setAutoScaleMinMaxEnabled(true);
        chart.setPinchZoom(true);
        chart.setScaleEnabled(true);
        chart.setDoubleTapToZoomEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setMinOffset(15);
        chart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        chart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        chart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);
        chart.getLegend().setDrawInside(false);
        chart.setExtraOffsets(0, 7, 0, 0);

        // Container for comparison data.
        compareContainer = v.findViewById(R.id.violations_compare_container);

        // List elements.
        listTitleView = v.findViewById(R.id.violation_db_list_title);
        violationListView = v.findViewById(R.id.violations_db_list);

        // Handle opening the filters.
        v.findViewById(R.id.violations_db_filters).setOnClickListener(this::onFiltersClick);

        // Refetch when the filter flagged it, when no Violation rows are stored, or when
        // comparison data is missing; otherwise redraw from what is held. Example: if the view is
        // created again after only the types changed, needsRefresh is false, rows exist and
        // compareData is set, so the else branch redraws with the new types.
        if (needsRefresh || DatabaseManager.getInstance().getCount(Violation.class, null) == 0 || compareData == null || compareData.isEmpty())
        {
            // Compute time range bounds. Custom time range values should already be correct.
            long[] bounds = ViolationUtils.getRangeBounds(violationPeriod, customStartTime, customEndTime);
            // getRangeBounds returns four times, the current start and end followed by the
            // comparison start and end; the custom fields are overwritten even for fixed periods.
            customStartTime = bounds[0];
            customEndTime = bounds[1];
            compareStartTime = bounds[2];
            compareEndTime = bounds[3];

            // Indices depend on the adjusted range, so they are computed after the bounds are
            // stored.
            rangeIndices = ViolationUtils.getRangeIndices(violationPeriod, customStartTime, customEndTime);

            // Load data. Will set up view elements.
            loadData();

            // Done refreshing.
            needsRefresh = false;
        }
        else if (!showEmptyIfNoData()) // Check for 0 records, then fill UI elements using existing data.
        {
            // Redraw from held data: chart and list from local rows, cards from compareData, then
            // swap the empty view for the data.
            setupChart();
            showCompareData();
            showViolationList();

            emptyView.resetEmptyState();
            emptyView.setVisibility(View.GONE);
            dataContainer.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Load violation data. Data will be sent to {@link #showCompareData()} and {@link #setupChart()} upon successful
     * load.
     *
     * @see #showCompareData()
     * @see #setupChart()
     */
    public void loadData()
    {
        if (!NetworkUtils.isNetworkAvailable())
        {
            // Offline: replace the empty view's content with a no-network message and make a tap
            // call loadData again; nothing is queued.
            emptyView.resetEmptyState();
            String message = BaseApplication.getAppContext().getString(R.string.no_network_msg) + "\n" + BaseApplication.getAppContext().getString(R.string.tap_to_load);
            emptyView.setMessage(message);
            emptyView.setOnClickListener(this::onRetryClick);
            return;
        }
        else
        {
            // Online: show loading and drop any click action, so taps during loading do nothing.
            dataContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoading(R.string.violations_loading_text);
            emptyView.setOnClickListener(null);
        }

        // The fetch handler drives the chain: on success it draws the chart and list, then queues
        // the compare task, and the data container is revealed only when that second task
        // succeeds.
        ViolationFetchCommTask task =
                new ViolationFetchCommTask(customStartTime, customEndTime, UserManager.getCurrentUser().userId, new CommunicationHandler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // The handler can run after the fragment has left its activity; all view
                        // work is skipped then.
                        if (getActivity() != null && !isDetached())
                        {
                            switch (msg.what)
                            {
                                // msg.what 1 is success and 0 is failure, for both this handler
                                // and the compare handler.
                                case 1: // Success.
                                {
                                    // No stored row matches the filters: the no-data state is
                                    // shown and the compare request is never started.
                                    if (showEmptyIfNoData())
                                    {
                                        break;
                                    }

                                    // Update data elements.
                                    setupChart();
                                    showViolationList();

                                    // The comparison task.
                                    compareTask = new ViolationCompareCommTask(compareStartTime, compareEndTime, UserManager.getCurrentUser().userId, new CommunicationHandler()
                                    {
                                        @Override
                                        public void handleMessage(Message msg)
                                        {
                                            if (getActivity() != null && !isDetached())
                                            {
                                                switch (msg.what)
                                                {
                                                    case 1: // Success.
                                                    {
                                                        // Stored in the field so onCreateView can later
                                                        // redraw the cards without another request.
                                                        compareData = compareTask.getCompareData();

                                                        showCompareData();

                                                        // Show all data elements.
                                                        emptyView.resetEmptyState();
                                                        emptyView.setVisibility(View.GONE);
                                                        dataContainer.setVisibility(View.VISIBLE);

                                                        break;
                                                    }
                                                    case 0: // Failure.
                                                    {
                                                        // Compare failure shows an error over the already
                                                        // drawn chart and list, which stay hidden behind it.
                                                        emptyView.resetEmptyState();
                                                        String message = CommunicationHandler.getErrorMessage(msg);
                                                        // A blank error message falls back to the generic
                                                        // text, then a tap-to-load line is appended after a
                                                        // newline.
                                                        if (Utils.isBlankString(message))
                                                        {
                                                            message = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                                                        }

                                                        message += "\n" + BaseApplication.getAppContext().getString(R.string.tap_to_load);
                                                        emptyView.setMessage(message);
                                                        emptyView.setOnClickListener(v -> retry(v));
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // Retry calls loadData from the start, repeating the fetch
                                        // as well as the comparison.
                                        private void retry(final View v)
                                        {
                                            loadData();
                                        }
                                    });

                                    // The field is assigned before enqueue, so the success handler
                                    // can read getCompareData from it.
                                    CommunicationService.getInstance().enqueue(compareTask);

                                    break;
                                }
                                case 0: // Failure.
                                {
                                    // Fetch failure: error text plus tap-to-load, with a tap
                                    // calling loadData again.
                                    emptyView.resetEmptyState();
                                    String message = CommunicationHandler.getErrorMessage(msg);
                                    if (Utils.isBlankString(message))
                                    {
                                        message = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                                    }

                                    message += "\n" + BaseApplication.getAppContext().getString(R.string.tap_to_load);
                                    emptyView.setMessage(message);
                                    emptyView.setOnClickListener(v -> retry(v));
                                    break;
                                }
                            }
                        }
                    }

                    private void retry(final View v)
                    {
                        loadData();
                    }
                });
        // Only the loading state is visible until this task's handler runs.
        CommunicationService.getInstance().enqueue(task);
    }

    /**
     * Builds one styled series: line and circles in color, a smoothed bezier curve, value labels,
     * and a fill gradient running from gradientStart at the top to gradientEnd at the bottom.
     */
    private LineDataSet createLineDataSet(List<Entry> entries, int color, String label, int gradientStart, int gradientEnd)
    {
        LineDataSet dataSet = new LineDataSet(entries, label);
        dataSet.setColor(color);
        dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        dataSet.setDrawFilled(true);
        dataSet.setDrawValues(true);
        dataSet.setDrawCircleHole(true);
        dataSet.setCircleColor(color);
        dataSet.setCircleHoleColor(Color.WHITE);
        dataSet.setCircleRadius(4f);
        dataSet.setCircleHoleRadius(2f);
        dataSet.setLineWidth(2);
        dataSet.setValueTextSize(9);
        dataSet.setFormSize(Float.NaN);
        dataSet.setValueFormatter(new ValueFormatter()
        {
            @Override
            public String getFormattedValue(float value)
            {
                // The cast drops any fraction, so 3.0 shows as 3 and 2.7 would show as 2.
                return "" + (int) value;
            }
        });
        GradientDrawable gradientDrawable =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {gradientStart, gradientEnd});
        dataSet.setFillDrawable(gradientDrawable);
        return dataSet;
    }

    /**
     * Check if there is no violation data. If this is the case, then an empty data view will be shown.
     *
     * @return true if there is no violation data, false if there is data.
     */
    private boolean showEmptyIfNoData()
    {
        // Build the filter for the selected types and groups.
        StringBuilder where = new StringBuilder();

        // Type ids become an integer IN list, e.g. ids 3 and 5 give VIOLATION_TYPE in (3, 5).
        if (selectedTypeIds != null && !selectedTypeIds.isEmpty())
        {
            where.append("VIOLATION_TYPE");
            where.append(" in (");

            for (int i = 0; i < selectedTypeIds.size(); i++)
            {
                if (i > 0)
                {
                    where.append(", ");
                }

                where.append(selectedTypeIds.get(i));
            }

            where.append(")");
        }

        if (selectedGroupIds != null && !selectedGroupIds.isEmpty())
        {
            // AND is added only when a type clause is already present.
            if (where.length() > 0)
            {
                where.append(" AND ");
            }

            where.append("GROUP_ID");
            where.append(" in (");

            // Each group id becomes a quoted literal with single quotes doubled, e.g. ids A1 and
            // O'B give GROUP_ID in ('A1', 'O''B').
            for (int i = 0; i < selectedGroupIds.size(); i++)
            {
                if (i > 0)
                {
                    where.append(", ");
                }

                // Escape quotes so the id stays inside the SQL string literal.
                String groupId = selectedGroupIds.get(i);
                where.append("'");
                where.append(groupId != null ? groupId.replace("'", "''") : null);
                where.append("'");
            }

            where.append(")");
        }

        // The count uses both filters, so a fetch that stored rows can still end in the no-data
        // state when none of them match the chosen types or groups.
        int dataCount = DatabaseManager.getInstance().getCount(Violation.class, where.toString());
        if (dataCount == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.resetEmptyState();
            emptyView.setMessage(R.string.violations_no_data);
            // Tapping the no-data view opens the filter so the user can change it.
            emptyView.setOnClickListener(this::onEmptyFilterClick);
            return true;
        }

        // Data present: any earlier click action, such as opening the filter, is dropped.
        emptyView.setOnClickListener(null);
        return false;
    }

    private void onRetryClick(View v)
    {
        loadData();
    }

    private void onEmptyFilterClick(View v)
    {
        openFilter();
    }

    /**
     * Opens the per-type detail list for one comparison card, passing the type's event id and the
     * current group filter.
     */
    private void openEventTypeDetails(Violation.ViolationSummary summary, View view)
    {
        Bundle data = new Bundle();
        data.putInt("FILTER_VIOLATION_TYPE", summary.getEventType().getEventId());
        data.putStringArrayList("FILTER_GROUP_IDS", selectedGroupIds);

        ViolationTypeDetailsListFragment fragment = new ViolationTypeDetailsListFragment();
        fragment.setArguments(data);

        AppNavigator.getInstance().showFragment(fragment);
    }

    /**
     * Static; the list is captured when the listener is set and position indexes into it, and the
     * five-row view is a prefix of the same list, so the shown positions line up.
     */
    private static void onViolationItemClick(List<Violation> violations, AdapterView<?> parent, View view, int position, long id)
    {
        Violation violation = violations.get(position);

        Bundle data = new Bundle();
        data.putString("VIOLATION_ID", violation.violationId);
        ViolationDetailsFragment fragment = new ViolationDetailsFragment();
        fragment.setArguments(data);

        AppNavigator.getInstance().showFragment(fragment);
    }

    /**
     * Expands the list: the footer is removed, footerDismissed keeps later redraws expanded, and
     * the adapter receives the full list.
     */
    private void onFooterViolationsClick(List<Violation> violations, View v)
    {
        violationListView.removeFooterView(footerView);
        footerDismissed = true;
        violationListAdapter.setItems(violations);
    }

    /**
     * Opens the violation list filtered to the tapped vehicle's id and name.
     */
    private static void onVehicleItemClick(List<ViolationListItem> items, AdapterView<?> parent, View view, int position, long id)
    {
        ViolationListItem item = items.get(position);

        Bundle data = new Bundle();
        data.putString("FILTER_VEHICLE_ID", item.vehicleId);
        data.putString("FILTER_VEHICLE_NAME", item.vehicleName);

        ViolationFilteredListFragment fragment = new ViolationFilteredListFragment();
        fragment.setArguments(data);
        AppNavigator.getInstance().showFragment(fragment);
    }

    /**
     * Admin counterpart of onFooterViolationsClick, expanding the vehicle list.
     */
    private void onFooterVehiclesClick(List<ViolationListItem> items, View v)
    {
        violationListView.removeFooterView(footerView);
        footerDismissed = true;
        adminListAdapter.setItems(items);
    }

    private void onGraphToggled(CompoundButton buttonView, boolean isChecked)
            {
        // Only the container's visibility changes; the chart keeps its data while hidden.
        if (isChecked)
        {
            chartContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            chartContainer.setVisibility(View.GONE);
        }
    }

    private void onFiltersClick(View v)
    {
        openFilter();
    }

    private void showCompareData()
    {
        compareContainer.removeAllViews();

        // Nothing to show: the case is logged and the container stays empty.
        if (compareData == null || compareData.isEmpty())
        {
            FileLogger.error("ViolationDashboard", "Compare data is null. not adding.");
            return;
        }

        for (Violation.ViolationSummary data : compareData)
        {
            if (data == null)
            {
                continue;
            }

            // Cards appear only for types in the current filter, so narrowing the types hides
            // cards without a refetch.
            if (!selectedTypeIds.contains(data.getEventType().getEventId()))
            {
                continue;
            }

            // The current value counts local rows of this type in the selected groups; previous
            // values come from the summary for the same groups, with index 0 read as the violation
            // count and index 1 as the vehicle count.
            int currValue = ViolationUtils.countViolations(data.getEventType(), selectedGroupIds);
            int[] prevValues = data.countByGroups(selectedGroupIds);

            LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getContext());
            View root = inflater.inflate(R.layout.violation_compare_view, compareContainer, false);

            // Title and image.
            TextView content = root.findViewById(R.id.violation_compare_title_text);
            ImageView image = root.findViewById(R.id.violation_compare_title_img);

            // Only PSL and FMF set a title and icon; any other type keeps the layout's defaults.
            if (data.getEventType() == ViolationType.PSL)
            {
                content.setText(R.string.violation_compare_title_psl);
                image.setImageResource(R.drawable.violation_ic_psl);
            }
            else if (data.getEventType() == ViolationType.FMF)
            {
                content.setText(R.string.violation_compare_title_fmf);
                image.setImageResource(R.drawable.violation_ic_fmf);
            }

            // Count info.
            ViewGroup dataContainer = root.findViewById(R.id.violation_compare_data_container);
            // The count view goes into the card's own data container, a local that shadows the
            // fragment's dataContainer field.
            View dataRoot = inflater.inflate(R.layout.violation_compare_counts_view, dataContainer, false);
            TextView countText = dataRoot.findViewById(R.id.violation_compare_count);
            TextView countTypeText = dataRoot.findViewById(R.id.violation_compare_type_txt);
            TextView changeText = dataRoot.findViewById(R.id.violation_compare_change);

            // The same params are reused for the vehicle view, and weight 1 on both gives them
            // equal shares of the spare space.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER;

            dataContainer.addView(dataRoot, params);

            countText.setText(String.format(Locale.US, "%d", currValue));
            countTypeText.setText(R.string.home_item_title_violation);

            // Change is current minus previous: 7 now and 10 before gives -3, shown in green with
            // the green arrow; 12 against 10 gives 2 in red with the red arrow.
            int change = currValue - prevValues[0];
            changeText.setText(String.format(Locale.US, "%d", change));

            if (change < 0)
            {
                changeText.setTextColor(Color.GREEN);
                changeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_green, 0, 0, 0);
            }
            else if (change > 0)
            {
                changeText.setTextColor(Color.RED);
                changeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_red, 0, 0, 0);
            }
            else
            {
                // Zero change shows neither text nor arrow rather than a 0.
                changeText.setText(null);
                changeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // For Admin / WebAdmin : show both violations and vehicles.
            if (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN)
            {
                // Change icon image.
                dataRoot.findViewById(R.id.violation_compare_type_img).setVisibility(View.VISIBLE);
                ((ImageView) dataRoot.findViewById(R.id.violation_compare_type_img)).setImageResource(R.drawable.dt_overdue);

                // Add sub-section.
                View dataVehicleRoot = inflater.inflate(R.layout.violation_compare_counts_view, dataContainer, false);
                ((ImageView) dataVehicleRoot.findViewById(R.id.violation_compare_type_img)).setImageResource(R.drawable.lm_ic_vehicle);
                ((TextView) dataVehicleRoot.findViewById(R.id.violation_compare_type_txt)).setText(R.string.vehicles);

                TextView vehicleChangeText = dataVehicleRoot.findViewById(R.id.violation_compare_change);

                // Distinct vehicles with this type in the selected groups, compared with
                // prevValues[1] by the same sign rules as the violation count.
                int vehicleCount = ViolationUtils.countDistinctVehicles(data.getEventType(), selectedGroupIds);
                ((TextView) dataVehicleRoot.findViewById(R.id.violation_compare_count)).setText(String.format(Locale.US, "%d", vehicleCount));
                int vehicleChange = vehicleCount - prevValues[1];
                vehicleChangeText.setText(String.format(Locale.US, "%d", vehicleChange));

                if (vehicleChange < 0)
                {
                    vehicleChangeText.setTextColor(Color.GREEN);
                    vehicleChangeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_green, 0, 0, 0);
                }
                else if (vehicleChange > 0)
                {
                    vehicleChangeText.setTextColor(Color.RED);
                    vehicleChangeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_red, 0, 0, 0);
                }
                else
                {
                    vehicleChangeText.setText(null);
                    vehicleChangeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                dataContainer.addView(dataVehicleRoot, params);
            }
            else if (UserManager.getUserRole() == UserType.DRIVER) // For Driver : show violations only.
            {
                // Drivers see only the violation count with its type icon hidden; roles other than
                // admin, web admin and driver get neither change.
                dataRoot.findViewById(R.id.violation_compare_type_img).setVisibility(View.GONE);
            }

            // The card's details link opens the per-type list for this summary.
            root.findViewById(R.id.violation_compare_details).setOnClickListener((v) -> openEventTypeDetails(data, v));

            compareContainer.addView(root);
        }
    }

    /**
     * Set up the chart with current violation data. Listed violation types will be one line series, each with its
     * own colors.
     */
    private void setupChart()
    {
        // Description of the selected time range.
        Description description = new Description();
        description.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
        description.setTextSize(12);
        description.setYOffset(-11);

        // Description text per period, with CUSTOM filling the string resource with the formatted
        // start and end; any other period sets no text.
        if (violationPeriod == ViolationPeriod.CURRENT_WEEK)
        {
            description.setText(BaseApplication.getAppContext().getString(R.string.violation_graph_desc_week));
        }
        else if (violationPeriod == ViolationPeriod.LAST_WEEK)
        {
            description.setText(BaseApplication.getAppContext().getString(R.string.violation_graph_desc_last_week));
        }
        else if (violationPeriod == ViolationPeriod.CURRENT_MONTH)
        {
            description.setText(BaseApplication.getAppContext().getString(R.string.violation_graph_desc_month));
        }
        else if (violationPeriod == ViolationPeriod.LAST_MONTH)
        {
            description.setText(BaseApplication.getAppContext().getString(R.string.violation_graph_desc_last_month));
        }
        else if (violationPeriod == ViolationPeriod.CURRENT_QUARTER)
        {
            description.setText(BaseApplication.getAppContext().getString(R.string.violation_graph_desc_quarter));
        }
        else if (violationPeriod == ViolationPeriod.CUSTOM)
        {
            description.setText(String.format(Locale.US, BaseApplication.getAppContext().getString(R.string.violation_graph_desc_custom), Utils.formatTimestamp(customStartTime, false, null),
                    Utils.formatTimestamp(customEndTime, false, null)));
        }

        chart.setDescription(description);

        // Number of days.
        int numDays = (int) new Duration(customStartTime, customEndTime).getStandardDays();

        // Gather data for each violation type.
        HashMap<ViolationType, List<Entry>> dataSets = new HashMap<>();

        // numDays above is the whole days between range start and end from Joda's getStandardDays,
        // e.g. exactly 7 days apart gives 7 and 6.5 days gives 6. Each selected type gets its
        // entries from getGraphEntries using the range indices, period, day count and groups.
        for (Integer typeId : selectedTypeIds)
        {
            ViolationType type = ViolationType.fromEventId(typeId);
            dataSets.put(type, ViolationUtils.getGraphEntries(rangeIndices, violationPeriod, type, numDays, selectedGroupIds));
        }

        // Construct line data sets from data.
        List<ILineDataSet> lineDataSets = new ArrayList<>();
        // HashMap iteration order is not defined, so FMF is inserted at index 0 and PSL appended,
        // keeping FMF first; other types get entries but no series.
        for (ViolationType type : dataSets.keySet())
        {
            if (type == ViolationType.PSL)
            {
                lineDataSets.add(createLineDataSet(dataSets.get(type), Color.parseColor("#F4AE45"), "PSL", Color.parseColor("#AAF4AE47"), Color.parseColor("#ECE5E0")));
            }
            else if (type == ViolationType.FMF)
            {
                lineDataSets.add(0,
                        createLineDataSet(dataSets.get(type), Color.parseColor("#8BA8FC"), "FMF", Color.parseColor("#AAD7DFF9"), Color.parseColor("#AAEEEDF2")));
            }
        }

        // Setting new data and calling invalidate redraws the chart with the current series.
        LineData lineData = new LineData(lineDataSets);
        chart.setData(lineData);
        chart.invalidate();
    }

    private void showViolationList()
    {
        // Drivers get their latest violations, filtered by type only and ordered newest first by
        // VIOLATION_TIME.
        if (UserManager.getUserRole() == UserType.DRIVER)
        {
            listTitleView.setText(R.string.violation_list_latest);

            // Load violation data list.
            StringBuilder filter = new StringBuilder("VIOLATION_TYPE");
            filter.append(" in (");
            // Builds the same IN list as showEmptyIfNoData, e.g. VIOLATION_TYPE in (3, 5); group
            // ids are not applied to this query.
            for (int i = 0; i < selectedTypeIds.size(); i++)
            {
                if (i > 0)
                {
                    filter.append(", ");
                }
                filter.append(selectedTypeIds.get(i));
            }

            filter.append(")");

            final List<Violation> violations =
                    DatabaseManager.getInstance().query(Violation.class, filter.toString(), "VIOLATION_TIME DESC");

            // Set appropriate adapter.
            if (violationListAdapter == null)
            {
                violationListAdapter = new ViolationFilteredListAdapter(true, false, true);
            }

            // The adapter is attached only when the list has none, so a redraw updates items in
            // the existing adapter.
            if (violationListView.getAdapter() == null)
            {
                violationListView.setAdapter(violationListAdapter);
            }

            // The listener is replaced on each redraw so it captures this call's list.
            violationListView.setOnItemClickListener((parent, view, position, id) -> onViolationItemClick(violations, parent, view, position, id));

            // Show only the first five items until the footer is tapped.
            if (violations.size() > 5 && !footerDismissed)
            {
                // Removing first keeps the footer from being added twice on repeated redraws.
                // Example: 8 rows with the footer not dismissed show rows 0 to 4 plus the footer;
                // tapping it shows all 8.
                violationListView.removeFooterView(footerView);
                violationListView.addFooterView(footerView);
                final List<Violation> displayViolations = violations.subList(0, 5);
                violationListAdapter.setItems(displayViolations);
                footerView.setOnClickListener(v -> onFooterViolationsClick(violations, v));
            }
            else
            {
                violationListAdapter.setItems(violations);
            }
        }
        else if (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN)
        {
            listTitleView.setText(R.string.violation_list_vehicles);

            // Admins get per-vehicle counts over the selected groups and types, passed as an
            // Integer array.
            final List<ViolationListItem> items = ViolationUtils.loadVehicleCounts(selectedGroupIds, true, selectedTypeIds.<Integer>toArray(new Integer[0]));

            // Set appropriate adapter.
            if (adminListAdapter == null)
            {
                adminListAdapter = new ViolationAdminListAdapter(false, false, true);
            }

            if (violationListView.getAdapter() == null)
            {
                violationListView.setAdapter(adminListAdapter);
            }

            // As for drivers, the listener is replaced so it captures this call's item list.
            violationListView.setOnItemClickListener((parent, view, position, id) -> onVehicleItemClick(items, parent, view, position, id));

            // Show only the first five items until the footer is tapped.
            if (items.size() > 5 && !footerDismissed)
            {
                // Same five-row rule as the driver branch, tracked by the shared footerDismissed
                // flag.
                violationListView.removeFooterView(footerView);
                violationListView.addFooterView(footerView);
                final List<ViolationListItem> displayItems = items.subList(0, 5);
                adminListAdapter.setItems(displayItems);
                footerView.setOnClickListener(v -> onFooterVehiclesClick(items, v));
            }
            else
            {
                adminListAdapter.setItems(items);
            }
        }
    }

    /**
     * Sends the current filter under the same keys onFilterApplied reads back; the custom times
     * carry the bounds computed at the last refresh, even for fixed periods.
     */
    private void openFilter()
    {
        ViolationFilterFragment fragment = new ViolationFilterFragment();

        Bundle data = new Bundle();
        data.putIntegerArrayList("VIOLATION_TYPE", selectedTypeIds);
        data.putInt("VIOLATION_TIME_PERIOD", violationPeriod.getViolationPeriodId());
        data.putLong("VIOLATION_CUSTOM_START_TIME", customStartTime);
        data.putLong("VIOLATION_CUSTOM_END_TIME", customEndTime);
        data.putStringArrayList("VIOLATION_SELECTED_GROUP_LIST", selectedGroupIds);

        fragment.setArguments(data);
        // The chosen filter comes back to this fragment through onFilterApplied.
        fragment.setResultListener(this);

        AppNavigator.getInstance().showFragment(fragment);
    }
}
