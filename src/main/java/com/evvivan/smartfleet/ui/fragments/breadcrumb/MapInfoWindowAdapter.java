/*
 * Builds the contents view for a tapped map marker, with a title parsed as HTML and a plain
 * snippet. getInfoWindow returns null, so no full custom window is supplied. getInfoContents
 * inflates a layout and colours the borders of two shape backgrounds from the SafetyEvent stored
 * as the marker's tag. The second shape is then wrapped in a fixed 45-degree rotation, so the
 * rotated element keeps the same border colour as the first.
 */
package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.SafetyEvent;

import com.google.android.gms.maps.model.Marker;
import maps.GoogleMapWrapper;

class MapInfoWindowAdapter implements GoogleMapWrapper.MapClickListener {

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Markers without a title get no custom contents, because null is returned before anything
        // is inflated.
        if (marker.getTitle() == null) {
            return null;
        }

        // Inflated with a null parent since the view is not attached to any hierarchy here; the
        // application context means the class needs no Activity reference.
        View v = LayoutInflater.from(BaseApplication.getAppContext())
            .inflate(R.layout.bc_gmap_info_window, null);

        ((TextView) v.findViewById(R.id.info_window_title))
            .setText(Html.fromHtml(marker.getTitle()));

        ((TextView) v.findViewById(R.id.info_window_snippet)).setText(marker.getSnippet());

        // Both backgrounds are cast to GradientDrawable, so the layout must give rlv1 and rlv2
        // shape backgrounds or this throws ClassCastException.
        GradientDrawable rect1 = (GradientDrawable) v.findViewById(R.id.rlv1).getBackground();
        GradientDrawable rect2 = (GradientDrawable) v.findViewById(R.id.rlv2).getBackground();
        // The tag must be a SafetyEvent or null; markers tagged with any other type fail this
        // cast.
        SafetyEvent ev = (SafetyEvent) marker.getTag();
        // getDimension returns pixels as a float and the cast truncates, so 2.75 becomes a 2-pixel
        // stroke.
        int stroke = (int) BaseApplication.getAppContext().getResources()
            .getDimension(R.dimen.bc_marker_info_border);

        // Untagged markers get the accent colour, the same result as an unrecognised event type in
        // the default branch.
        if (ev == null) {
            rect1.setStroke(stroke, ContextCompat
                .getColor(BaseApplication.getAppContext(), R.color.color_accent));
            rect2.setStroke(stroke, ContextCompat
                .getColor(BaseApplication.getAppContext(), R.color.color_accent));
        } else {
            // A String switch needs a non-null eventType; null throws NullPointerException.
            switch (ev.eventType) {
                // Accidents use their own literal colour, separate from the red resource shared by
                // the driving events below.
                case "ACCIDENT_DETECTION":
                    rect1.setStroke(stroke, Color.parseColor("#d72531"));
                    rect2.setStroke(stroke, Color.parseColor("#d72531"));
                    break;
                case "OVER_SPEEDING_STARTED":
                case "OVER_SPEEDING_ENDED":
                case "OVER_SPEEDING_MESSAGE":
                case "OVER_SPEEDING":
                case "HARD_BREAKING_MESSAGE":
                case "HARD_CORE_BRAKING_MESSAGE":
                case "HARD_ACCELERATION_MESSAGE":
                    rect1.setStroke(stroke, ContextCompat
                        .getColor(BaseApplication.getAppContext(), R.color.text_color_red));
                    rect2.setStroke(stroke, ContextCompat
                        .getColor(BaseApplication.getAppContext(), R.color.text_color_red));
                    break;
                case "DISCONNECT":
                case "REAL_TIME_DISCONNECT_EVENT":
                case "IDLING_STARTED":
                case "IDLING_ENDED":
                case "IDLING_MESSAGE":
                case "VEHICLE_BACKUP_EVENT":
                    rect1.setStroke(stroke, ContextCompat
                        .getColor(BaseApplication.getAppContext(), R.color.text_color_orange));
                    rect2.setStroke(stroke, ContextCompat
                        .getColor(BaseApplication.getAppContext(), R.color.text_color_orange));
                    break;
                default:
                    rect1.setStroke(stroke, ContextCompat
                        .getColor(BaseApplication.getAppContext(), R.color.color_accent));
                    rect2.setStroke(stroke, ContextCompat
                        .getColor(BaseApplication.getAppContext(), R.color.color_accent));
                    break;
            }
        }

        // With from and to degrees both 45, the drawn angle is 45 degrees whatever the level.
        // Relative pivots are fractions of the bounds, so for 100x100 bounds the pivot is at (-40,
        // 87), left of the drawable.
        final RotateDrawable rotateDrawable = new RotateDrawable();
        rotateDrawable.setFromDegrees(45);
        rotateDrawable.setToDegrees(45);
        rotateDrawable.setPivotXRelative(true);
        rotateDrawable.setPivotYRelative(true);
        rotateDrawable.setPivotX(-0.40f);
        rotateDrawable.setPivotY(0.87f);
        rotateDrawable.setDrawable(rect2);
        rotateDrawable.setLevel(1);
        // The wrapper replaces rlv2's background and draws rect2, which keeps the stroke set
        // above.
        v.findViewById(R.id.rlv2).setBackground(rotateDrawable);

        return v;
    }
}
