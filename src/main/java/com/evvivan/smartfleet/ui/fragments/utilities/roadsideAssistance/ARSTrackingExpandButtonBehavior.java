/*
 * A CoordinatorLayout behavior that pins the tracking expand image and the recenter-map button to
 * the top edge of a sibling LinearLayout, so both move whenever that layout moves.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.evvivan.smartfleet.R;

public class ARSTrackingExpandButtonBehavior extends CoordinatorLayout.Behavior {

    public ARSTrackingExpandButtonBehavior() {
    }

    public ARSTrackingExpandButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Any LinearLayout sibling counts as a dependency.
        return dependency instanceof LinearLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // A top of 0 is ignored and reported as no change.
        if(dependency.getTop() == 0) {
            return false;
        }

        if(child.getId() == R.id.ars_tracking_info_expand_image) {
            // Centers the image on the dependency's top edge; for example, a top of 800 and a
            // height of 48 give y 776.
            child.setY(dependency.getTop() - child.getHeight() / 2f);
        } else if(child.getId() == R.id.ars_tracking_recenter_map) {
            // Places the button fully above the edge, with a dp15 gap in between.
            child.setY((float) dependency.getTop() - child.getHeight() - child.getResources().getDimensionPixelSize(R.dimen.dp15));
        }

        return true;
    }

}
