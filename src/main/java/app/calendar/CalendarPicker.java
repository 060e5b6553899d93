package app.calendar;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.evvivan.smartfleet.R;
import com.kizitonwose.calendar.view.CalendarView;

import j$.time.DayOfWeek;
import j$.time.LocalDate;
import j$.time.YearMonth;
import j$.time.format.TextStyle;

import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.joda.time.b_2;

/**
 * Month-paged range picker; setup() must run first, because every other method uses calendarView
 * and binder.
 */
public class CalendarPicker {
    private CalendarView calendarView;
    private YearMonth currentMonth;
    private YearMonth minMonth;
    private YearMonth maxMonth;
    private AppCompatImageView previousButton;
    private AppCompatImageView nextButton;
    private DayBinder binder;
    private b_2 minDate;
    private b_2 maxDate;

    private void updateNavigationButtons() {
        calendarView.T1(currentMonth);
        // Show/hide navigation buttons based on current month
        if (currentMonth.isAfter(minMonth)) {
            // Previous stays visible only while an earlier month is still in range.
            previousButton.setVisibility(View.VISIBLE);
        } else {
            previousButton.setVisibility(View.INVISIBLE);
        }

        // At the edge the button is INVISIBLE, not GONE, so it keeps its layout space.
        if (currentMonth.isBefore(maxMonth)) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateCurrentMonth() {
        // Set the current month to the month of selected dates, else today if within range, else the last month
        if (binder.selectionStart != null) {
            // A start date takes priority over an end date when choosing the month to show.
            currentMonth = YearMonth.of(binder.selectionStart.getYear(), binder.selectionStart.getMonth());
        } else if (binder.selectionEnd != null) {
            currentMonth = YearMonth.of(binder.selectionEnd.getYear(), binder.selectionEnd.getMonth());
        } else if (b_2.j0().i(minDate) && b_2.j0().E(maxDate)) { // current month
            currentMonth = YearMonth.of(b_2.j0().J(), b_2.j0().C());
        } else {
            // Falls back to the last month in range.
            currentMonth = maxMonth;
        }

        calendarView.T1(currentMonth);
        updateNavigationButtons();
    }

    public b_2 getMaxDate() {
        return maxDate;
    }

    public b_2 getMinDate() {
        return minDate;
    }

    public void hideView(View view, Animation.AnimationListener animationListener) {
        view.setVisibility(View.GONE);
    }

    public CalendarView setup(View cView, b_2 minDate, b_2 maxDate, DateClickListener listener) {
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

        // Limits are cut down to months for paging; DayBinder still greys out days outside the
        // exact dates.
        this.minMonth = YearMonth.of(minDate.J(), minDate.C());
        this.maxMonth = YearMonth.of(maxDate.J(), maxDate.C());
        // Opens on the last month of the range.
        currentMonth = maxMonth;
        this.calendarView.setup(minMonth, maxMonth, daysOfWeek);

        TextView monthTitle = (TextView) cView.findViewById(R.id.text_month);
        // The title is the full English month name, a space, then the year.
        monthTitle.setText(currentMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + " " + currentMonth.getYear());

        // Update month title when month changes
        calendarView.setMonthScrollListener(new Function1<zb.b_2, Unit>() {
            @Override
            public Unit invoke(zb.b_2 calendarMonth) {
                currentMonth = calendarMonth.b();
                monthTitle.setText(currentMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + " " + currentMonth.getYear());
                updateNavigationButtons();
                return Unit.a;
            }
        });

        previousButton = (AppCompatImageView)cView.findViewById(R.id.btn_previous_month);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound check keeps currentMonth in range even if a hidden button still
                // receives a click.
                if (currentMonth.isAfter(minMonth)) {
                    currentMonth = currentMonth.minusMonths(1);
                    calendarView.T1(currentMonth);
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
                    calendarView.T1(currentMonth);
                    updateNavigationButtons();
                }
            }
        });

        return calendarView;
    }

    public void setDisabledDates(List disabledDates) {
        binder.setDisabledDates(disabledDates);
        calendarView.P1();
    }

    public void setSelectedRange(b_2 startDate, b_2 endDate) {
        // Fails fast when called before setup().
        if (calendarView == null || binder == null) {
            throw new RuntimeException("Initialise the calendar first.");
        }

        // Only the day is kept and the time of day is dropped; null leaves that end unselected.
        LocalDate selectionStart = startDate != null ?  LocalDate.of(startDate.J(), startDate.C(), startDate.q()) : null;
        LocalDate selectionEnd = endDate != null ?  LocalDate.of(endDate.J(), endDate.C(), endDate.q()) : null;

        binder.setSelection(selectionStart, selectionEnd);

        calendarView.P1();
        updateCurrentMonth();

    }

    public void show(View calendarView, b_2 start, b_2 end, b_2 minDate, b_2 maxDate) {
        calendarView.setVisibility(View.VISIBLE);

        // The selection is applied before the range, so updateCurrentMonth runs twice and the
        // second pass sees the new range.
        setSelectedRange(start, end);

        setMonthRange(minDate, maxDate);

    }

    public void setMonthRange(b_2 minDate, b_2 maxDate) {
        // start & max dates
        this.minMonth = YearMonth.of(minDate.J(), minDate.C());
        this.maxMonth = YearMonth.of(maxDate.J(), maxDate.C());

        calendarView.V1(this.minMonth, this.maxMonth);

        binder.setDateRange(minDate, maxDate);

        calendarView.P1();

        updateCurrentMonth();
    }
}
