/*
 * Shows the battery voltage health of one vehicle, named by the "BH_VIN" argument, as summary
 * voltages, a status icon and a line chart. onCreate reads the argument and calls loadBatteryData,
 * which queries the database on a background thread and fills shared fields: average, min and max
 * voltage, the latest reading, the chart entries, referenceTime and sameDay. It then sets
 * loadState to 1 and calls updateView, which posts to the UI thread and shows an empty, loading or
 * data state. Voltages are stored in thousandths of a volt and shown in volts. The marker view
 * adds referenceTime back to each point's x offset to show its time.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.batteryHealth;

import org.joda.time.Days;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import database.DatabaseManager;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.BatteryVoltageRecord;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.MPPointF;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Listens to its own chart's gestures so that a double tap or a pinch clears the highlighted point
 * and hides the marker.
 */
public class BatteryHealthFragment extends FleetBaseFragment implements OnChartGestureListener {

    private View dataContainer;

    private TextView vehicleNameView;

    private EmptyDataLayout emptyDataLayout;

    private ImageView batteryLevelIcon;

    private TextView chargingStatusView;

    private TextView avgVoltageView, maxVoltageView, minVoltageView, lastVoltageView;

    private String vin;

    private BatteryVoltageRecord latestReading;

    private double avgVoltage;

    private double minVoltage;

    private double maxVoltage;

    private LineChart chart;

    /**
     * Load progress: -1 means not started, 0 means a background load is running, and 1 means
     * finished, with or without data. updateView starts a load only from -1.
     */
    private int loadState = -1;

    /**
     * Chart points, each with x as milliseconds after referenceTime and y in volts. Stays null
     * when there are no readings or the MIN(TIME) query fails, and updateView treats that as no
     * data.
     */
    ArrayList entries = null;

    /**
     * Subtracted from every timestamp so that x values are small offsets rather than full epoch
     * milliseconds, which a float would round coarsely. It is the earliest reading's exact time in
     * same-day mode and that reading's midnight otherwise. It is also the start date in the chart
     * description.
     */
    private long referenceTime = 0;

    /**
     * True when the first and latest readings fall on the same calendar day. The chart then plots
     * every raw reading and the marker shows a time of day; otherwise it plots daily averages and
     * the marker shows a date.
     */
    private boolean sameDay = false;

