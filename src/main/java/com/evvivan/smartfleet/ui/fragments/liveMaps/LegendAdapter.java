/*
 * Shows legend entries in a list view, one cell per entry with an icon resource and a text.
 * setItems replaces the whole backing list and asks the view to redraw, and getView fills each
 * cell from the entry at its position.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppServices;

import com.evvivan.smartfleet.R;

import java.util.List;

public class LegendAdapter extends BaseAdapter {
    private List _items;

    @Override
    public int getCount() {
        // A null list, as before the first setItems call, shows as an empty list instead of
        // failing.
        return _items == null ? 0 : _items.size();
    }

    @Override
    public LegendItem getItem(final int position) {
        return (LegendItem) _items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View cellView, final ViewGroup parent) {
        // A recycled cell is reused when the list passes one in, so inflation happens only for new
        // cells; the inflater uses the context held by AppServices, not the parent's.
        if (cellView == null) {
            cellView = LayoutInflater.from(AppServices.getInstance().getContext()).inflate(R.layout.lm_activity_legend_list_cell,
                    parent, false);
        }
        final LegendItem item = getItem(position);
        ((ImageView) cellView.findViewById(R.id.lm_legends_cell_image)).setImageResource(item.iconRes);
        ((TextView) cellView.findViewById(R.id.lm_legends_cell_text)).setText(item.text);

        return cellView;
    }

    /**
     * Keeps the caller's list object as it is; getItem casts each entry to LegendItem, so the list
     * must hold only LegendItem objects.
     */
    public void setItems(final List items) {
        this._items = items;
        notifyDataSetChanged();
    }

    public static class LegendItem {
        private final int iconRes;
        private final String text;

        public LegendItem(final int iconRes, final String text) {
            this.iconRes = iconRes;
            this.text = text;
        }
    }
}
