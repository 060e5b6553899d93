/*
 * Turns a CalendarView into a picker limited to a date span. setup must run before any other call:
 * it wires a DayBinder for day cells, a MonthHeaderBinder for weekday letters, the month title and
 * the previous/next arrows. The visible month lives in currentMonth, and the allowed span in
 * minDate/maxDate and minMonth/maxMonth, which setMonthRange can later replace. Selection and
 * disabled dates are pushed into the shared DayBinder and redrawn with notifyCalendarChanged.
 * Scrolling and both arrows all end in updateNavigationButtons.
 */
package app.calendar;

import com.kizitonwose.calendar.core.CalendarMonth;
import org.joda.time.DateTime;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.evvivan.smartfleet.R;
import com.kizitonwose.calendar.view.CalendarView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CalendarPicker {
    private CalendarView calendarView;
    /**
     * Month on screen; the scroll callback and the arrow buttons keep it in step with the view.
     */
    private YearMonth currentMonth;
    private YearMonth minMonth;
    private YearMonth maxMonth;
    private AppCompatImageView previousButton;
    private AppCompatImageView nextButton;
    private DayBinder binder;
    private DateTime minDate;
    private DateTime maxDate;

    /**
     * Scrolls to currentMonth, then shows each arrow only while a month beyond it lies inside the
     * span. INVISIBLE rather than GONE keeps the arrows' layout space.
     */
    private void updateNavigationButtons() {
        calendarView.scrollToMonth(currentMonth);
        // Show/hide navigation buttons based on current month
        if (currentMonth.isAfter(minMonth)) {
            previousButton.setVisibility(View.VISIBLE);
        } else {
            previousButton.setVisibility(View.INVISIBLE);
        }

        if (currentMonth.isBefore(maxMonth)) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks the month to show after a selection or range change. The today case uses strict
     * isAfter/isBefore, so a now equal to minDate or maxDate falls through to maxMonth, as does
     * any now outside the span.
     */
    private void updateCurrentMonth() {
        // Set the current month to the month of selected dates, else today if within range, else the last month
        if (binder.selectionStart != null) {
            currentMonth = YearMonth.of(binder.selectionStart.getYear(), binder.selectionStart.getMonth());
        } else if (binder.selectionEnd != null) {
            currentMonth = YearMonth.of(binder.selectionEnd.getYear(), binder.selectionEnd.getMonth());
        } else if (DateTime.now().isAfter(minDate) && DateTime.now().isBefore(maxDate)) { // current month
            currentMonth = YearMonth.of(DateTime.now().getYear(), DateTime.now().getMonthOfYear());
        } else {
            currentMonth = maxMonth;
        }

        calendarView.scrollToMonth(currentMonth);
        updateNavigationButtons();
    }

    public DateTime getMaxDate() {
        return maxDate;
    }

    public DateTime getMinDate() {
        return minDate;
    }

    public void hideView(View view, Animation.AnimationListener animationListener) {
        view.setVisibility(View.GONE);
    }

    /**
     * Every other method uses calendarView and binder, so this must run first. The binder gets the
     * same bounds stored here, so greyed days and reachable months agree.
     */
    public CalendarView setup(View cView, DateTime minDate, DateTime maxDate, DateClickListener listener) {
        calendarView = (CalendarView) cView.findViewById(R.id.calendar_view_internal);

        // Set up day binding
        binder = new DayBinder(minDate, maxDate, listener);
        calendarView.setDayBinder(binder);
        // Set up month binding
        DayOfWeek daysOfWeek = DayOfWeek.SUNDAY; // Set the first day of the week.
        calendarView.setMonthHeaderBinder(new MonthHeaderBinder(daysOfWeek));
        // start & max dates
        this.minDate = minDate;
        this.maxDate = maxDate;

        this.minMonth = YearMonth.of(minDate.getYear(), minDate.getMonthOfYear());
        this.maxMonth = YearMonth.of(maxDate.getYear(), maxDate.getMonthOfYear());
        // The picker opens on the last allowed month until a selection or range change moves it.
        currentMonth = maxMonth;
        this.calendarView.setup(minMonth, maxMonth, daysOfWeek);

        TextView monthTitle = (TextView) cView.findViewById(R.id.text_month);
        // Title is the full US-English month name, a space, then the year.
        monthTitle.setText(currentMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + " " + currentMonth.getYear());

        // Update month title when month changes
        calendarView.setMonthScrollListener(new Function1<CalendarMonth, Unit>() {
            @Override
            public Unit invoke(CalendarMonth calendarMonth) {
                // A swipe also moves currentMonth here, so the arrow guards below compare against
                // the month actually shown.
                currentMonth = calendarMonth.getYearMonth();
                monthTitle.setText(currentMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + " " + currentMonth.getYear());
                updateNavigationButtons();
                return Unit.INSTANCE;
            }
        });

        previousButton = (AppCompatImageView)cView.findViewById(R.id.btn_previous_month);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back only while above minMonth; the update that follows may then hide this
                // arrow.
                if (currentMonth.isAfter(minMonth)) {
                    currentMonth = currentMonth.minusMonths(1);
                    calendarView.scrollToMonth(currentMonth);
                    updateNavigationButtons();
                }
            }
        });

        nextButton = (AppCompatImageView)cView.findViewById(R.id.btn_next_month);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMonth.isBefore(maxMonth)) {
                    currentMonth = currentMonth.plusMonths(1);
                    calendarView.scrollToMonth(currentMonth);
                    updateNavigationButtons();
                }
            }
        });

        return calendarView;
    }

    /**
     * DayBinder matches entries by equals against Joda DateTime values at local start of day, so
     * the list should hold such values.
     */
    public void setDisabledDates(List disabledDates) {
        binder.setDisabledDates(disabledDates);
        calendarView.notifyCalendarChanged();
    }

    /**
     * Either bound may be null. Each DateTime is reduced to a LocalDate from its own year, month
     * and day, so its time of day is dropped. After the redraw, the view moves to the month of the
     * selection.
     */
    public void setSelectedRange(DateTime startDate, DateTime endDate) {
        if (calendarView == null || binder == null) {
            throw new RuntimeException("Initialise the calendar first.");
        }

        LocalDate selectionStart = startDate != null ?  LocalDate.of(startDate.getYear(), startDate.getMonthOfYear(), startDate.getDayOfMonth()) : null;
        LocalDate selectionEnd = endDate != null ?  LocalDate.of(endDate.getYear(), endDate.getMonthOfYear(), endDate.getDayOfMonth()) : null;

        binder.setSelection(selectionStart, selectionEnd);

        calendarView.notifyCalendarChanged();
        updateCurrentMonth();

    }

    /**
     * The selection is applied before the range. setMonthRange runs updateCurrentMonth again, so
     * the shown month is chosen against the new span.
     */
    public void show(View calendarView, DateTime start, DateTime end, DateTime minDate, DateTime maxDate) {
        calendarView.setVisibility(View.VISIBLE);

        setSelectedRange(start, end);

        setMonthRange(minDate, maxDate);

    }

    /**
     * Replaces the span from setup in three places: the view's month list, the binder's day bounds
     * and a fresh current month.
     */
    public void setMonthRange(DateTime minDate, DateTime maxDate) {
        // start & max dates
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.minMonth = YearMonth.of(minDate.getYear(), minDate.getMonthOfYear());
        this.maxMonth = YearMonth.of(maxDate.getYear(), maxDate.getMonthOfYear());

        calendarView.updateMonthData(this.minMonth, this.maxMonth);

        binder.setDateRange(minDate, maxDate);

        calendarView.notifyCalendarChanged();

        updateCurrentMonth();
    }
}
