/*
 * Shows score trends as a bar chart of daily fleet scores plus a pie chart of event counts, one
 * Monday-to-Sunday week at a time. onCreateView sets up both charts and starts a ScoreTrend query.
 * onQueryResult, the DataQueryListener callback, groups the rows into weekly ChartPeriod objects
 * and shows the newest one. The previous and next buttons move currentIndex through those periods.
 * Tapping a bar swaps the pie to that single day's counts, and deselecting brings the week's pie
 * back. The feature flags read in onCreate decide which event categories reach the pie, and
 * pieColors must follow the same order as the pie entries.
 */
package com.evvivan.smartfleet.ui.fragments.score.driver;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.ScoreTrend;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import database.DataQueryListener;
import database.DatabaseManager;

public class ScoreTrendsFragment extends FleetBaseFragment implements DataQueryListener, View.OnClickListener {
	private TextView barTitle;
	
	private BarChart barChart;
	private PieChart pieChart;
	
	/**
	 * Index into periods. The list runs oldest to newest, so onQueryResult starts this at the last
	 * index, which is the newest week.
	 */
	private int currentIndex;
	/**
	 * Filled by onQueryResult with one entry per week group, in oldest-to-newest order.
	 */
	private ArrayList<ChartPeriod> periods;
	private TextView emptyPieLabel;
	
	/**
	 * The bar formatter blanks the -1 placeholder used for days without a score. The pie formatter
	 * blanks slices whose count is zero.
	 */
	private ValueFormatter barValueFormatter = null;
	private ValueFormatter pieValueFormatter = null;
	
	private Description chartDescription;
	/**
	 * Read once in onCreate. Both setupPieChart (colors) and the pie-entry builders (entries) test
	 * these flags, so the two stay aligned only while the flags don't change.
	 */
	private boolean accelerationEnabled;
	private boolean corneringEnabled;
	private boolean distractionEnabled;
	
	/**
	 * Slice colors, in this order: braking, speeding, then acceleration, distraction and cornering
	 * when enabled. This matches the order in which pie entries are added.
	 */
	private ArrayList<Integer> pieColors;
	
	private View barNavLayout;
	private View prevButton;
	private View nextButton;

    /**
     * True while the pie shows one day picked from a bar tap. It lets onNothingSelected restore
     * the week pie only once. Prev and next clear it.
     */
    private boolean selectionPending = false;

	@Override
	public String getFragmentTag() {
		return "ScoreTrendsFragment";
	}

