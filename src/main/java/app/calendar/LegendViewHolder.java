/*
 * Holds the weekday legend row of a month header, whose TextView children MonthHeaderBinder fills
 * with letters.
 */
package app.calendar;

import com.kizitonwose.calendar.view.ViewContainer;
import android.view.View;
import android.view.ViewGroup;

import com.evvivan.smartfleet.R;

class LegendViewHolder extends ViewContainer {
    public ViewGroup legendLayout;

    public LegendViewHolder(View view) {
        super(view);

        this.legendLayout = (ViewGroup)view.findViewById(R.id.legendLayout);
    }
}
