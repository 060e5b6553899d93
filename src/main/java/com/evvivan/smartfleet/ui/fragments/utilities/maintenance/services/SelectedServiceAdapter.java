/*
 * Shows the chosen maintenance services, one row each with the service name and a delete button.
 * The owner supplies the list through setServices, and a delete tap reports the row's position to
 * the listener given at construction, so the owner decides how to remove it.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceService;

import java.util.ArrayList;

public class SelectedServiceAdapter extends BaseAdapter {

	private final OnServiceRemoveListener removeListener;
	/**
	 * Elements are cast to MaintenanceService in getItem; the list is null until setServices,
	 * which yields no rows.
	 */
	private ArrayList services;

	/**
	 * The listener may be null, and delete taps then do nothing.
	 */
	SelectedServiceAdapter(final OnServiceRemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	@Override
	public int getCount() {
		return services == null ? 0 : services.size();
	}

	@Override
	public MaintenanceService getItem(final int position) {
		return (MaintenanceService) services.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.se_selected_services_list_row, parent, false);
		}
		final MaintenanceService maintenanceService = getItem(position);
		((TextView) view.findViewById(R.id.se_performed_service)).setText(maintenanceService.getName());

		// The click listener is set on every bind, so a recycled row reports the position it now
		// shows. That index matches the data only until the list changes, so the owner must call
		// setServices again after removing an item.
		view.findViewById(R.id.se_delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (removeListener != null) {
					removeListener.onServiceRemove(position);
				}
			}
		});
		return view;
	}

	public void setServices(final ArrayList services) {
		this.services = services;
		notifyDataSetChanged();
	}

	public interface OnServiceRemoveListener {
		void onServiceRemove(int position);
	}
}
