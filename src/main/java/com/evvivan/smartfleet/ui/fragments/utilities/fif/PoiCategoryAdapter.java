/*
 * Shows a grid of point-of-interest categories, each with an icon and a label taken from two
 * parallel resource arrays, and tracks which positions the user has picked. toggleSelection adds
 * or removes a position under a cap of six and shows a toast when the cap blocks an add. getView
 * marks picked cells through the image's selected state. The last category is counted only when
 * the LANDMARK_FIND_IT_FORWARD setting is on.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.fif;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class PoiCategoryAdapter extends BaseAdapter {

    /**
     * Holds Integer positions; getSelectedPositions returns this live list and
     * setSelectedPositions replaces it with the caller's list, so both sides share the same
     * object.
     */
    private List selectedPositions = new ArrayList<>();
    private final TypedArray iconArray;
    private final TypedArray nameArray;

    public PoiCategoryAdapter() {
        // Both arrays are read at the same position in getView, so type_images and type_names must
        // list the categories in the same order.
        iconArray = BaseApplication.getAppContext().getResources().obtainTypedArray(R.array.type_images);
        nameArray = BaseApplication.getAppContext().getResources().obtainTypedArray(R.array.type_names);
    }

    private boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    public List getSelectedPositions() {
        return selectedPositions;
    }

    public void setSelectedPositions(List positions) {
        this.selectedPositions = positions;
    }

    /**
     * Returns false only when an add is refused at the limit; a removal or a successful add
     * returns true.
     */
    public boolean toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            // Boxing to Integer makes remove match by value; passing the plain int would remove by
            // index instead.
            selectedPositions.remove(Integer.valueOf(position));
            return true;
        } else {
            // At most 6 categories can be selected at once
            if (selectedPositions.size() == 6) {
                Toast.makeText(AppNavigator.getInstance().getActivity(),
                        String.format(BaseApplication.getAppContext()
                                .getString(R.string.fif_pref_max_poi_limit_crossed),
                                6), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                selectedPositions.add(position);
                return true;
            }
        }
    }

    @Override
    public int getCount() {
        if (AppSettings.getInstance().getBoolean("LANDMARK_FIND_IT_FORWARD", false)) {
            return iconArray.length();
        }

        // With, say, 10 icons, only 9 cells show unless the setting is on.
        return iconArray.length() - 1; // Last category is hidden unless the forward setting is enabled
    }

    @Override
    public Object getItem(int index) {
        // Returns the icon drawable, not the name or the selection state.
        return iconArray.getDrawable(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppNavigator.getInstance().getActivity())
                    .inflate(R.layout.fif_poi_cell, parent, false);
        }

        ImageView image = convertView.findViewById(R.id.fif_poi_category_image);
        TextView name = convertView.findViewById(R.id.fif_poi_category_text);
        image.setImageDrawable(iconArray.getDrawable(position));
        name.setText(nameArray.getString(position));

        // Set on every bind so a recycled cell does not keep the previous row's highlight.
        image.setSelected(isSelected(position));

        if (position == getCount()) {
            //Recycle TypedArrays
            iconArray.recycle();
            nameArray.recycle();
        }

        return convertView;
    }
}
