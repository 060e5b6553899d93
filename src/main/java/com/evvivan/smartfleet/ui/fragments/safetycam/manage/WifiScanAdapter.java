/*
 * Adapts a raw list of ScanResult objects for a ListView, showing each network's SSID without its
 * first three characters. setResults replaces the list reference and refreshes the view, and a
 * null list counts as empty.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.manage;

import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.R;

import java.util.List;

public class WifiScanAdapter extends BaseAdapter {

	private List results;

	@Override public int getCount() {
		return results == null ? 0 : results.size();
	}

	@Override public ScanResult getItem(int position) {
		// The cast expects every element to be a ScanResult, and position must be below getCount.
		return (ScanResult) results.get(position);
	}

	@Override public long getItemId(int position) {
		return position;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only a missing one is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.cell_safety_cam_list, parent, false);
		}

		TextView textView = convertView.findViewById(R.id.safety_cam_scan_device);
		ScanResult result = getItem(position);
		// For example, an SSID of "DC_Truck12" is shown as "Truck12".
		textView.setText(result.SSID.substring(3)); // skip DC_ prefix

		return convertView;
	}

	/**
	 * Package-private, so it is only reachable from classes in this package such as
	 * SafetyCamScanFragment.
	 */
	void setResults(List results) {
		this.results = results;
		notifyDataSetChanged();
	}
}
