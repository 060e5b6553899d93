/*
 * Fills a list of places, each row showing a name, distance, address and a marker whose colour
 * depends on where the row sits relative to a car-path index. Callers hand in the list with
 * setPlaces, which refreshes the view, and set the index with setCarPathIndex. getView reads both
 * on every bind, so a new index takes effect at the next redraw. Distances are formatted in
 * kilometres or miles according to the stored "distance" setting.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.fif;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.pojo.MapItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PlaceAdapter extends BaseAdapter {

    /**
     * Raw list whose elements getView and getItem cast to MapItem; when it is null or empty,
     * getItem returns null and getCount returns zero.
     */
    private ArrayList places;

    /**
     * Row index where the car-path image appears; rows at or after it are drawn red and rows
     * before it green. Left at 0, every row is red and row 0 shows the image.
     */
    private int carPathIndex;

    @Override
    public MapItem getItem(int position) {
        if (places != null && !places.isEmpty()) {
            return (MapItem) places.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setCarPathIndex(int carPathIndex) {
        this.carPathIndex = carPathIndex;
    }

    public void setPlaces(ArrayList places) {
        this.places = places;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return places == null ? 0 : places.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView =
                    LayoutInflater.from(AppNavigator.getInstance().getActivity()).inflate(R.layout.fif_place_row, parent, false);
        }

        // Both branches set visibility because a recycled view keeps the state from its previous
        // row.
        if (position == carPathIndex) {
            convertView.findViewById(R.id.fif_place_row_car_path_img).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.fif_place_row_car_path_img).setVisibility(View.GONE);
        }

        MapItem place = (MapItem) places.get(position);
        ((TextView) convertView.findViewById(R.id.fif_row_place_name)).setText(place.getName());

        TextView tvDistance = convertView.findViewById(R.id.fif_row_place_miles);
        DecimalFormat decFor;
        double distance = place.getDistance();

        // A negative distance leaves the field blank instead of printing a value.
        if (distance >= 0) {
            // Only "KM", in any letter case, selects kilometres; any other stored value, or none,
            // falls through to miles.
            if ("KM".equalsIgnoreCase(AppSettings.getInstance().getString("distance", "MILES"))) {
                decFor = new DecimalFormat("##0.# km");
                // Distance is taken as metres: 1609 becomes 1.609 and prints as "1.6 km".
                tvDistance.setText(decFor.format(distance / 1000.0));
            } else {
                decFor = new DecimalFormat("##0.# mi");
                // 0.000621371 is miles per metre: 1609 becomes about 0.99977, which the
                // one-decimal pattern prints as "1 mi".
                tvDistance.setText(decFor.format(distance * 0.000621371));
            }
        } else {
            tvDistance.setText("");
        }

        ((TextView) convertView.findViewById(R.id.fif_place_row_address)).setText(place.getAddress());

        ImageView marker = convertView.findViewById(R.id.fif_listview_loc_img);
        if (position >= carPathIndex) {
            marker.setImageResource(R.drawable.gmap_red_marker);
            convertView.findViewById(R.id.fif_place_row_car_path)
                    .setBackgroundColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.fif_red_path));
        } else {
            marker.setImageResource(R.drawable.gmap_green_marker);
            convertView.findViewById(R.id.fif_place_row_car_path)
                    .setBackgroundColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.fif_green_path));
        }

        return convertView;
    }
}
