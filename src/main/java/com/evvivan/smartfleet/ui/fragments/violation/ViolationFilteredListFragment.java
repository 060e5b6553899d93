/*
 * Lists the individual violations that match filters passed in its arguments: one group or a set
 * of groups, a vehicle, a single day and a violation type. onCreate reads the filters;
 * onCreateView turns them into an SQL selection joined with AND, sets the title and subtitle from
 * them, and queries DatabaseManager for Violation rows, newest first. The result goes to a
 * ViolationFilteredListAdapter. Tapping a row opens ViolationDetailsFragment with that violation's
 * id, and because the adapter and the click handler share one list, positions line up.
 */
package com.evvivan.smartfleet.ui.fragments.violation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ViolationType;

import java.util.ArrayList;
import java.util.List;

import violation.Violation;

import org.joda.time.DateTime;

import database.DatabaseManager;

public class ViolationFilteredListFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener
{
	private String vehicleId = null;
	private String vehicleName = null;
	private String groupId = null;
	private String groupName = null;
	/**
	 * -1 means no date filter; onCreateView applies a date only when the value is above zero.
	 */
	private long filterDate = -1;
	private ArrayList selectedGroupIds;
	private List violations;
	private ViolationType violationType;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced directly, so this fragment must be created with an
		// arguments bundle; a missing type is read as event id 0.
		violationType = ViolationType.fromEventId(getArguments().getInt("FILTER_VIOLATION_TYPE", 0));
		vehicleId = getArguments().getString("FILTER_VEHICLE_ID", null);
		vehicleName = getArguments().getString("FILTER_VEHICLE_NAME", null);
		groupId = getArguments().getString("FILTER_GROUP_ID", null);
		groupName = getArguments().getString("FILTER_GROUP_NAME", null);
		filterDate = getArguments().getLong("FILTER_DATE", -1);
		selectedGroupIds = getArguments().getStringArrayList("FILTER_SELECTED_GROUPS");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_violation_filtered_list, container, false);
		TextView title = view.findViewById(R.id.violations_filtered_list_title);
		TextView subtitle = view.findViewById(R.id.violations_filtered_list_subtitle);
		ListView violationList = view.findViewById(R.id.violations_filtered_list);
		violationList.setOnItemClickListener(this);
		ViolationFilteredListAdapter adapter = new ViolationFilteredListAdapter(true, true, true);
		StringBuilder selection = new StringBuilder();

		// A single group id takes precedence, and the selected group set is used only when it is
		// blank; groups a and b'c give GROUP_ID in ('a', 'b''c').
		if (!AppUtils.isBlankString(groupId))
		{
			title.setText(groupName);
			selection.append("GROUP_ID").append("='").append(escapeSqlValue(groupId)).append("'");
		}
		else if ((selectedGroupIds != null) && !selectedGroupIds.isEmpty())
		{
			selection.append("GROUP_ID").append(" in (");
			for (int i = 0; i < selectedGroupIds.size(); i++)
			{
				if (i > 0)
				{
					selection.append(", ");
				}
				selection.append("'").append(escapeSqlValue((String) selectedGroupIds.get(i))).append("'");
			}
			selection.append(")");

		}

		// Each later clause adds " AND " only when the selection already has content, so the
		// string never starts with AND.
		if (!AppUtils.isBlankString(vehicleId))
		{
			if (!AppUtils.isBlankString(selection.toString()))
			{
				selection.append(" AND ");
			}
			selection.append("VEHICLE_ID").append("='").append(escapeSqlValue(vehicleId)).append("'");
			// The title is overwritten in the order group name, vehicle name, date, so the last
			// filter applied wins.
			title.setText(vehicleName);
			// Every row would repeat the same vehicle, so the vehicle column is hidden.
			adapter.setShowVehicle(false);
		}

		if (filterDate > 0)
		{
			title.setText(AppUtils.formatTimestamp(filterDate, false, null));
			if (!AppUtils.isBlankString(selection.toString()))
			{
				selection.append(" AND ");
			}
			// Bounds use Joda's default time zone: a filterDate at 14:30 on some day becomes that
			// day's 00:00:00.000 through 23:59:59.999.
			long start = new DateTime(filterDate).withTimeAtStartOfDay().getMillis();
			long end = new DateTime(filterDate).withTime(23, 59, 59, 999).getMillis();

			// Both bounds are inclusive.
			selection.append("VIOLATION_TIME").append(">=").append(start).append(" AND ").append("VIOLATION_TIME")
				.append("<=").append(end);
		}

		if (violationType != null)
		{
			// With other filters present, the type goes into the subtitle under the existing
			// title; on its own it becomes the title and the subtitle is hidden.
			if (!AppUtils.isBlankString(selection.toString()))
			{
				selection.append(" AND ");
				subtitle.setText(violationType.toString());
				subtitle.setVisibility(View.VISIBLE);
			}
			else
			{
				title.setText(violationType.toString());
				subtitle.setVisibility(View.GONE);
			}

			// All rows share one type, so the per-row icon is dropped.
			adapter.setShowType(false);
			selection.append("VIOLATION_TYPE").append("=").append(violationType.getEventId());
		}
		else {
			subtitle.setVisibility(View.GONE);
		}

		// When no filter was given, the selection passed here is an empty string.
		violations = DatabaseManager.getInstance().query(Violation.class, selection.toString(), "VIOLATION_TIME DESC");
		adapter.setItems(violations);
		violationList.setAdapter(adapter);

		return view;
	}

	// Escapes single quotes so the value can be embedded in an SQL string literal
	private static String escapeSqlValue(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.home_item_title_violation);
	}

	@Override
	public String getFragmentName()
	{
		return "ViolationFilteredListFragment";
	}

	@Override
	public String getSectionName()
	{
		return "Violations";
	}

	@Override
	public void initViews()
	{
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// violations is the same list given to the adapter, so position indexes the tapped row.
		Violation violation = (Violation) violations.get(position);
		Bundle bundle = new Bundle();
		bundle.putString("VIOLATION_ID", violation.violationId);
		ViolationDetailsFragment fragment = new ViolationDetailsFragment();
		fragment.setArguments(bundle);
		AppNavigator.getInstance().showFragment(fragment);
	}
}
