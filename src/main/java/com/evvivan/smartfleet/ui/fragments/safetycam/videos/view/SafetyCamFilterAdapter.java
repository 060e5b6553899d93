/*
 * Backs a list of filter switches. The constructor copies the available filter items into a list
 * sorted case-insensitively by label and copies the preselected ones into a set. getView binds one
 * switch per row, and each toggle edits that set and redraws every row. The row at index 0 acts as
 * a select-all switch that is kept in step with the others. An optional anchor view is hidden
 * while anything is selected; when nothing is, it is shown and its enclosing scroll view is
 * scrolled to the bottom.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

public class SafetyCamFilterAdapter extends BaseAdapter
{
    /**
     * Filter items in sorted order. getView treats index 0 as the select-all entry, so the sort
     * decides which item plays that role.
     */
    private final ArrayList items;
    /**
     * Live selection set. getSelected hands out this same instance, so callers see every later
     * toggle.
     */
    private final HashSet selected;
    private View anchorView;

    SafetyCamFilterAdapter(HashSet allItems, HashSet alreadySelected, FilterChangeListener listener)
    {
        // Both collections are copied, so toggling never changes the sets the caller passed in.
        items = new ArrayList<>(allItems);
        selected = new HashSet<>();
        selected.addAll(alreadySelected);

        Collections.sort(items, new Comparator<SafetyCamVideosListFragment.FilterItem>()
        {
            @Override
            public int compare(SafetyCamVideosListFragment.FilterItem one, SafetyCamVideosListFragment.FilterItem two)
            {
                // Labels are lower-cased with a fixed locale so the order does not shift with the
                // device language; for example "braking" sorts before "Speeding".
                return one.label.toLowerCase(Locale.US).compareTo(two.label.toLowerCase(Locale.US));
            }
        });
    }

    HashSet getSelected()
    {
        return selected;
    }

    @Override
    public int getCount()
    {
        if (items == null)
        {
            return 0;
        }
        return items.size();
    }

    @Override
    public SafetyCamVideosListFragment.FilterItem getItem(int position)
    {
        if (items != null)
        {
            return (SafetyCamVideosListFragment.FilterItem) items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.safety_cam_filter_list_row, parent, false);
        }

        final SafetyCamVideosListFragment.FilterItem filterItem = getItem(position);

        TextViewWithCustomFont qualityView = convertView.findViewById(R.id.sc_filter_name);
        qualityView.setText(filterItem.toString());

        SwitchCompat switchCompat = convertView.findViewById(R.id.filter_type_switch);
        // The previous listener is detached first because this row may be recycled. Otherwise
        // setChecked would fire the old row's listener and alter the selection.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(selected.contains(filterItem));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    selected.add(filterItem);
                }
                else
                {
                    selected.remove(filterItem);
                }

                // The generic add or remove above is then corrected to keep the select-all entry
                // consistent with the other items.
                if (position == 0)
                {
                    // if select all toggle is tapped
                    if (isChecked)
                    {
                        // Turning select-all on selects every item including itself, and turning
                        // it off empties the set.
                        selected.addAll(items);
                    }
                    else
                    {
                        selected.clear();
                    }
                }
                else
                {
                    // if any other toggle is tapped
                    if (!isChecked)
                    {
                        // remove the current item and select all toggle
                        selected.remove(filterItem);
                        // Unchecking any single item also drops select-all, since not every item
                        // is selected any more.
                        selected.remove(items.get(0));
                    }
                    else
                    {
                        // add current item to the selected list
                        selected.add(filterItem);
                        // With 4 items (select-all plus 3 others), checking the last of the three
                        // makes the size 3, which equals 4 - 1. Select-all is then added, bringing
                        // the size to 4.
                        if (selected.size() == items.size() - 1) // -1 for the select all toggle item
                        {
                            //add select all toggle item in case all other toggles are tapped
                            selected.add((SafetyCamVideosListFragment.FilterItem) items.get(0));
                        }
                    }
                }

                // Redraws every row so that select-all and all the other switches reflect the set
                // just changed.
                notifyDataSetChanged();

                if (anchorView != null)
                {
                    if (getSelected() != null && getSelected().size() != 0)
                    {
                        anchorView.setVisibility(View.GONE);
                    }
                    else
                    {
                        anchorView.setVisibility(View.VISIBLE);
                        // The 100 ms delay gives the newly visible anchor time to be laid out.
                        // Only then is the ScrollView, expected two parent levels up, scrolled to
                        // the bottom to reveal it.
                        anchorView.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    if (anchorView.getParent() != null && anchorView.getParent().getParent() != null && anchorView.getParent().getParent() instanceof ScrollView)
                                    {
                                        ScrollView scrollView = (ScrollView) anchorView.getParent().getParent();
                                        scrollView.fullScroll(View.FOCUS_DOWN);
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }, 100);
                    }
                }
            }
        });

        return convertView;
    }

    public void setAnchorView(View view)
    {
        this.anchorView = view;
    }

    public interface FilterChangeListener
    {
    }
}
