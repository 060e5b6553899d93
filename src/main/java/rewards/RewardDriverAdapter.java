/*
 * A list adapter that shows Score entries as checkable driver rows. setItems replaces the backing
 * list and tells the list view to redraw, and getCount and getItem read from that list. getView
 * inflates a row or reuses one, then fills in the picture, the rounded fleet score and the full
 * name. It also keeps the row's checkbox in step with the row's own checked state.
 */
package rewards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.ui.widget.CheckableRelativeLayout;

import java.util.List;

/**
 * Handles driver list
 */
public class RewardDriverAdapter extends BaseAdapter {

    /**
     * A raw list whose elements getItem casts to Score; null means there are no rows.
     */
    private List items;

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Score getItem(int position) {
        // The cast happens here, so an element that is not a Score throws ClassCastException when
        // its row is requested.
        return items == null ? null : (Score) items.get(position);
    }

    public void setItems(List items) {
        this.items = items;
        // Without this call the list view would keep showing rows from the previous list.
        this.notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is passed in, and it uses the context
            // from AppNavigator rather than the parent's.
            convertView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.layout_admin_reward_driver_cell, parent, false);
        }
        CheckableRelativeLayout layout = (CheckableRelativeLayout) convertView;
        Score score = getItem(position);
        //Load the profile picture:
        ProfilePicUtils.displayImage((ImageView) layout.findViewById(R.id.reward_send_driver_pic), score.profilePicture, R.drawable.score_ic_nopic);
        //Set Score

        Double s = score.fleetScore;
        // Rounds to the nearest whole number, so 87.5 shows as 88. A missing score shows as "--".
        String scoreStr = (s == null) ? "--" : Long.toString(Math.round(s));
        ((TextView) layout.findViewById(R.id.reward_send_driver_score)).setText(scoreStr);

        //Driver name: e.g. John Smith
        String name = (score.firstName == null ? "" : score.firstName + " ")
                + (score.lastName == null ? "" : score.lastName);
        ((TextView) convertView.findViewById(R.id.reward_send_driver_name)).setText(name);

        //Checkbox:
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.reward_send_driver_checkbox);
        // A recycled row may still show the checkbox of an earlier item, so the checkbox is first
        // synced to the layout's checked state.
        checkBox.setChecked(layout.isChecked());
        // The listener is installed on each bind, so later check changes on the row are mirrored
        // to this row's checkbox.
        layout.setOnCheckStateChangeListener(isChecked -> {
            checkBox.setChecked(isChecked);
        });
        return layout;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
}
