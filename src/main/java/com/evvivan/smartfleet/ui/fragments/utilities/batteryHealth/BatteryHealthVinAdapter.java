/*
 * Feeds a ListView with one row per vehicle: its name or VIN, its average and latest voltage, and
 * a battery icon chosen from the latest voltage. setItems stores the list, reorders it newest
 * reading first and asks the view to redraw. getView then reads each entry through getItem and
 * formats both voltages through formatVoltage.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.batteryHealth;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppServices;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

class BatteryHealthVinAdapter extends BaseAdapter
{
	/**
	 * Holds BatteryHealthVinData entries; it is null until setItems is called, and getCount
	 * reports that as zero rows.
	 */
	private ArrayList items;

	/**
	 * Voltages are kept in thousandths of a volt, so 12480 becomes "12.48" followed by a "v" drawn
	 * at 60% of the text size.
	 */
	private static SpannableStringBuilder formatVoltage(double voltage) {
		// Locale.US keeps a dot as the decimal separator whatever the device locale is.
		String str = String.format(Locale.US,"%.2f", voltage / 1000);
		SpannableStringBuilder ssb = new SpannableStringBuilder(str);

		RelativeSizeSpan rSpan = new RelativeSizeSpan(0.60f); // .6 times
		SpannableString ss = new SpannableString("v");
		ss.setSpan(rSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(ss);

		return ssb;
	}

	@Override
	public  BatteryHealthVinData getItem(int i)
	{
		return (BatteryHealthVinData)(items.get(i));
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public void setItems(ArrayList items)
	{
		this.items = items;

		// The list passed in is sorted in place, so the caller's list is reordered too; entries
		// whose lastTime was never set keep 0 and end up last.
		if(this.items != null && this.items.size() > 1) {
			Collections.sort(this.items, new Comparator()
			{
				public int compareByTimeDesc(BatteryHealthVinData o1, BatteryHealthVinData o2)
				{
					// Newest reading first
					return Long.compare(o2.lastTime, o1.lastTime);
				}

				@Override
				public int compare(Object o1, Object o2)
				{
					return compareByTimeDesc((BatteryHealthVinData) o1,
											 (BatteryHealthVinData) o2);
				}
			});
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup)
	{
		// A recycled row is reused when one is offered; a new layout is inflated only otherwise.
		if (convertView == null)
		{
			final LayoutInflater inflater = LayoutInflater
					.from(AppServices.getInstance().getContext());
			convertView = inflater.inflate(R.layout.battery_health_vin_view,
											   viewGroup, false);
		}

		BatteryHealthVinData data = getItem(i);

		if(!AppUtils.isBlankString(data.vehicleName)) {
			((TextView)convertView.findViewById(R.id.bh_vin_vehicle_name)).setText(data.vehicleName);
		}
		else {
			((TextView)convertView.findViewById(R.id.bh_vin_vehicle_name)).setText(data.vin);
		}

		((TextView)convertView.findViewById(R.id.bh_vin_avg_voltage)).setText(formatVoltage(data.avgVoltage));
		((TextView)convertView.findViewById(R.id.bh_vin_last_voltage)).setText(formatVoltage(data.lastVoltage));

		ImageView imgView = (ImageView)convertView.findViewById(R.id.bh_vin_battery_level);

		// Thresholds are in thousandths of a volt: 11700 is below 12000 but at least 11500, so it
		// gets the low icon, while a vehicle with no reading stays at 0 and gets the dead icon.
		if(data.lastVoltage >= 12000.0) {
			imgView.setImageResource(R.drawable.bh_ic_list_charged);
		}
		else if(data.lastVoltage >= 11500.0) {
			imgView.setImageResource(R.drawable.bh_ic_list_low);
		}
		else if(data.lastVoltage >= 11000.0) {
			imgView.setImageResource(R.drawable.bh_ic_list_low_low);
		}
		else {
			imgView.setImageResource(R.drawable.bh_ic_list_dead);
		}

		return convertView;
	}
}