    /**
     * Divides by 1000, keeps two decimals and appends a "v" at 60% size; for example 12480 becomes
     * "12.48v".
     */
    private static SpannableStringBuilder formatVoltage(double voltage) {
        String text = String.format(Locale.US, "%.2f", voltage / 1000.0);

        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        SpannableString vSpan = new SpannableString("v");
        vSpan.setSpan(sizeSpan, 0, vSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(vSpan);

        return builder;
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Called from the background load thread as well as from onResume, so all view work is posted
     * to the UI thread.
     */
    private void updateView() {
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadBatteryData returns at once without a VIN and leaves loadState at -1.
                // Without this check the loading message would stay up.
                if (AppUtils.isEmpty(vin)) {
                    dataContainer.setVisibility(View.GONE);
                    emptyDataLayout.setVisibility(View.VISIBLE);
                    emptyDataLayout.restoreEmptyState(true);
                    return;
                }

                if (loadState == 1) {
                    emptyDataLayout.restoreEmptyState(true);
                    // A null list means no readings were found or the time query failed; an empty
                    // list means no day had readings.
                    if (entries == null || entries.isEmpty()) {
                        dataContainer.setVisibility(View.GONE);
                        emptyDataLayout.setVisibility(View.VISIBLE);
                        emptyDataLayout.restoreEmptyState(true);
                        return;
                    }

                    emptyDataLayout.setVisibility(View.GONE);
                    dataContainer.setVisibility(View.VISIBLE);

                    vehicleNameView.setText(vin);
                    avgVoltageView.setText(formatVoltage(avgVoltage));
                    maxVoltageView.setText(formatVoltage(maxVoltage));
                    minVoltageView.setText(formatVoltage(minVoltage));
                    // entries is only built after latestReading has been read, so latestReading is
                    // set whenever this point is reached.
                    lastVoltageView.setText(formatVoltage(latestReading.getVoltage()));

                    // Thresholds are in thousandths of a volt: 12000 and up is OK, 11500 low,
                    // 11000 low-low, and anything below is dead. For example, 11700 shows the low
                    // icon and text.
                    if (latestReading.getVoltage() >= 12000.0) {
                        batteryLevelIcon.setImageResource(R.drawable.bh_ic_list_charged);
                        chargingStatusView.setText(R.string.bh_charging_status_ok);
                    } else if (latestReading.getVoltage() >= 11500.0) {
                        batteryLevelIcon.setImageResource(R.drawable.bh_ic_list_low);
                        chargingStatusView.setText(R.string.bh_charging_status_low);
                    } else if (latestReading.getVoltage() >= 11000.0) {
                        batteryLevelIcon.setImageResource(R.drawable.bh_ic_list_low_low);
                        chargingStatusView.setText(R.string.bh_charging_status_low_low);
                    } else {
                        batteryLevelIcon.setImageResource(R.drawable.bh_ic_list_dead);
                        chargingStatusView.setText(R.string.bh_charging_status_dead);
                    }

                    // The data set is rebuilt each time this branch runs, for example on every
                    // onResume after loading has finished.
                    LineDataSet set = new LineDataSet(entries, "Battery Stats");
                    set.enableDashedLine(10f, 5f, 0f);
                    set.enableDashedHighlightLine(10f, 5f, 0f);
                    set.setColor(Color.BLACK);
                    set.setCircleColor(Color.BLACK);
                    set.setLineWidth(1f);
                    set.setCircleRadius(3f);
                    set.setDrawCircleHole(false);
                    set.setValueTextSize(9f);
                    set.setDrawFilled(true);
                    set.setFormLineWidth(1f);
                    set.setDrawValues(false);
                    set.setFormLineDashEffect(new DashPathEffect(new float[] { 10f, 5f }, 0f));
                    set.setFormSize(15f);
                    set.setFillDrawable(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.bh_chart_fill));

                    Description description = new Description();
                    String descFormat = BaseApplication.getAppContext().getString(R.string.bh_graph_desc);
                    // Both dates use "dd MMM". In same-day mode they name the same day.
                    String descText = String.format(descFormat,
                            new DateTime(referenceTime).toString("dd MMM", Locale.US),
                            new DateTime(latestReading.getTimestamp()).toString("dd MMM", Locale.US));

                    description.setText(descText);
                    chart.setDescription(description);

                    LineData data = new LineData(set);
                    chart.setData(data);
                    // Horizontal zoom is only allowed when there are more than two points to
                    // spread out.
                    chart.setScaleXEnabled(entries.size() > 2);
                } else {
                    dataContainer.setVisibility(View.GONE);
                    emptyDataLayout.setVisibility(View.VISIBLE);
                    emptyDataLayout.setLoading(R.string.bh_loading_msg, true);
                    // A state of 0 means a thread is already loading, so only a load that has
                    // never started is begun here.
                    if (loadState == -1) {
                        loadBatteryData();
                    }
                }
            }
        });
    }

    @Override
    public void initViews() {
    }

    @Override
    public String getLogTag() {
        return "BatteryHealthFragment";
    }

    @Override
    public String getScreenName() {
        return "BatteryHealth";
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        // Passing null clears any highlight, which also hides the marker.
        chart.highlightValues(null);
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        // Zooming clears the highlight so that a marker is not left over a point that has moved.
        chart.highlightValues(null);
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing argument leaves vin null, which updateView shows as the empty state.
            vin = getArguments().getString("BH_VIN");
        }
        // Resets loadState so that each new instance begins its own load. That load can finish
        // before or after the views exist; onResume's updateView shows whichever state has been
        // reached.
        loadState = -1;
        loadBatteryData();
    }

    /**
     * Each aggregate query has its own try block, so a failure is logged and leaves that field at
     * its previous value, 0 on a first load, while the rest still run. The fields written on this
     * thread are read by updateView on the UI thread.
     */
    private void loadBatteryData() {

        if (AppUtils.isEmpty(vin)) return;

        // Set before the thread starts, so updateView calls made during the load show the loading
        // message without starting another load.
        loadState = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // The VIN is inserted into the SQL text with its single quotes doubled by
                    // escapeSql.
                    cursor = DatabaseManager.getInstance().rawQuery("SELECT AVG(VOLTAGE) FROM BatteryVoltage WHERE VIN ='" + escapeSql(vin) + "'");

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            avgVoltage = cursor.getDouble(0);
                        }
                    }
                } catch (Exception e) {
                    FileLogger.error("BatteryHealthVinSelectionFragment", "Error in reading Total AVG.", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                try {
                    cursor = DatabaseManager.getInstance().rawQuery("SELECT MAX(VOLTAGE) FROM BatteryVoltage WHERE VIN ='" + escapeSql(vin) + "'");

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            maxVoltage = cursor.getDouble(0);
                        }
                    }
                } catch (Exception e) {
                    FileLogger.error("BatteryHealthVinSelectionFragment", "Error in reading Max voltage.", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                try {
                    cursor = DatabaseManager.getInstance().rawQuery("SELECT MIN(VOLTAGE) FROM BatteryVoltage WHERE VIN ='" + escapeSql(vin) + "'");

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            minVoltage = cursor.getDouble(0);
                        }
                    }
                } catch (Exception e) {
                    FileLogger.error("BatteryHealthVinSelectionFragment", "Error in reading Min voltage.", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                try {
                    // Sorted by TIME descending with a limit of 1, so the result holds the latest
                    // reading. An empty result makes get(0) throw, which is how a VIN with no
                    // readings is detected.
                    latestReading = (BatteryVoltageRecord) DatabaseManager.getInstance()
                            .query(BatteryVoltageRecord.class, "VIN='" + escapeSql(vin) + "'", "TIME DESC", "1").get(0);
                } catch (IndexOutOfBoundsException e) {
                    // No readings for this VIN: entries stays null, so the empty state is shown.
                    loadState = 1;
                    updateView();
                    return;
                }

                try {
                    cursor = DatabaseManager.getInstance().rawQuery("SELECT MIN(TIME) FROM BatteryVoltage WHERE VIN ='" + escapeSql(vin) + "'");

                    if (cursor != null && cursor.moveToFirst()) {
                        long minTime = cursor.getLong(0);

                        entries = new ArrayList<>();

                        // startTime is midnight of the first reading's day and endTime is the last
                        // millisecond of the latest reading's day; the two bound the per-day loop.
                        DateTime startTime = new DateTime(minTime).withTimeAtStartOfDay();

                        referenceTime = startTime.getMillis();

                        DateTime endTime = new DateTime(latestReading.getTimestamp()).withTime(23, 59, 59, 999);

                        // A difference of 0 whole days means one calendar day; for example, a
                        // first reading at 08:00 and a latest at 17:30 on the same date give 0.
                        if (Days.daysBetween(startTime, new DateTime(latestReading.getTimestamp()).withTimeAtStartOfDay()).getDays() == 0) {
                            sameDay = true;
                            // With the exact first reading as the reference, the earliest point
                            // has x = 0.
                            referenceTime = minTime;
                            ArrayList<BatteryVoltageRecord> allRecs = (ArrayList<BatteryVoltageRecord>) DatabaseManager.getInstance()
                                    .queryAll(BatteryVoltageRecord.class, "VIN='" + escapeSql(vin) + "'");

                            for (BatteryVoltageRecord rec : allRecs) {
                                // Each raw reading becomes one point; for example, a 12480 reading
                                // at 09:15 when minTime is 08:00 gives x = 4,500,000 ms and y =
                                // 12.48.
                                entries.add(new Entry((float) (rec.getTimestamp() - referenceTime), (float) (rec.getVoltage() / 1000.0)));
                            }
                        } else {
                            sameDay = false;
                            Cursor dayCursor = null;
                            // One averaged point per day, from the first reading's day to the latest reading's day.
                            while (startTime.isBefore(endTime)) {
                                try {
                                    String where = "VIN ='" + escapeSql(vin) + "' AND TIME BETWEEN " + startTime.getMillis() + " AND "
                                            + startTime.withTime(23, 59, 59, 999).getMillis();

                                    // Days without readings are skipped by this count, so the
                                    // chart has no point for them instead of a zero.
                                    if (DatabaseManager.getInstance().count(BatteryVoltageRecord.class, where) > 0) {

                                        String sql = "SELECT AVG(VOLTAGE) FROM BatteryVoltage WHERE " + where;
                                        dayCursor = DatabaseManager.getInstance().rawQuery(sql);

                                        if (dayCursor != null && dayCursor.moveToFirst()) {
                                            // x is the day's midnight minus the first day's
                                            // midnight; the third day lands at 172,800,000 ms when
                                            // no clock change falls in between.
                                            entries.add(new Entry((float) (startTime.getMillis() - referenceTime), (float) (dayCursor.getDouble(0) / 1000.0)));
                                        }
                                    }

                                    startTime = startTime.plusDays(1);
                                } catch (Exception e) {
                                    FileLogger.error("BatteryHealth", "Error reading days avg", e);
                                } finally {
                                    if (dayCursor != null && !dayCursor.isClosed()) {
                                        dayCursor.close();
                                    }
                                }
                            }
                        }
                        // LineChart expects entries in ascending x order, and queryAll gives no
                        // ordering here, so the list is sorted before drawing.
                        Collections.sort(entries, new EntryXComparator());
                    }
                } catch (Exception e) {
                    FileLogger.error("BatteryHealthVinSelectionFragment", "Error in reading Reference time", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // Reached even when some queries failed, so the screen always leaves the loading
                // state once the thread gets here.
                loadState = 1;
                updateView();
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_battery_health, container, false);

        emptyDataLayout = rootView.findViewById(R.id.bh_nodata_view);
        emptyDataLayout.setup(R.drawable.vehicle_sel_ic_no_veh, getString(R.string.bh_empty_data_msg));

        dataContainer = rootView.findViewById(R.id.bh_battery_data_container);
        vehicleNameView = rootView.findViewById(R.id.bh_vehicle_name);
        batteryLevelIcon = rootView.findViewById(R.id.bh_battery_level);
        chargingStatusView = rootView.findViewById(R.id.bh_charging_status);
        avgVoltageView = rootView.findViewById(R.id.bh_avg_voltage);
        maxVoltageView = rootView.findViewById(R.id.bh_max_voltage);
        minVoltageView = rootView.findViewById(R.id.bh_min_voltage);
        lastVoltageView = rootView.findViewById(R.id.bh_last_voltage);

        // The chart is set up here but gets its data only in updateView once loading has finished.
        chart = rootView.findViewById(R.id.bh_line_chart);

        chart.setOnChartGestureListener(this);

        chart.getLegend().setEnabled(false);

        // Only horizontal zoom is allowed; the X axis is hidden because its values are offsets
        // from referenceTime, not readable times.
        chart.setScaleYEnabled(false);
        chart.getXAxis().setEnabled(false);
        chart.setAutoScaleMinMaxEnabled(false);

        // The marker reads referenceTime and sameDay from this fragment to label the highlighted
        // point.
        MarkerView markerView = new VoltageMarkerView(getContext());
        markerView.setChartView(chart);
        chart.setMarker(markerView);

        ValueFormatter valueFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.US, "%.2f", value);
            }
        };
        // Axis labels show volts with two decimals, and the 0.01 granularity keeps ticks from
        // falling between labels that would print the same.
        chart.getAxisLeft().setGranularity(0.01f);
        chart.getAxisLeft().setValueFormatter(valueFormatter);
        chart.getAxisRight().setGranularity(0.01f);
        chart.getAxisRight().setValueFormatter(valueFormatter);

        chart.invalidate();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the current load state; if loading has finished while paused, the data appears
        // here.
        updateView();
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.bh_title);
    }

    /**
     * An inner class rather than a static one, so it can read the fragment's sameDay and
     * referenceTime fields.
     */
    private class VoltageMarkerView extends MarkerView {
        private final TextView timeView;
        private final TextView voltageView;

        public VoltageMarkerView(Context context) {
            super(context, R.layout.bh_info_prompt);

            timeView = findViewById(R.id.bh_info_time);
            voltageView = findViewById(R.id.bh_info_voltage);
        }

        @Override
        public MPPointF getOffset() {
            MPPointF mOffset = new MPPointF();
            // Shifts the prompt left by half its width and up by its full height, so it sits
            // centred just above the point.
            mOffset.x = -(getWidth() / 2.0f);
            mOffset.y = -getHeight();

            return mOffset;
        }

        @Override
        public void refreshContent(final Entry e, Highlight highlight) {

            // Adds referenceTime back to the x offset to rebuild the epoch time; same-day charts
            // show the hour and minute, and others show the day.
            if (sameDay) {
                timeView.setText(String.format(BaseApplication.getAppContext().getString(R.string.bh_marker_time),
                        new DateTime((long) e.getX() + referenceTime).toString("hh:mm aa", Locale.US)));
            } else {
                timeView.setText(String.format(BaseApplication.getAppContext().getString(R.string.bh_marker_date),
                        new DateTime((long) e.getX() + referenceTime).toString("dd MMM", Locale.US)));
            }

            voltageView.setText(
                    String.format(BaseApplication.getAppContext().getString(R.string.bh_marker_voltage),
                            String.format(Locale.US, "%.2f", e.getY())));

            // Lets MarkerView measure and lay out the prompt again for the new text.
            super.refreshContent(e, highlight);
        }
    }
}