	@Override
	public String getModuleName() {
		return "Score";
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.score_trends_title);
	}

	@Override
	public void onQueryStarted() {
	}

	@Override
	public void onQueryError(final Exception e) {
		// Only a generic message is shown. The charts keep their no-data state because
		// onQueryResult never runs.
		AppNavigator.getInstance().showMessage((R.string.unexpected_error_msg));
	}

	@Override
	public void refreshData() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each flag defaults to false when the setting is absent, which leaves that category out
		// of the pie.
		this.accelerationEnabled = AppSettings.getInstance().getBoolean("enable.acceleration.weightage", false);
		this.corneringEnabled = AppSettings.getInstance().getBoolean("enable.cornering.weightage", false);
		this.distractionEnabled = AppSettings.getInstance().getBoolean("enable.distracted.driving.weightage", false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_score_trends, container, false);
		
		// One empty Description is shared by both charts, so neither chart draws description text.
		this.chartDescription = new Description();
		this.chartDescription.setText("");
		
		this.barNavLayout = view.findViewById(R.id.trends_score_bar_nav);
		this.prevButton = view.findViewById(R.id.trends_score_bar_prev);
		this.nextButton = view.findViewById(R.id.trends_score_bar_next);
		
		this.prevButton.setOnClickListener(this);
		this.nextButton.setOnClickListener(this);

		this.barTitle = (TextView) view.findViewById(R.id.trends_score_bar_title);
		this.barChart = (BarChart) view.findViewById(R.id.trends_score_bar);
		this.pieChart = (PieChart) view.findViewById(R.id.trends_events_pie);
		this.emptyPieLabel = (TextView) view.findViewById(R.id.trends_events_pie_empty_label);
		
		// Both setup methods rely on the flags set in onCreate, and setupPieChart builds
		// pieColors, which the tap listener and onQueryResult use later.
		this.setupBarChart();
		this.setupPieChart();
		
		// Null fleet scores are stored as -1 in onQueryResult and are shown as a blank label here.
		// Any other value prints as a whole number, for example 86.0 becomes "86".
		this.barValueFormatter = new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				if (value == -1.0f) {
					return "";
				}
				
                return new DecimalFormat("######").format(value);
            }
		};
		
		// A zero-count slice gets no label, so categories without events show no "0" in the pie.
		this.pieValueFormatter = new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				if (value == 0.0f) {
					return "";
				}
				
                return new DecimalFormat("######").format(value);
            }
		};
		
		// Number of days to load, 7 by default. It also caps the number of rows returned.
		int maxDays = AppPreferences.getInstance().getInt("SETTINGS_AVG_SCORE_PERIOD", 7);
		
		// Worked example: with maxDays 7, the cutoff is today's UTC midnight minus 9 days. Only
		// rows dated after that instant match, and the limit keeps the 7 newest of them.
		DateTime dt = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(2).minusDays(maxDays);

        // Loads the trend rows newer than the computed start, newest first, limited to the period length.
        DatabaseManager.getInstance().query(ScoreTrend.class, "DATE > " + dt.getMillis(), "DATE DESC", String.valueOf(maxDays), this);

        // The charts are filled later, in onQueryResult, not here.
        return view;
	}
	
	private void setupBarChart() {
		this.barChart.setDescription(this.chartDescription);
		this.barChart.setNoDataText("bar No data text");
		this.barChart.setNoDataTextTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

		// Zoom and drag-highlighting are turned off, so bars change highlight only through taps.
		this.barChart.setScaleEnabled(false);
		this.barChart.setPinchZoom(false);
		this.barChart.setDoubleTapToZoomEnabled(false);
		
		this.barChart.getAxisRight().setEnabled(false);
		
		this.barChart.setHighlightPerDragEnabled(false);
		
		// Scales the axis line to screen density. At 320 dpi it is 1.0, and at 480 dpi about 0.67.
		final float lineWidth = 320f / getResources().getDisplayMetrics().densityDpi;
		
		XAxis xAxis = this.barChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setAxisLineColor(Color.BLACK);
		xAxis.setDrawGridLines(false);
		xAxis.setTextColor(Color.BLACK);
		xAxis.setAxisLineWidth(lineWidth);
		// Day values run 1 to 7. An axis from 0 to 8 leaves a slot of space on each side of the
		// bars.
		xAxis.setAxisMinimum(0);
		xAxis.setAxisMaximum(8);
		xAxis.setAxisLineWidth(1f);
		xAxis.setSpaceMin(2f);
		
        xAxis.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA.getName()));

		// Maps day-of-week values (1 = Monday ... 7 = Sunday) to short weekday names.
		xAxis.setValueFormatter(new ValueFormatter() {

			@Override
			public String getFormattedValue(float value) {
				System.out.println(value + "");
				// The cast truncates, so 2.9 maps to Tuesday. The axis ends 0 and 8, or any other
				// value outside 1 to 7, get an empty label.
				int valueInt = (int) value;
				switch (valueInt) {
				case 1:
					// The Joda day numbers used as x values (1 = Monday) differ from Calendar
					// constants, so each case picks the Calendar constant to index the
					// default-locale short weekday array.
					return DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.MONDAY];
				case 2:
					return DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.TUESDAY];
				case 3:
					return DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.WEDNESDAY];
				case 4:
					return DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.THURSDAY];
				case 5:
					return DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.FRIDAY];
				case 6:
					return DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.SATURDAY];
				case 7:
					return DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.SUNDAY];
				}
				return "";
			}
		});

		YAxis yAxis = this.barChart.getAxisLeft();
		yAxis.setAxisLineColor(Color.BLACK);
		// Scores are drawn on a fixed 0 to 100 scale, whatever the data range.
		yAxis.setAxisMinimum(0);
		yAxis.setAxisMaximum(100);
		yAxis.setDrawGridLines(false);
		yAxis.setTextColor(Color.BLACK);
		yAxis.setAxisLineWidth(lineWidth);
        yAxis.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA.getName()));

        this.barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry entry, Highlight h) {
				// onQueryResult attached the ScoreTrend row to each BarEntry as its data.
				ScoreTrend score = (ScoreTrend) entry.getData();

				if (score == null || score.fleetScore == null) {
				    // No data for the day. Revert back to the week summary that is
                    // being displayed.
                    if (selectionPending) {
                        onNothingSelected();
                    }

					return;
				}

                // Marks the pie as showing a single day, so a later deselect restores the week.
                selectionPending = true;

				PieData pieData = null;
				
				// A pie is built only when an enabled category has a positive count. Counts in
				// disabled categories are ignored. When no pie is built, pieData stays null and
				// updatePieChart shows the empty-day text instead.
				if ((score.brakingCount != null &&  score.brakingCount > 0) ||
						(accelerationEnabled && score.hardAccelerationCount != null && score.hardAccelerationCount > 0) ||
						(score.speedingCount != null && score.speedingCount > 0) ||
						(distractionEnabled && score.distractedDrivingCount != null && score.distractedDrivingCount > 0) ||
						(corneringEnabled && score.corneringCount != null && score.corneringCount > 0)) {
					// Entries are added in the same order as pieColors, so each slice gets its
					// category's color.
					ArrayList<PieEntry> vals = new ArrayList<PieEntry>();
					vals.add(new PieEntry(score.brakingCount == null ? 0 : score.brakingCount, BaseApplication.getAppContext().getString(R.string.score_subscore_break)));
					vals.add(new PieEntry(score.speedingCount == null ? 0 : score.speedingCount, BaseApplication.getAppContext().getString(R.string.score_subscore_speeding)));
					
					if (accelerationEnabled) {
						vals.add(new PieEntry(score.hardAccelerationCount == null ? 0 : score.hardAccelerationCount, BaseApplication.getAppContext().getString(R.string.score_subscore_accel)));
					}
					
					if (distractionEnabled) {
						vals.add(new PieEntry(score.distractedDrivingCount == null ? 0 : score.distractedDrivingCount, BaseApplication.getAppContext().getString(R.string.score_subscore_distracted)));
					}

					if (corneringEnabled) {
						vals.add(new PieEntry(score.corneringCount == null ? 0 : score.corneringCount, BaseApplication.getAppContext().getString(R.string.score_subscore_cornering)));
					}

					PieDataSet set = new PieDataSet(vals, "");
					set.setSliceSpace(3f);
					set.setSelectionShift(0f);
					set.setColors(pieColors);
					set.setValueTextSize(13f);
					set.setValueTextColor(Color.WHITE);
					set.setValueTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
					set.setValueFormatter(pieValueFormatter);
					
					pieData = new PieData(set);
				}

                String date = AppUtils.formatDate(score.date, false, null);

                // A null endLabel marks this as a single day. getCenterLabel then returns just the
                // date, and updatePieChart picks the single-day empty message. barData is not
                // needed because only the pie is updated.
                ChartPeriod period = new ChartPeriod(null, pieData, date, null);

                updatePieChart(period);
			}

			@Override
			public void onNothingSelected() {
				// Returns early when no day is shown. This covers prev and next, which clear the
				// flag before clearing the bar highlight.
				if (!selectionPending) {
				    return;
                }

                selectionPending = false;

                // Shows the summary for the week currently displayed in the bar chart.
                ChartPeriod period = periods.get(currentIndex);

                updatePieChart(period);
			}
		});
	}
	
	private void setupPieChart() {
		this.pieColors = new ArrayList<>();
		this.pieColors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_braking));
		this.pieColors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_speeding));

		if (accelerationEnabled) {
			this.pieColors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_acceleration));
		}
		
		if (distractionEnabled) {
			this.pieColors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_distraction));
		}

		if (corneringEnabled) {
			this.pieColors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_cornering));
		}
		
		this.pieChart.setDescription(this.chartDescription);
		this.pieChart.setDrawEntryLabels(false);

		// The info paint draws the chart's no-data message, so this sets that message's color and
		// font.
		Paint paint = this.pieChart.getPaint(Chart.PAINT_INFO);
        paint.setColor(Color.BLACK);
        paint.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA.getName()));
	}

	@Override
	public void onQueryResult(ArrayList data) {
		// Rebuilt on every result, so any earlier periods are dropped.
		this.periods = new ArrayList<>();
		
		BarData barData;
		PieData pieData;
		ChartPeriod chartPeriod;
		
		ArrayList<BarEntry> barEntries = null;
		
		DateTime dt;
		int val;
		
		// True at the start of each week group. The next row then gets fresh entry lists and
		// zeroed counters.
		boolean first = true;
		
		int brakingCount = 0;
		int speedingCount = 0;
		int acceleratingCount = 0;
		int distractedCount = 0;
		int corneringCount = 0;
		
		ArrayList<PieEntry> pieEntries = null;
		
		// Rows arrive newest first; walk them oldest first and close a period on each Sunday or at the last row.
		for (int i = data.size() - 1; i >= 0; i--) {
			if (first) {
				barEntries = new ArrayList<>();
				pieEntries = new ArrayList<>();
				first = false;
				brakingCount = 0;
				speedingCount = 0;
				acceleratingCount = 0;
				distractedCount = 0;
				corneringCount = 0;
			}
			
			ScoreTrend trend = (ScoreTrend) data.get(i);
			
			dt = new DateTime(trend.date, DateTimeZone.UTC);
			
			// Rounds to the nearest integer, so 86.6 becomes 87. A null score becomes -1, which
			// the bar formatter hides.
			val = (trend.fleetScore == null ? -1 : (int) Math.round(trend.fleetScore));
			
			// The x value is the Joda day of week (1 = Monday to 7 = Sunday), matching the x-axis
			// formatter. The row is attached for the tap listener.
			barEntries.add(new BarEntry(dt.getDayOfWeek(), val, trend));
			
			// Counts are summed for every category whatever the flags are. The flags are applied
			// only when the pie entries are built.
			brakingCount += trend.brakingCount == null ? 0 : trend.brakingCount;
			speedingCount += trend.speedingCount == null ? 0 : trend.speedingCount;
			acceleratingCount += trend.hardAccelerationCount == null ? 0 : trend.hardAccelerationCount;
			distractedCount += trend.distractedDrivingCount == null ? 0 : trend.distractedDrivingCount;
			corneringCount += trend.corneringCount == null ? 0 : trend.corneringCount;
			
			// Closes a group on Sunday or at the newest row. For example, rows Thu, Fri, Sat, Sun,
			// Mon, Tue give two periods: Thu to Sun, and Mon to Tue.
			if (dt.getDayOfWeek() ==7 || i == 0) {
				// Bar chart.
				BarDataSet barSet = new BarDataSet(barEntries, BaseApplication.getAppContext().getString(R.string.score_trends_bar_desc));
				barSet.setAxisDependency(YAxis.AxisDependency.LEFT);
				barSet.setValueFormatter(this.barValueFormatter);
				barSet.setValueTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));
				barSet.setValueTextSize(13f);
                barSet.setValueTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));

				barSet.setColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));
				barSet.setBarBorderWidth(0.5f);
				barSet.setBarBorderColor(Color.BLACK);
				
				barData = new BarData(barSet);
				
				// Same rule as for a tapped day: the week gets a pie only when an enabled category
				// has events. Otherwise pieData is null.
				if (brakingCount > 0 || speedingCount > 0 ||
						(accelerationEnabled && acceleratingCount > 0) ||
						(distractionEnabled && distractedCount > 0) ||
						(corneringEnabled && corneringCount > 0)) {
					pieEntries.add(new PieEntry(brakingCount, BaseApplication.getAppContext().getString(R.string.score_subscore_break)));
					pieEntries.add(new PieEntry(speedingCount, BaseApplication.getAppContext().getString(R.string.score_subscore_speeding)));
					
					if (accelerationEnabled) {
						pieEntries.add(new PieEntry(acceleratingCount, BaseApplication.getAppContext().getString(R.string.score_subscore_accel)));
					}
					
					if (distractionEnabled) {
						pieEntries.add(new PieEntry(distractedCount, BaseApplication.getAppContext().getString(R.string.score_subscore_distracted)));
					}

					if (corneringEnabled) {
						pieEntries.add(new PieEntry(corneringCount, BaseApplication.getAppContext().getString(R.string.score_subscore_cornering)));
					}
					
					PieDataSet set = new PieDataSet(pieEntries, "");
					set.setSliceSpace(3f);
					set.setSelectionShift(0f);
					set.setColors(pieColors);
					set.setValueTextSize(13f);
					set.setValueTextColor(Color.WHITE);
					set.setValueTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
					set.setValueFormatter(this.pieValueFormatter);
					
					pieData = new PieData(set);
				} else {
					pieData = null;
				}
				
				// The next row, if any, starts a new week group.
				first = true;

				AppPreferences prefs = AppPreferences.getInstance();
				
				String format = prefs.getString("SETTINGS_DATE_FORMAT", "dd-MMM-yyyy");
				
				// A partial week still gets a full label. A group closed on a Tuesday runs from
				// that week's Monday to its Sunday. Locale.US fixes the language of month names.
				DateTime startDate = dt.withDayOfWeek(1);
				DateTime endDate = dt.getDayOfWeek() != 7 ? dt.withDayOfWeek(7) : dt;
				
				chartPeriod = new ChartPeriod(barData, pieData, startDate.toString(format, Locale.US), endDate.toString(format, Locale.US));

				this.periods.add(chartPeriod);
			}
		}

		// With no rows, the navigation row is hidden and both charts keep their no-data state.
		if (this.periods.isEmpty()) {
			this.barNavLayout.setVisibility(View.INVISIBLE);
		} else {
		    this.barNavLayout.setVisibility(View.VISIBLE);

		    this.currentIndex = this.periods.size() - 1;

		    // Posting runs these view updates later, on the view's message queue, instead of
		    // inside this callback.
		    this.barChart.post(new Runnable() {
                @Override
                public void run() {
                    barTitle.setText(periods.get(currentIndex).getRangeLabel());

                    barChart.setData(periods.get(currentIndex).barData);

                    // The newest week is shown first, so there is nothing after it. Prev is hidden
                    // too when there is only one week.
                    nextButton.setVisibility(View.INVISIBLE);
                    if (periods.size() == 1) {
                        prevButton.setVisibility(View.INVISIBLE);
                    }

                    barChart.animateY(1000);

                    updatePieChart(periods.get(currentIndex));
                }
            });
        }
	}

	private void updatePieChart(ChartPeriod chartPeriod) {
        // Clears any pie slice highlight before the data is replaced.
        this.pieChart.highlightValue(null, true);

        this.pieChart.setCenterText(chartPeriod.getCenterLabel());

        if (chartPeriod.pieData != null) {
            this.pieChart.setTouchEnabled(true);
            this.pieChart.setData(chartPeriod.pieData);
            this.pieChart.setVisibility(View.VISIBLE);
            this.emptyPieLabel.setVisibility(View.GONE);
        } else {
            this.pieChart.setTouchEnabled(false);
            this.pieChart.clear();
            this.pieChart.setVisibility(View.GONE);
            this.emptyPieLabel.setVisibility(View.VISIBLE);

            // An empty endLabel means a single tapped day, so the single-date message is used.
            // Weeks use the range message.
            if (AppUtils.isNullOrEmpty(chartPeriod.endLabel)) {
                this.emptyPieLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.score_trends_events_empty_day),
                        chartPeriod.startLabel));
            } else {
                this.emptyPieLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.score_trends_events_empty_day_range),
                        chartPeriod.startLabel, chartPeriod.endLabel));
            }
        }

		this.pieChart.animateXY(800, 800);
	}
	
	@Override
	public void onClick(View v) {
		// selectionPending is cleared first so that highlightValue(null, true), which calls
		// onNothingSelected, returns early. The pie is then updated only once, for the new week.
		if (v.getId() == R.id.trends_score_bar_prev) {
		    this.selectionPending = false;

			if (!this.periods.isEmpty() && this.currentIndex > 0) {
				this.barChart.highlightValue(null, true);

				// Pre-decrement moves to the older week before it is read.
				this.barTitle.setText(this.periods.get(--this.currentIndex).getRangeLabel());
				
				this.barChart.setData(this.periods.get(this.currentIndex).barData);
				this.barChart.animateY(1000);
				
				updatePieChart(this.periods.get(this.currentIndex));
				
				this.nextButton.setVisibility(View.VISIBLE);
				
				// Hides prev at the oldest week. Next at 737 mirrors this at the newest week.
				if (this.currentIndex == 0) {
					this.prevButton.setVisibility(View.INVISIBLE);
				}
			}
		} else if (v.getId() == R.id.trends_score_bar_next) {
            this.selectionPending = false;

            if (!this.periods.isEmpty() && this.currentIndex < this.periods.size() - 1) {
                this.barChart.highlightValue(null, true);

                this.barTitle.setText(this.periods.get(++this.currentIndex).getRangeLabel());

				this.barChart.setData(this.periods.get(this.currentIndex).barData);
				this.barChart.animateY(1000);
				
				updatePieChart(this.periods.get(this.currentIndex));
				
				this.prevButton.setVisibility(View.VISIBLE);
				
				if (this.currentIndex == this.periods.size() - 1) {
					this.nextButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Holds either a week (bar data, optional pie, Monday and Sunday labels) or a tapped day (pie
	 * only, date label, null end label).
	 */
	private static class ChartPeriod {
		BarData barData;
		PieData pieData;
		String startLabel;
		String endLabel;
		
		ChartPeriod(BarData barData, PieData pieData, String startLabel, String endLabel) {
			this.barData = barData;
			this.pieData = pieData;
			this.startLabel = startLabel;
			this.endLabel = endLabel;
		}
		
		/**
		 * Week title above the bar chart, for example "<Monday date> to <Sunday date>".
		 */
		String getRangeLabel() {
			return this.startLabel + " to " + this.endLabel;
		}
		
		/**
		 * Center text: a day shows only its date, and a week puts the end date on a second line.
		 */
		String getCenterLabel() {
			return AppUtils.isNullOrEmpty(this.endLabel) ? this.startLabel : (this.startLabel + " to\n" + this.endLabel);
		}
	}
}
