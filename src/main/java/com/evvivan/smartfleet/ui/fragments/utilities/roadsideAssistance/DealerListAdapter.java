/*
 * Shows a list of dealers with name, address and distance in the list row layout. Distances are
 * given in miles, and are converted to kilometers when the app's distance setting is "KM".
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.pojo.AllStateDealer;
import com.evvivan.smartfleet.utility.AppSettings;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Helper class to adapt the Dealer lists to the list view.
 */
class DealerListAdapter extends BaseAdapter
{
	private final ArrayList dealers;

	DealerListAdapter(ArrayList dealers)
	{
		this.dealers = dealers;
	}

	private String formatDistance(double distance)
	{
		// The setting defaults to MILES, and case is ignored. For example, 2.5 becomes 4.02 km
		// after multiplying by 1.609344, or 2.5 mi when left in miles.
		String format = AppSettings.getInstance().getString("distance", "MILES");
		if ("KM".equalsIgnoreCase(format))
		{
			DecimalFormat formatter = new DecimalFormat("##.## km");
			distance = distance * 1.609344;
			return formatter.format(distance);
		}
		else
		{
			DecimalFormat formatter = new DecimalFormat("##.## mi");
			return formatter.format(distance);
		}
	}

	@Override
	public AllStateDealer getItem(int position)
	{
		return (AllStateDealer) dealers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty.
		return dealers == null ? 0 : dealers.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		if (convertView == null)
		{
			// Inflates with the navigator's current activity, and only when no recycled row is
			// given.
			convertView =
					LayoutInflater.from(AppNavigator.get().getActivity()).inflate(R.layout.ars_service_center_row, parent, false);
		}

		((TextView) convertView.findViewById(R.id.ars_service_center_address))
				.setText(((AllStateDealer) dealers.get(position)).getAddress());
		((TextView) convertView.findViewById(R.id.ars_service_center_name))
				.setText(((AllStateDealer) dealers.get(position)).getName());
		((TextView) convertView.findViewById(R.id.ars_service_center_distance))
				.setText(formatDistance(((AllStateDealer) dealers.get(position)).getDistance()));

		return convertView;
	}
}
