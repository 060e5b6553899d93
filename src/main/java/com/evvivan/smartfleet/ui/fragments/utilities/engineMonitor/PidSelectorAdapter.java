/*
 * Backs the pid selection list: setPids moves pids found in ObdPidUtils.pidList to the front and
 * counts them as enabledCount, and only those rows can be checked. setSelectedPids marks a saved
 * selection, while selectPid and deselectPid keep the selection list and the per-row checkedStates
 * array in step. setPids has to run first, since it creates the checkedStates array that the other
 * methods and getView index.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.engineMonitor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.ObdPidUtils;

import java.util.ArrayList;
import java.util.List;

import app.telematics2.ObdPid;

public class PidSelectorAdapter extends BaseAdapter
{
	private List allPids = null;

	private List selectedPids = null;

	/**
	 * Indexed by row position, parallel to allPids.
	 */
	private boolean[] checkedStates = null;

	/**
	 * Number of configured pids at the front of allPids.
	 */
	private int enabledCount = 0;

	List getSelectedPids()
	{
		return selectedPids;
	}

	int getEnabledCount()
	{
		return enabledCount;
	}

	List getAllPids()
	{
		return allPids;
	}

	void selectPid(int position)
	{
		// The list is created when a reset left it null.
		if (selectedPids == null) {
			selectedPids = new ArrayList();
		}

		// Each call appends once; the fragment calls this only when a checkbox turns checked.
		selectedPids.add(allPids.get(position));
		checkedStates[position] = true;
	}

	void setSelectedPids(List tempPids)
	{
		selectedPids = tempPids;

		if (selectedPids != null) {
			for (ObdPid pid : (List<ObdPid>) selectedPids) {
				// Saved pids missing from allPids stay in the selection but have no row to check.
				int index = allPids.indexOf(pid);
				if (index != -1) {
					checkedStates[index] = true;
				}
			}
		}
	}

	void setPids(List tempPids)
	{
		allPids = new ArrayList();
		enabledCount = 0;

		// Configured pids go first and are the only selectable ones.
		for (ObdPid pid : (List<ObdPid>) tempPids) {
			if (ObdPidUtils.pidList.contains(pid)) {
				// Inserting at 0 reverses the order of configured pids: configured A then B end up
				// as B, A, followed by the others in their original order.
				allPids.add(0, pid);
				enabledCount++;
			}
			else {
				allPids.add(pid);
			}
		}

		checkedStates = new boolean[allPids.size()];
	}

	void deselectPid(int position)
	{
		// remove(Object) drops the first equal entry.
		selectedPids.remove(allPids.get(position));
		checkedStates[position] = false;
	}

	@Override
	public int getCount()
	{
		return (allPids == null ? 0 : allPids.size());
	}

	@Override
	public Object getItem(int position)
	{
		return allPids.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getContext());
			convertView = inflater.inflate(R.layout.vh_pid_selector_row, parent, false);
		}

		CheckBox pidSelectorChkBox = (CheckBox) convertView.findViewById(R.id.vh_pid_selector_cb);
		// Set first for every row; disabled rows are forced unchecked below.
		pidSelectorChkBox.setChecked(checkedStates[position]);

		TextView pidTextView = (TextView) convertView.findViewById(R.id.vh_pid_name);

		pidTextView.setText(((ObdPid) allPids.get(position)).getPidProperties().getDisplayName());
		pidTextView.setClickable(false);
		pidSelectorChkBox.setClickable(false);

		// This means position >= enabledCount: with enabledCount 3, rows from index 3 on are
		// greyed and disabled.
		if (position > enabledCount - 1) {
			pidSelectorChkBox.setEnabled(false);
			pidSelectorChkBox.setChecked(false);
			pidTextView.setEnabled(false);
			pidTextView.setTextColor(androidx.core.content.ContextCompat.getColor(BaseApplication.getAppContext(),
					android.R.color.darker_gray));
		}
		else {
			pidSelectorChkBox.setEnabled(true);
			pidTextView.setEnabled(true);
			pidTextView.setTextColor(androidx.core.content.ContextCompat.getColor(BaseApplication.getAppContext(),
					R.color.text_color));
			pidSelectorChkBox.setChecked(checkedStates[position]);
		}

		return convertView;
	}
}
