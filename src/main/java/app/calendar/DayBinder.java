/*
 * Draws each day cell and turns taps into DateClickListener calls. A day outside minDate..maxDate
 * or in the disabled list is recolored and made unclickable; other days report their date when
 * tapped. The selection fields set by CalendarPicker choose the backgrounds. Each end gets a round
 * marker, and half-clipped start and end bars join the middle days. A lone marker appears when
 * only one end is set or both ends fall on the same day.
 */
package app.calendar;

import com.kizitonwose.calendar.core.CalendarDay;
import com.kizitonwose.calendar.view.MonthDayBinder;
import com.kizitonwose.calendar.view.ViewContainer;
import org.joda.time.DateTime;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.BaseApplication;

import com.evvivan.smartfleet.R;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import java.util.List;

class DayBinder implements MonthDayBinder {
    /**
     * Package-visible so CalendarPicker can read them when choosing which month to show.
     */
    LocalDate selectionStart;
    LocalDate selectionEnd;

    private List disabledDates;

    private LocalDate minDate;
    private LocalDate maxDate;

    private final DateClickListener listener;

    private final ClipDrawable startBackground;
    private final ClipDrawable endBackground;

    public DayBinder(DateTime minDate, DateTime maxDate, DateClickListener listener) {
        this.minDate = LocalDate.of(minDate.getYear(), minDate.getMonthOfYear(), minDate.getDayOfMonth());
        this.maxDate = LocalDate.of(maxDate.getYear(), maxDate.getMonthOfYear(), maxDate.getDayOfMonth());

        // Every start or end cell shares these two drawables, so their level is set once here.
        // ClipDrawable levels run from 0 to 10000, so 5000 shows half of each.
        this.startBackground = (ClipDrawable) ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.cal_continuous_selected_bg_start);
        this.endBackground = (ClipDrawable) ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.cal_continuous_selected_bg_end);

        if (startBackground != null) {
            startBackground.setLevel(5000);
        }
        if (endBackground != null) {
            endBackground.setLevel(5000);
        }

        this.listener = listener;
    }

    @Override
    public void bind(ViewContainer viewHolder, Object day) {
        bindDay((DayViewHolder) viewHolder, (CalendarDay) day);
    }

    public void bindDay(DayViewHolder container, CalendarDay day) {
        // Joda DateTime for this day at local start of day, built only to match disabledDates
        // entries by equals.
        DateTime dt = new DateTime().withDate(day.getDate().getYear(), day.getDate().getMonthValue(), day.getDate().getDayOfMonth()).withTimeAtStartOfDay();

        container.dayText.setText(String.valueOf(day.getDate().getDayOfMonth()));

        // Out-of-range and disabled days get the same color and lose their click listener. The
        // listener must be cleared because containers are reused for other days.
        if (day.getDate().isBefore(this.minDate) || day.getDate().isAfter(this.maxDate)) {
            container.dayText.setTextColor(Color.parseColor("#33D8D8D8"));
            container.dayText.setOnClickListener(null);
        } else if (this.disabledDates != null && this.disabledDates.contains(dt)) {
            container.dayText.setTextColor(Color.parseColor("#33D8D8D8"));
            container.dayText.setOnClickListener(null);
        } else {
            container.dayText.setTextColor(-1);
            container.dayText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The date goes out as a java.util.Date at the start of that day in the system
                    // zone.
                    DayBinder.this.listener.onDateSelected(Date.from(day.getDate().atStartOfDay(ZoneId.systemDefault()).toInstant()));
                }
            });
        }

        // 4 is View.INVISIBLE and 0 is View.VISIBLE. Both backgrounds are reset first, so a reused
        // container never keeps an earlier day's selection look.
        container.roundBackground.setVisibility(4);
        container.continuousBackground.setVisibility(4);

        if (this.selectionStart != null && this.selectionEnd != null) {
            // Both ends of the selection are set
            if (this.selectionStart.equals(this.selectionEnd) && this.selectionStart.equals(day.getDate())) {
                container.roundBackground.setVisibility(0);
                container.roundBackground.setBackgroundResource(R.drawable.cal_single_selected_bg);
                return;
            }

            // Starting date
            if (this.selectionStart.equals(day.getDate())) {
                container.roundBackground.setVisibility(0);
                container.roundBackground.setBackgroundResource(R.drawable.cal_single_selected_bg);
                container.continuousBackground.setVisibility(0);
                container.continuousBackground.setBackground(startBackground);
                return;
            }

            // Ending date
            if (this.selectionEnd.equals(day.getDate())) {
                container.roundBackground.setVisibility(0);
                container.roundBackground.setBackgroundResource(R.drawable.cal_single_selected_bg);
                container.continuousBackground.setVisibility(0);
                container.continuousBackground.setBackground(endBackground);
                return;
            }

            // Middle date
            if (day.getDate().isAfter(this.selectionStart) && day.getDate().isBefore(this.selectionEnd)) {
                container.roundBackground.setVisibility(4);
                container.continuousBackground.setVisibility(0);
                container.continuousBackground.setBackgroundResource(R.drawable.cal_continuous_selected_bg_middle);
                return;
            }

            return;
        }

        // At most one end of the selection is set
        if ((this.selectionStart != null && this.selectionStart.equals(day.getDate())) ||
                (this.selectionEnd != null && this.selectionEnd.equals(day.getDate()))) {
            container.roundBackground.setVisibility(View.VISIBLE);
            container.roundBackground.setBackgroundResource(R.drawable.cal_single_selected_bg);
        }
    }

    @Override
    public DayViewHolder create(View view) {
        return new DayViewHolder(view);
    }

    void setDisabledDates(List disabledDates) {
        this.disabledDates = disabledDates;
    }

    void setSelection(LocalDate start, LocalDate end) {
        this.selectionStart = start;
        this.selectionEnd = end;

    }

    /**
     * Called by CalendarPicker.setMonthRange; keeps only the calendar date of each DateTime.
     */
    public void setDateRange(DateTime min, DateTime max) {
        this.minDate = LocalDate.of(min.getYear(), min.getMonthOfYear(), min.getDayOfMonth());
        this.maxDate = LocalDate.of(max.getYear(), max.getMonthOfYear(), max.getDayOfMonth());
    }

}
