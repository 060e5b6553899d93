/*
 * Lets the user pick a service appointment day and time slot in a 14-day calendar, then moves on
 * to the contact details step. When the view is built, it either fetches open dates from the
 * server or, when a slot view is already checked, redraws from the cached dates and slots.
 * Fetching open dates preselects the first one and fetches its slots, and tapping a calendar day
 * fetches slots for that day. Tapping Next stores the checked slot in the shared bean and passes
 * the bean forward. While resumed, the fragment is registered as a communication callback that
 * rechecks maintenance access.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import app.calendar.CalendarPicker;
import app.calendar.DateClickListener;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import app.AppNavigator;

import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.ScheduleServiceGetOpenDatesCommTask;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.ScheduleServiceGetOpenTimeSlotsCommTask;
import com.evvivan.smartfleet.dbobjects.ServiceItem;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.StepBar;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.Utils;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import appointment.AppointmentSlot;

public class ScheduleServiceDateTimeFragment extends FleetBaseFragment implements View.OnClickListener, DateClickListener,
    ClassCallback {

  private CalendarPicker calendarView;

  /**
   * Despite the name, this holds days passed to the calendar as disabled: the gaps before each
   * open date, plus padding that fills out 14 counted days.
   */
  private ArrayList availableDates;

  /**
   * Last slot list fetched for selectedDate, reused by initViews when the view is rebuilt.
   */
  private List timeSlots;

  private ScrollView scrollView;

  private FlexboxLayout timeSlotsLayout;

  private EmptyDataLayout emptyView;

  /**
   * The one checked slot view, or null. Next requires it to be non-null, and initViews uses it to
   * tell a rebuilt view from a first load.
   */
  private CheckedTextView selectedDateView;

  private ScheduleServiceBean serviceBean;

  /**
   * Day whose slots are shown, at start of day, set from the first open date or from a calendar
   * tap.
   */
  private DateTime selectedDate = null;

  /**
   * Start timestamp of the slot already stored in the bean; a slot view with the same timestamp is
   * created checked.
   */
  private long selectedTimestamp;

  private ScheduleServiceGetOpenDatesCommTask openDatesTask;

  private final Handler handler = new Handler();

  private ScheduleServiceGetOpenTimeSlotsCommTask openTimeSlotsTask;

  /**
   * Removes all old views first so no stale chips remain; a null or empty list just hides the
   * layout.
   */
  private void showTimeSlots(List timeSlots) {
    timeSlotsLayout.removeAllViews();
    if (timeSlots != null && timeSlots.size() != 0) {
      timeSlotsLayout.setVisibility(View.VISIBLE);
      for (AppointmentSlot slot : (List<AppointmentSlot>)timeSlots) {
        timeSlotsLayout.addView(createTimeSlotView(slot));
      }
      scrollToBottom();
    } else {
      timeSlotsLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Waits 500 ms so new views are laid out before scrolling; the check skips the scroll if the
   * fragment was detached or paused in the meantime.
   */
  private void scrollToBottom() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getActivity() != null && isResumed()) {
          scrollView.fullScroll(View.FOCUS_DOWN);
        }
      }
    }, 500);
  }

  /**
   * Only a non-empty list is applied, so an empty one leaves the calendar's current disabled days
   * as they are.
   */
  private void applyAvailableDates() {
    if (availableDates != null && availableDates.size() > 0) {
      calendarView.setDisabledDates(availableDates);
    }
  }

  /**
   * Shows either the slot chips or the empty view, never both; used for fresh results and for
   * redrawing cached ones.
   */
  private void refreshTimeSlotsView() {
    emptyView.resetEmptyState();
    if (timeSlots != null && timeSlots.size() > 0) {
      emptyView.setVisibility(View.GONE);
      timeSlotsLayout.setVisibility(View.VISIBLE);
      showTimeSlots(timeSlots);
    } else {
      emptyView.setVisibility(View.VISIBLE);
      timeSlotsLayout.setVisibility(View.GONE);
      scrollToBottom();
    }
  }

  /**
   * Requires the bean to hold at least one service item, whose id is sent with the location id.
   * The progress indicator stays up until the handler runs.
   */
  private void loadOpenDates() {
    AppNavigator.getInstance().showProgress(R.string.ss_open_dates_progress);
    openDatesTask = new ScheduleServiceGetOpenDatesCommTask(((ServiceItem)serviceBean.getFireStoneServices().get(0)).getServiceId(), serviceBean.getLocationId(),
        new CommunicationHandler() {

          @Override
          public void handleMessage(Message msg) {

            // what: 1 = success, 0 = failure
            switch (msg.what) {
              case 1:
                List dates = openDatesTask.getOpenDates();
                availableDates = new ArrayList();
                // Starts one day before today so that the first increment in the loop lands on
                // today.
                DateTime startDate = DateTime.now().minusDays(1).withTimeAtStartOfDay();
                int j = 0;
                // Days before each open date are collected as unavailable, then padded up to two weeks
                for (ScheduleServiceGetOpenDatesCommTask.OpenDate date : (List<ScheduleServiceGetOpenDatesCommTask.OpenDate>)dates) {
                  startDate = startDate.plusDays(1);
                  j++;
                  DateTime endDate = new DateTime().withDate(Integer.parseInt(date.getYear()), Integer.parseInt(date.getMonth()),
                      Integer.parseInt(date.getDay())).withTimeAtStartOfDay();
                  // Example: today is D and the first open date is D+2. startDate becomes D, then
                  // D and D+1 are added, j reaches 3, and the loop stops with startDate on D+2.
                  // The next open date starts counting from D+3, so open dates themselves are
                  // never added.
                  int daysBetween = Days.daysBetween(startDate, endDate).getDays();
                  while (daysBetween > 0) {
                    j++;
                    availableDates.add(startDate);
                    startDate = startDate.plusDays(1);
                    daysBetween = Days.daysBetween(startDate, endDate).getDays();
                  }
                }
                // Pads with the days after the last one reached until 14 are counted, matching the
                // calendar range of today through today+13. With no open dates, today through
                // today+13 are all added.
                while (j < 14) {
                  startDate = startDate.plusDays(1);
                  availableDates.add(startDate);
                  j++;
                }
                applyAvailableDates();
                // The first returned open date is preselected and its slots are fetched at once;
                // an empty list shows the no-dates message instead.
                if (dates.size() > 0) {
                  ScheduleServiceGetOpenDatesCommTask.OpenDate date = (ScheduleServiceGetOpenDatesCommTask.OpenDate)dates.get(0);
                  startDate = new DateTime().withDate(Integer.parseInt(date.getYear()), Integer.parseInt(date.getMonth()),
                      Integer.parseInt(date.getDay())).withTimeAtStartOfDay();
                  selectedDate = startDate;
                  calendarView.setSelectedRange(startDate, null);
                  loadTimeSlots();
                } else {
                  timeSlots = null;
                  emptyView.showErrorText(getString(R.string.ss_empty_date_slots));
                  emptyView.setVisibility(View.VISIBLE);
                  timeSlotsLayout.setVisibility(View.GONE);
                  scrollToBottom();
                }
                break;
              case 0:
                // Both failure branches leave the screen once their dialog is dismissed; the break
                // only exits the switch, so hideProgress below still runs.
                if (!NetworkUtils.isNetworkAvailable()) {
                  AppNavigator.getInstance().showDialog(R.string.error, R.string.ss_no_network_msg,
                      R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                          AppNavigator.getInstance().goBack();
                        }
                      });
                  break;
                }
                AppNavigator.getInstance().showMessageDialog(getString(R.string.error), Utils.getErrorFromMessage(msg), getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppNavigator.getInstance().goBack();
                      }
                    });

                break;
            }

            // Runs for both outcomes, closing the progress indicator opened at the start of
            // loadOpenDates.
            AppNavigator.getInstance().hideProgress();

          }
        });
    CommunicationService.getInstance().execute(openDatesTask);
  }

  /**
   * Builds one checkable chip per slot; the slot is stored as the view tag so that Next can read
   * it back.
   */
  private TextView createTimeSlotView(final AppointmentSlot slot) {

    final int horizontalPadding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp10);
    final int verticalPadding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
    final CheckedTextView checkedView = new CheckedTextView(AppNavigator.getInstance().getCurrentActivity());
    checkedView.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
    checkedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

    checkedView.setTextColor(AppCompatResources.getColorStateList(BaseApplication.getAppContext(), R.color.selectable_color_black_white));
    // Elevation is half the vertical padding, and margins are twice the paddings, which spaces the
    // chips apart in the flex layout.
    checkedView.setElevation(verticalPadding / 2.0f);
    checkedView.setMinWidth(BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp80));
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.rightMargin = horizontalPadding * 2;
    params.topMargin = verticalPadding * 2;
    params.gravity = Gravity.CENTER_HORIZONTAL;

    checkedView.setLayoutParams(params);
    checkedView.setGravity(Gravity.CENTER_HORIZONTAL);
    checkedView.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
    checkedView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    checkedView.setBackground(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.selectable_rectangular_white_bg));

    // The start time is formatted in UTC.
    checkedView.setText(Utils.formatTimeInZone(slot.getStartTimestamp(), DateTimeZone.UTC));
    checkedView.setTag(slot);

    // Restores the earlier choice when chips are rebuilt for a slot with the same start timestamp.
    if (selectedTimestamp == slot.getStartTimestamp()) {
      checkedView.setChecked(true);
      selectedDateView = checkedView;
    }

    checkedView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Keeps at most one chip checked: tapping the checked one clears the choice, and tapping
        // another unchecks the previous one.
        if (checkedView.isChecked()) {
          checkedView.setChecked(false);
          selectedDateView = null;
        } else {
          checkedView.setChecked(true);
          if (selectedDateView != null) {
            selectedDateView.setChecked(false);
          }
          selectedDateView = checkedView;
        }
      }
    });

    return checkedView;

  }

  /**
   * Puts the empty view into its loading state before the request, so old slots disappear.
   * Requires selectedDate to be non-null.
   */
  private void loadTimeSlots() {
    emptyView.showLoading(R.string.ss_open_time_slots_progress);
    emptyView.setVisibility(View.VISIBLE);
    timeSlotsLayout.setVisibility(View.GONE);
    scrollToBottom();

    // The date is sent as a four-digit year, two-digit month and two-digit day with no separators.
    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
    openTimeSlotsTask = new ScheduleServiceGetOpenTimeSlotsCommTask(selectedDate.toString(fmt),
        ((ServiceItem)serviceBean.getFireStoneServices().get(0)).getServiceId(), serviceBean.getLocationId(),
        new CommunicationHandler() {

          @Override
          public void handleMessage(Message msg) {
            // what: 1 = success, 0 = failure
            switch (msg.what) {

              case 1:
                timeSlots = openTimeSlotsTask.getTimeSlots();
                refreshTimeSlotsView();
                break;
              case 0:
                // On failure the empty view stays visible, with the error text replacing the
                // loading state.
                emptyView.showErrorText(Utils.getErrorFromMessage(msg));
                break;
            }
          }
        });
    CommunicationService.getInstance().execute(openTimeSlotsTask);
  }

  @Override
  public void initViews() {

    // A null slot view means nothing is chosen yet, so open dates are fetched. Otherwise the
    // cached dates, day and slots are redrawn without a request.
    if (selectedDateView == null) {
      loadOpenDates();
    } else {
      applyAvailableDates();
      if (selectedDate != null) {
        calendarView.setSelectedRange(selectedDate, null);
      }
      refreshTimeSlotsView();
    }
  }

  @Override
  public String getScreenName() {
    return "ScheduleServiceDateTimeFragment";
  }

  @Override
  public String getScreenGroup() {
    return "ScheduleService";
  }

  @Override
  public void onDateSelected(Date date) {
    // Normalized to start of day to match the dates built in loadOpenDates. The old chip reference
    // is dropped because its views are about to be replaced.
    DateTime selectedDate = new DateTime(date.getTime()).withTimeAtStartOfDay();
    this.selectedDate = selectedDate;
    calendarView.setSelectedRange(selectedDate, null);
    selectedDateView = null;
    loadTimeSlots();
  }

  @Override
  public void onClick(View v) {

    if (v.getId() == R.id.ss_selected_date_next_btn) {

      // Next is blocked until a time slot is checked.
      if (selectedDateView == null) {
        AppNavigator.getInstance().showAlert(R.string.error, R.string.ss_date_time_not_selected);
        return;
      }
      serviceBean.setOpenSlot((AppointmentSlot)selectedDateView.getTag());
      ScheduleServiceContactDetailsFragment fragment = new ScheduleServiceContactDetailsFragment();
      Bundle b = new Bundle();
      // The bean, now holding the chosen slot, goes to the next step under the same key this
      // fragment reads in onCreate.
      b.putSerializable("SERVICE_ENTRY_USER_DATA", serviceBean);
      fragment.setArguments(b);
      AppNavigator.getInstance().addFragment(fragment);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCreateView and both loaders expect the bean to arrive under this key.
    if (getArguments() != null) {
      serviceBean = (ScheduleServiceBean)getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Captured before initViews so that chips built from cached or fresh slots can be pre-checked.
    if (serviceBean.getOpenSlot() != null) {
      selectedTimestamp = serviceBean.getOpenSlot().getStartTimestamp();
    }
    final View v = inflater.inflate(R.layout.ss_date_time, container, false);
    StepBar stepBar = (StepBar)v.findViewById(R.id.ss_step_bar);
    scrollView = (ScrollView)v.findViewById(R.id.ss_select_date_scroll_view);
    timeSlotsLayout = (FlexboxLayout)v.findViewById(R.id.ss_time_slots_layout);
    emptyView = (EmptyDataLayout)v.findViewById(R.id.ss_time_slots_empty_view);
    timeSlotsLayout.setVisibility(View.GONE);
    emptyView.setup(R.drawable.nodata_ic_err, R.string.ss_empty_time_slots);

    calendarView = new CalendarPicker();
    // The calendar covers today plus 13 more days, the same 14-day window built in loadOpenDates.
    calendarView.setup(v.findViewById(R.id.ss_date_calender_view), DateTime.now(),
        DateTime.now().plusDays(13), this);
    v.findViewById(R.id.ss_selected_date_next_btn).setOnClickListener(this);

    // Runs after all views are found, since both of its paths touch the calendar, the empty view
    // and the slot layout.
    initViews();

    int[] stepBar1 = getResources().getIntArray(R.array.step_bar_1);
    int[] stepBar2 = getResources().getIntArray(R.array.step_bar_2);
    int[] stepBar3 = getResources().getIntArray(R.array.step_bar_3);
    int[] stepBar4 = getResources().getIntArray(R.array.step_bar_4);
    int[] stepBar5 = getResources().getIntArray(R.array.step_bar_5);
    // The five resource arrays are joined in order into one array for the step bar.
    int[] data = ArrayUtils.addAll(stepBar1, stepBar2);
    data = ArrayUtils.addAll(data, stepBar3);
    data = ArrayUtils.addAll(data, stepBar4);
    data = ArrayUtils.addAll(data, stepBar5);
    stepBar.setStepInfo(new StepBar.Info(5, 6, data));
    return v;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The callback is registered only between onResume and onPause.
    CommunicationService.getInstance().removeCallback(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Checks access right away on resume, before waiting for any response.
    onClass(null);
    CommunicationService.getInstance().addCallback(this);
  }

  @Override
  protected String getScreenTitle() {
    return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
  }

  @Override
  public void onClass(Class responseClass) {
    // Any response class, or null from onResume, triggers verification only when access is not yet
    // verified.
    if (!MaintenanceAccessHelper.isAccessVerified()) {
      MaintenanceAccessHelper.verifyAccess();
    }
  }
}
