/*
 * Binds a list of ViolationListItem summaries (per vehicle, date or group) into rows of the
 * violations_admin_list_cell layout for a ListView. Three constructor flags are fixed for the
 * adapter's lifetime and decide whether rows show a border, a type icon and a help view. setItems
 * swaps the backing list and asks the list to redraw. Each row takes its title and subtitle from
 * the item itself, so the adapter's only per-type choice is the icon.
 */
package com.evvivan.smartfleet.ui.fragments.violation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.ViolationType;

import java.util.List;
import java.util.Locale;

public class ViolationAdminListAdapter extends BaseAdapter
{
	private boolean showBorder;
	private boolean showType;
	private boolean showHelp;
	/**
	 * Untyped list whose elements must be ViolationListItem, or getItem throws ClassCastException;
	 * null counts as no data and gives a count of zero.
	 */
	private List items;

	ViolationAdminListAdapter(boolean showBorder, boolean showType, boolean showHelp)
	{
		this.showBorder = showBorder;
		this.showType = showType;
		this.showHelp = showHelp;
	}

	void setItems(List items)
	{
		this.items = items;
		// Without this call the ListView keeps drawing the old rows until something else
		// invalidates it.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public ViolationListItem getItem(int position)
	{
		return (ViolationListItem) items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain positions, so they are not stable across setItems calls.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Rows are recycled, so every attribute below is set on each call, not only when a new
		// view is inflated.
		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getActivity());
			view = inflater.inflate(R.layout.violations_admin_list_cell, parent, false);
		}
		LinearLayout container = view.findViewById(R.id.violation_admin_event_container);
		ImageView eventType = view.findViewById(R.id.violation_admin_event_type);
		TextView eventCount = view.findViewById(R.id.violation_admin_event_count);
		TextView title = view.findViewById(R.id.violation_admin_list_title);
		TextView subtitle = view.findViewById(R.id.violation_admin_list_subtitle);
		if (showHelp)
		{
			view.findViewById(R.id.violation_admin_event_help).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.violation_admin_event_help).setVisibility(View.GONE);
		}

		if (showBorder)
		{
			container.setBackgroundResource(R.drawable.violation_border_bg);
		}
		else
		{
			// Resource id 0 clears any border left on a recycled row.
			container.setBackgroundResource(0);
		}

		ViolationListItem violation = getItem(position);

		if (showType)
		{
			eventType.setVisibility(View.VISIBLE);
			// The item's violationType holds a raw event id, so it is compared with each
			// ViolationType's event id rather than with the enum.
			if (violation.violationType == ViolationType.PSL.getEventId())
			{
				eventType.setImageResource(R.drawable.violation_ic_psl);
			}
			else if (violation.violationType == ViolationType.FMF.getEventId())
			{
				eventType.setImageResource(R.drawable.violation_ic_fmf);
			}
		}
		else
		{
			eventType.setVisibility(View.GONE);
		}
		// Locale.US keeps the count in ASCII digits whatever the device locale, so 12 always shows
		// as "12".
		eventCount.setText(String.format(Locale.US, "%d", violation.eventCount));
		title.setText(violation.getTitle());
		subtitle.setText(violation.getSubtitle());
		return view;
	}

}
