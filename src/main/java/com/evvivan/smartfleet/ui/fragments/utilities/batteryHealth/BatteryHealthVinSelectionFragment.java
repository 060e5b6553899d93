/*
 * Shows a battery summary for the VINs passed in the fragment arguments, and opens the detail
 * screen for the tapped vehicle. onCreate calls loadVinData, which builds vinData on a background
 * thread and then calls refreshView. refreshView switches between the list, a loading message and
 * the empty message on the UI thread. Both threads share loadState: -1 means no load has started,
 * 0 means one is running, and 1 means it has finished. onCreate runs before onCreateView, so the
 * loader's refreshView may find no views yet, and onResume repeats the call once they exist.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.batteryHealth;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.AppServices;
import app.BaseApplication;

import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.BatteryVoltageRecord;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;

import database.DatabaseManager;

import java.util.ArrayList;

public class BatteryHealthVinSelectionFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener
{
	private EmptyDataLayout emptyLayout;

	private ListView	listView;
	private BatteryHealthVinAdapter adapter = null;
	private ArrayList vinList;
	private ArrayList vinData;
	private int loadState = -1;

	@Override
	public String getFragmentTag()
	{
		return "BatteryHealthVinSelectionFragment";
	}

	@Override
	public String getSectionName()
	{
		return "BatteryHealth";
	}

	@Override
	public void initViews()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(getArguments() != null) {
			vinList = getArguments().getStringArrayList("BH_VIN_LIST");
		}
		loadState = -1;

		loadVinData();
	}

	private void refreshView() {

		// Before onCreateView has run, or while the fragment is not attached, there is nothing to
		// update, so the call is dropped and onResume calls it again later.
		if(getActivity() == null || emptyLayout == null || listView == null) {
			return;
		}

		AppServices.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (vinList == null || vinList.isEmpty()) {
					listView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
					emptyLayout.restoreEmptyState(true);
				}
				else {
					// When VINs are present, a finished load shows the rows, or shows the empty
					// message if no VIN could be read.
					if(loadState == 1) {
						emptyLayout.restoreEmptyState(true);
						if (vinData != null && !vinData.isEmpty()) {
							emptyLayout.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);

							adapter.setItems(vinData);
						}
						else {
							listView.setVisibility(View.GONE);
							emptyLayout.setVisibility(View.VISIBLE);
							emptyLayout.restoreEmptyState(true);
						}
					}
					else {
						listView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
						emptyLayout.setLoading(R.string.bh_loading_msg, true);

						// The load is restarted only if none has begun, so a load already running
						// (state 0) is not started twice.
						if(loadState == -1) {
							loadVinData();
						}
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						Bundle savedInstanceState)
	{
		View rootLayout = inflater.inflate(R.layout.fragment_battery_vin_selection, container, false);

		emptyLayout = (EmptyDataLayout) rootLayout.findViewById(R.id.bh_vin_selection_nodata_view);
		emptyLayout.setup(R.drawable.vehicle_sel_ic_no_veh, getString(R.string.bh_empty_data_msg));

		listView = (ListView) rootLayout.findViewById(R.id.bh_vin_selection_list);
		adapter = new BatteryHealthVinAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		return rootLayout;
	}

	@Override
	public void onItemClick(AdapterView parent, View arg1, int arg2, long arg3)
	{
		Bundle b = new Bundle();
		// arg2 indexes the adapter's sorted list, so the VIN matches the row that was tapped.
		b.putString("BH_VIN", adapter.getItem(arg2).vin);

		BatteryHealthFragment batteryHealthFrag = new BatteryHealthFragment();
		batteryHealthFrag.setArguments(b);

		AppServices.getInstance().showFragment(batteryHealthFrag);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshView();
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private void loadVinData() {
		if(vinList == null || vinList.isEmpty()) {
			return;
		}

		// The state is set to running before the thread starts, so refreshView shows the loading
		// message instead of starting another load.
		loadState = 0;

		// Create a Thread and read the data from DB
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each load builds a new list with one entry per VIN that reads without error, in
				// vinList order until the adapter sorts it.
				vinData = new ArrayList<>();

				for(String vin : (ArrayList<String>)vinList) {
					Cursor cs = null;
					try {
						BatteryHealthVinData data = new BatteryHealthVinData();
						data.vin = vin;

						// AVG is an aggregate, so it returns a single row, which is read as column
						// 0.
						cs = DatabaseManager.getInstance().rawQuery("SELECT AVG(VOLTAGE) FROM BatteryVoltage WHERE VIN ='" + escapeSql(vin) + "'");

						if(cs != null) {
							if(cs.moveToFirst()) {
								data.avgVoltage = cs.getDouble(0);
							}

							cs.close();
						}

						//Last voltage reading
						ArrayList<BatteryVoltageRecord> bvList = DatabaseManager.getInstance().query(BatteryVoltageRecord.class, "VIN='" + escapeSql(vin) + "'", "TIME DESC", "1");

						// Only the first record is used, and with the query ordered by TIME DESC
						// it is the newest; with no record, lastTime and lastVoltage keep their
						// default of 0.
						if (bvList != null && !bvList.isEmpty()) {
							//Get the voltage and the subsequent time.
							data.lastTime = bvList.get(0).getTimestamp();
							data.lastVoltage = bvList.get(0).getVoltage();
						}

						vinData.add(data);
					}
					catch (Exception e) {
						Logger.error("BatteryHealthVinSelectionFragment", "Error in reading vin data", e);
					}
					finally {
						if(cs != null) {
							cs.close();
							cs = null;
						}
					}
				}

				// Set before refreshView so the UI thread sees the finished state and shows the
				// list.
				loadState = 1;
				refreshView();
			}
		}).start();
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.bh_title);
	}
}
