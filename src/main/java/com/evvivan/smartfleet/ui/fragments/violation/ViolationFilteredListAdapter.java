/*
 * Shows individual Violation records as rows of violations_filtered_list_cell, with time and
 * address and, optionally, a type icon, vehicle and driver. When a record has coordinates but no
 * stored address, the row shows "--" and asks ReverseGeocoder for one. The answer is written back
 * onto the Violation, saved through DatabaseManager and then posted to the UI thread. The address
 * TextView's tag holds the Violation it currently shows, so a late answer only changes the row if
 * that recycled view still belongs to the same record. Neither setter notifies the list, so a
 * changed flag shows only on the next redraw.
 */
package com.evvivan.smartfleet.ui.fragments.violation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ViolationType;

import java.util.List;

import violation.Violation;

import database.DatabaseManager;

public class ViolationFilteredListAdapter extends BaseAdapter
{
	private boolean showVehicle;
	private boolean showDriver;
	private boolean showType;
	/**
	 * Elements must be Violation instances; null gives an empty list.
	 */
	private List items;

	ViolationFilteredListAdapter(boolean showVehicle, boolean showDriver, boolean showType)
	{
		this.showDriver = showDriver;
		this.showVehicle = showVehicle;
		this.showType = showType;
	}

	public void setItems(List items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public Violation getItem(int position)
	{
		return (Violation) items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getActivity());
			view = inflater.inflate(R.layout.violations_filtered_list_cell, parent, false);
		}
		Violation violation = getItem(position);

		if (showType)
		{
			view.findViewById(R.id.violation_list_type).setVisibility(View.VISIBLE);
			if (violation.getEventType() == ViolationType.PSL)
			{
				((ImageView) view.findViewById(R.id.violation_list_type))
					.setImageResource(R.drawable.violation_ic_psl);
			}
			else if (violation.getEventType() == ViolationType.FMF)
			{
				((ImageView) view.findViewById(R.id.violation_list_type))
					.setImageResource(R.drawable.violation_ic_fmf);
			}
		}
		else
		{
			view.findViewById(R.id.violation_list_type).setVisibility(View.GONE);
		}

		((TextView) view.findViewById(R.id.violation_list_time))
			.setText(AppUtils.formatTimestamp(violation.violationTime, true, " | "));
		TextView address = view.findViewById(R.id.violation_list_loc_container)
			.findViewById(R.id.violation_list_loc);
		// The tag is set before any geocoder request, so resolveAddress can tell whether this view
		// has meanwhile been rebound to another violation.
		address.setTag(violation);
		if (!AppUtils.isBlankString(violation.address))
		{
			address.setText(violation.address);
		}
		else
		{
			// A null or exactly 0.0 latitude or longitude counts as no location, so (0.0, 77.5)
			// shows the not-available string without any lookup.
			if ((violation.latitude == null) || (violation.longitude == null)
				|| (violation.latitude == 0.0) || (violation.longitude == 0.0))
			{
				address.setText(BaseApplication.getAppContext().getString(R.string.violation_address_na));
			}
			else
			{
				// Placeholder shown until the geocoder answers; a null answer leaves it in place.
				address.setText("--");
				Double lat = violation.latitude;
				Double lng = violation.longitude;
				ReverseGeocoder.getInstance().getAddress(lat, lng, gpsAddress -> resolveAddress(violation, address, gpsAddress));
			}
		}

		// Visibility is set both ways because a recycled container may come from a row drawn with
		// the other setting.
		if (!showVehicle)
		{
			view.findViewById(R.id.violation_list_vehicle_container).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.violation_list_vehicle_container).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.violation_list_vehicle_container)
				.findViewById(R.id.violation_list_vehicle)).setText(violation.vehicleName);
		}

		if (!showDriver)
		{
			view.findViewById(R.id.violation_list_driver_container).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.violation_list_driver_container).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.violation_list_driver_container)
				.findViewById(R.id.violation_list_driver)).setText(violation.driverName);
		}

		return view;
	}

	public void setShowVehicle(boolean showVehicle)
	{
		this.showVehicle = showVehicle;
	}

	/**
	 * Runs as the geocoder callback and ignores a null result. Otherwise the address is stored on
	 * the Violation and persisted, so later binds take the stored-address branch and skip the
	 * lookup.
	 */
	private static void resolveAddress(Violation violation, TextView address, GpsAddress gpsAddress)
	{
		if (gpsAddress != null)
		{
			violation.address = gpsAddress.getFormattedAddress();
			DatabaseManager.getInstance().save(violation);

			// The TextView is only touched on the UI thread, and the identity check on the tag
			// keeps a row reused for a different Violation from getting this address.
			AppNavigator.getInstance().runOnUiThread(() -> {
				if (address.getTag() == violation)
				{
					bindAddress(address, gpsAddress);
				}
			});
		}
	}

	private static void bindAddress(TextView address, GpsAddress gpsAddress)
	{
		address.setText(gpsAddress.getFormattedAddress());
	}

	public void setShowType(boolean showType)
	{
		this.showType = showType;
	}
}
