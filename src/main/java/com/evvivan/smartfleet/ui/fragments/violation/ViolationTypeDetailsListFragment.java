/*
 * Shows violation counts for one violation type on three radio tabs: by vehicle, by group and by
 * date. The three lists come from ViolationUtils, are loaded in onCreateView and kept in fields,
 * and one ViolationAdminListAdapter is pointed at whichever list the checked tab selects. Users
 * who are neither ADMIN nor WEB_ADMIN get no group tab and no group list. Tapping a row opens
 * ViolationFilteredListFragment with the matching vehicle, group or date filter, together with the
 * same violation type and group ids.
 */
package com.evvivan.smartfleet.ui.fragments.violation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.ui.fragments.violation.ViolationUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ViolationTypeDetailsListFragment extends FleetBaseFragment
	implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener
{
	/**
	 * Raw event id of the violation type; it stays 0 when no arguments bundle is given.
	 */
	private int violationType;

	/**
	 * Group ids passed to every ViolationUtils load and forwarded unchanged to the filtered list.
	 */
	private ArrayList groupIds;
	private TextView noDataView;
	private List groupItems;
	private List vehicleItems;
	private List dateItems;
	/**
	 * Holds the checked radio button's view id, not an index; 0 means no tab has been checked yet.
	 */
	private int selectedTab = 0;
	private ViolationAdminListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			violationType = bundle.getInt("FILTER_VIOLATION_TYPE", 0);
			groupIds = bundle.getStringArrayList("FILTER_GROUP_IDS");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_violation_admin_list, container, false);
		noDataView = view.findViewById(R.id.violation_admin_list_no_data_view);
		ListView violationList = view.findViewById(R.id.violation_admin_list);
		adapter = new ViolationAdminListAdapter(true, true, false);
		violationList.setAdapter(adapter);
		violationList.setOnItemClickListener(this);

		RadioGroup tabContainer = view.findViewById(R.id.violation_admin_list_tab_container);
		tabContainer.setOnCheckedChangeListener(this);
		RadioButton rb = tabContainer.findViewById(R.id.violation_admin_list_tab_vehicle);
		rb.setTypeface(FontLoader.getFont(FontFamily.PROXIMANOVA_BOLD.getName()));
		rb = tabContainer.findViewById(R.id.violation_admin_list_tab_group);
		rb.setTypeface(FontLoader.getFont(FontFamily.PROXIMANOVA_BOLD.getName()));
		rb = tabContainer.findViewById(R.id.violation_admin_list_tab_date);
		rb.setTypeface(FontLoader.getFont(FontFamily.PROXIMANOVA_BOLD.getName()));

		// Lists are loaded only while null, so when the view is rebuilt on the same fragment
		// instance the fields keep their data and nothing is reloaded.
		if (vehicleItems == null)
		{
			vehicleItems = ViolationUtils.loadVehicleCounts(groupIds, false, violationType);
		}

		if (UserManager.getUserType() == UserType.ADMIN || UserManager.getUserType() == UserType.WEB_ADMIN)
		{
			if (groupItems == null)
			{
				groupItems = ViolationUtils.loadGroupCounts(groupIds, violationType);
			}
		}
		else
		{
			View groupTab = tabContainer.findViewById(R.id.violation_admin_list_tab_group);
			groupTab.setVisibility(View.GONE);
			View dateTab = tabContainer.findViewById(R.id.violation_admin_list_tab_date);
			// With the group tab hidden, the date tab becomes the last button and takes the
			// right-edge background.
			dateTab.setBackgroundResource(R.drawable.radio_btn_right_bg);
		}

		if (dateItems == null)
		{
			dateItems = ViolationUtils.loadDailyCounts(groupIds, violationType);
		}

		// check() fires onCheckedChanged, which reads the lists, so this must stay after the loads
		// above; restoring selectedTab reopens the tab last shown.
		if (selectedTab == 0)
		{
			tabContainer.check(R.id.violation_admin_list_tab_vehicle);
		}
		else
		{
			tabContainer.check(selectedTab);
		}

		return view;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Stored so the same tab is checked again if the view is recreated.
		selectedTab = checkedId;
		if (checkedId == R.id.violation_admin_list_tab_vehicle)
		{
			// The no-data view is shared by all three tabs, so it is toggled again on each switch.
			adapter.setItems(vehicleItems);
			if (vehicleItems.isEmpty())
			{
				noDataView.setVisibility(View.VISIBLE);
			}
			else
			{
				noDataView.setVisibility(View.GONE);
			}
		}
		else if (checkedId == R.id.violation_admin_list_tab_date)
		{
			adapter.setItems(dateItems);
			if (dateItems.isEmpty())
			{
				noDataView.setVisibility(View.VISIBLE);
			}
			else
			{
				noDataView.setVisibility(View.GONE);
			}
		}
		else if (checkedId == R.id.violation_admin_list_tab_group)
		{
			adapter.setItems(groupItems);
			if (groupItems.isEmpty())
			{
				noDataView.setVisibility(View.VISIBLE);
			}
			else
			{
				noDataView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.home_item_title_violation);
	}

	@Override
	public String getFragmentName()
	{
		return "ViolationAdminListFragment";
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
		// The item is read from the adapter, so it comes from whichever tab's list is showing.
		ViolationListItem item = (ViolationListItem)parent.getAdapter().getItem(position);
		Bundle bundle = new Bundle();
		// Item types: 1 = vehicle, 3 = group, 2 = date
		if (item.type == 1)
		{
			bundle.putString("FILTER_VEHICLE_ID", item.vehicleId);
			bundle.putString("FILTER_VEHICLE_NAME", item.vehicleName);
			bundle.putInt("FILTER_VIOLATION_TYPE", item.violationType);
		}
		else if (item.type == 3)
		{
			bundle.putString("FILTER_GROUP_ID", item.groupId);
			bundle.putString("FILTER_GROUP_NAME", item.groupName);
			bundle.putInt("FILTER_VIOLATION_TYPE", item.violationType);
		}
		else if (item.type == 2)
		{
			// The date string is parsed to epoch millis, and the filtered list then covers that
			// whole day.
			bundle.putLong("FILTER_DATE", DateTime.parse(item.date).getMillis());
			bundle.putInt("FILTER_VIOLATION_TYPE", item.violationType);
		}
		// Sent for every item type, so the filtered list can fall back to the group set when no
		// single group id is given.
		bundle.putStringArrayList("FILTER_SELECTED_GROUPS", groupIds);

		ViolationFilteredListFragment fragment = new ViolationFilteredListFragment();
		fragment.setArguments(bundle);
		AppNavigator.getInstance().showFragment(fragment);
	}
}
