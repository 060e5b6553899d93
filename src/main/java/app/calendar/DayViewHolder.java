/*
 * Holds the three views of one day cell that DayBinder fills in: the day number, the continuous
 * bar behind a range, and the round marker for an end or a single day.
 */
package app.calendar;

import com.kizitonwose.calendar.view.ViewContainer;
import android.view.View;
import android.widget.TextView;

import com.evvivan.smartfleet.R;

class DayViewHolder extends ViewContainer {
    public TextView dayText;
    public View continuousBackground;
    public View roundBackground;

    public DayViewHolder(View view) {
        super(view);

        this.dayText =(TextView)view.findViewById(R.id.calendarDayText);
        this.continuousBackground = (View)view.findViewById(R.id.calendarDayContinuousBackgroundView);
        this.roundBackground = (View)view.findViewById(R.id.calendarDayRoundBackgroundView);
    }
}
