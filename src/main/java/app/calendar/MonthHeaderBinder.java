/*
 * Fills each month header's weekday legend with one-letter day names, starting from the first day
 * of week given by CalendarPicker. The legend layout's tag marks a header as filled, so each
 * container is written once and later binds skip the loop. getDaysOfWeekOrdered rotates
 * DayOfWeek.values() so the chosen day comes first.
 */
package app.calendar;

import com.kizitonwose.calendar.core.CalendarMonth;
import com.kizitonwose.calendar.view.MonthHeaderFooterBinder;
import com.kizitonwose.calendar.view.ViewContainer;
import android.view.View;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.temporal.WeekFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MonthHeaderBinder  implements MonthHeaderFooterBinder {

    private final DayOfWeek firstDayOfWeek;

    MonthHeaderBinder(DayOfWeek firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    @Override
    public void bind(ViewContainer viewHolder, Object month) {
        bindHeader((LegendViewHolder) viewHolder, (CalendarMonth) month);
    }

    public void bindHeader(LegendViewHolder container, CalendarMonth month) {
        // The tag holds the first YearMonth bound to this container; only whether it is non-null
        // matters.
        if (container.legendLayout.getTag() == null) {
           container. legendLayout.setTag(month.getYearMonth());

            int childCount = container.legendLayout.getChildCount();
            List daysOfWeek = getDaysOfWeekOrdered(firstDayOfWeek);
            // Child i gets entry i of the rotated list, so the layout may hold at most seven
            // children; a child that is not a TextView still uses up an index.
            for (int i = 0; i < childCount; ++i) {
                View child = container.legendLayout.getChildAt(i);

                if (child instanceof TextView) {
                    ((TextView) child).setText(((DayOfWeek) daysOfWeek.get(i)).name().substring(0, 1)
                            .toUpperCase(Locale.US));
                }
            }
        }
    }

    @Override
    public LegendViewHolder create(View view) {
        return new LegendViewHolder(view);
    }


    // Helper method to order days of the week based on the first day
    List getDaysOfWeekOrdered(DayOfWeek firstDayOfWeek) {
        if (firstDayOfWeek == null) {
            firstDayOfWeek = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
        }

        List daysOfWeek = Arrays.asList(DayOfWeek.values());
        List ordered = new ArrayList();

        // DayOfWeek.values() runs MONDAY to SUNDAY with ordinals 0 to 6. For SUNDAY this adds
        // [SUNDAY], then MONDAY..SATURDAY, giving S M T W T F S.
        ordered.addAll(daysOfWeek.subList(firstDayOfWeek.ordinal(), daysOfWeek.size()));
        ordered.addAll(daysOfWeek.subList(0, firstDayOfWeek.ordinal()));

        return ordered;
    }

}
