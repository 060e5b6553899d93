/*
 * Backs a grid of camera-view checkboxes that keeps one or two views selected. The constructor
 * sorts the given list in place by name and preselects the road-facing and driver-facing views
 * when present. It then tops the selection up to two from the sorted list and reports that
 * starting selection to the listener. Each click toggles a view but reverts any change that would
 * leave none or more than two selected, and tells the listener which limit was hit; otherwise it
 * reports the new selection.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.CameraViewType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SafetyCamMonitorGridAdapter extends BaseAdapter
{
    private final ArrayList items;
    /**
     * Ordered selection, shared with callers through getSelected. Clicks keep its size between one
     * and two, though the constructor leaves it smaller when fewer views exist.
     */
    private final ArrayList selected;

    private final SelectionListener listener;

    public SafetyCamMonitorGridAdapter(ArrayList items, SelectionListener listener)
    {
        this.items = items;
        this.listener = listener;

        selected = new ArrayList<>();
        if (items != null)
        {
            // Sorting mutates the caller's list, which this adapter keeps and reads by position
            // afterwards.
            Collections.sort(items, new Comparator<CameraViewType>()
            {
                @Override
                public int compare(CameraViewType lhs, CameraViewType rhs)
                {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            if (items.contains(CameraViewType.ROAD_FACING))
            {
                selected.add(CameraViewType.ROAD_FACING);
            }
            if (items.contains(CameraViewType.DRIVER_FACING))
            {
                selected.add(CameraViewType.DRIVER_FACING);
            }
            if (selected.size() < 2)
            {
                // Example: if ROAD_FACING and two other views exist, ROAD_FACING is taken first.
                // The loop then adds the first other view in sorted order and stops at two.
                for (int i = 0; i < this.items.size() && selected.size() < 2; i++)
                {
                    if (!selected.contains(this.items.get(i)))
                    {
                        selected.add((CameraViewType) this.items.get(i));
                    }
                }
            }
        }
        // Also called when items is null, in which case the listener receives an empty list.
        if (listener != null)
        {
            listener.onSelectionChanged(selected);
        }
    }

    /**
     * Maps each known view type to its localized string; any other value falls back to the
     * unknown-view label.
     */
    private String getLabel(CameraViewType cameraViewType)
    {
        switch (cameraViewType)
        {
            case ROAD_FACING:
                return BaseApplication.getAppContext().getString(R.string.safetycam_road_view);
            case DRIVER_FACING:
                return BaseApplication.getAppContext().getString(R.string.safetycam_driver_view);
            case REAR_CAMERA:
                return BaseApplication.getAppContext().getString(R.string.safetycam_rear_view);
            case AUX_CAMERA:
                return BaseApplication.getAppContext().getString(R.string.safetycam_aux_view);
            case SIDE_CAMERA:
                return BaseApplication.getAppContext().getString(R.string.safetycam_side_view);
            default:
                return BaseApplication.getAppContext().getString(R.string.safetycam_unknown_view);
        }
    }

    public ArrayList getSelected()
    {
        return selected;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getContext());
            convertView = inflater.inflate(R.layout.safetycam_monitor_grid_item, parent, false);
        }
        // The inflated row's root must be a CheckBox for this cast to succeed.
        final CheckBox checkBox = (CheckBox) convertView;

        checkBox.setText(getLabel((CameraViewType) items.get(position)));
        // The checked state comes from the selection rather than from the recycled view, so reused
        // cells show the correct tick.
        checkBox.setChecked(selected.contains(items.get(position)));

        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // By the time onClick runs, the CheckBox has already flipped its own state. The
                // code therefore only calls setChecked when it undoes a toggle.
                if (selected.contains(items.get(position)))
                {
                    selected.remove(items.get(position));
                }
                else
                {
                    selected.add((CameraViewType) items.get(position));
                }

                // Unchecking the last selected view puts it back, so at least one view always
                // stays selected after a click.
                if (selected.isEmpty())
                {
                    selected.add((CameraViewType) items.get(position));
                    checkBox.setChecked(true);
                    if (listener != null)
                    {
                        listener.onMinimumReached();
                    }
                }
                else if (selected.size() > 2)
                {
                    // A third selection is rolled back, capping the set at two.
                    selected.remove(items.get(position));
                    checkBox.setChecked(false);
                    if (listener != null)
                    {
                        listener.onSelectionLimitExceeded();
                    }
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onSelectionChanged(selected);
                    }
                }
            }
        });

        return convertView;
    }

    public interface SelectionListener
    {
        void onSelectionLimitExceeded();

        void onSelectionChanged(ArrayList<CameraViewType> selected);

        void onMinimumReached();
    }
}
