package app.calendar;

import android.view.View;
import android.view.ViewGroup;

import bc.h_2;

import com.evvivan.smartfleet.R;

/**
 * Holds the header row whose TextView children show the weekday letters.
 */
class LegendViewHolder extends h_2 {
    public ViewGroup legendLayout;

    public LegendViewHolder(View view) {
        super(view);

        this.legendLayout = (ViewGroup)view.findViewById(R.id.legendLayout);
    }
}
