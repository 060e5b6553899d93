/*
 * Adapts a list of SSO user profiles for a choice list. Rows are sorted by name, show the full
 * name and username, and copy each row's checked state onto its radio button.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SSOLoginCommTask;
import com.evvivan.smartfleet.ui.widget.CheckableRelativeLayout;

import java.util.Objects;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SsoUserListAdapter extends BaseAdapter {
	private final List items;

	/**
	 * Sorts the caller's list in place by upper-cased full name, so the caller's indexes match the
	 * adapter's afterwards; for example, "bob" comes before "Carol".
	 */
	public SsoUserListAdapter(List items) {
		this.items = items;
		Collections.sort(items, new Comparator<SSOLoginCommTask.UserProfile>() {
			@Override
			public int compare(SSOLoginCommTask.UserProfile o1, SSOLoginCommTask.UserProfile o2) {
				return o1.getFullName().toUpperCase().compareTo(o2.getFullName().toUpperCase());
			}
		});
	}

	@Override
	public SSOLoginCommTask.UserProfile getItem(int position) {
		return (SSOLoginCommTask.UserProfile) items.get(position);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.login_sso_user_list_cell, parent, false);
		}

		// The cast needs the cell layout's root to be a CheckableRelativeLayout, or it throws
		// ClassCastException.
		CheckableRelativeLayout view = (CheckableRelativeLayout) convertView;

		SSOLoginCommTask.UserProfile item = getItem(position);
		((TextView) view.findViewById(R.id.sso_user_list_name)).setText(item.getFullName());
		((TextView) view.findViewById(R.id.sso_user_list_username)).setText(item.userName);

		RadioButton rb = view.findViewById(R.id.sso_user_list_radiobutton);
		Objects.requireNonNull(rb);
		// Set on every bind, replacing the listener from the row's previous use, so the radio
		// button always follows this layout's current checked state.
		view.setOnCheckStateChangeListener((checked) -> {
			rb.setChecked(checked);
		});

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
