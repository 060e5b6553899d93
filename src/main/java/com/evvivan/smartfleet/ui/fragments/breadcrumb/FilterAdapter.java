/*
 * Supplies the rows of a filter popup list. The first row is a label and the rest are the selected
 * entries, and each item is a string resource id that getView turns into text. Every row is a
 * CheckableRelativeLayout whose check state is copied onto its inner checkbox.
 */
package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.CheckableRelativeLayout;

import java.util.ArrayList;

public class FilterAdapter extends BaseAdapter {
    private final ArrayList items;

    /**
     * Builds a new list with the label first and the selected entries after it. Every element must
     * be an Integer resource id, because getView casts each one to int.
     */
    public FilterAdapter(int label, ArrayList selected) {
        this.items = new ArrayList();

        this.items.add(label);
        this.items.addAll(selected);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        View rootView = v;

        if (rootView == null) {
            rootView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.bc_filter_popup_item, null);
        }

        final CheckableRelativeLayout itemView = (CheckableRelativeLayout) rootView;
        final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.bc_filter_checkbox);

        ((TextView) rootView.findViewById(R.id.bc_filter_name)).
                setText(BaseApplication.getAppContext().getString((int) items.get(pos)));

        // The listener is replaced on every bind, so a recycled row drives only its own checkbox.
        itemView.setOnCheckStateChangeListener(checked -> {
            checkBox.setChecked(checked);
        });

        return rootView;
    }
}
