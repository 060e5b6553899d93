/*
 * Presents the roadside service choices as a six-cell grid and routes a tap to the matching
 * request screen. onCreateView builds a fixed array of title and icon pairs for ServiceTypeAdapter
 * to render. onItemClick maps the tapped position back to a fragment, so the array order and the
 * switch cases must stay in step. The five service screens receive the arguments this fragment was
 * given, while the last cell opens Contact Us on the roadside topic.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.settings.ContactUsFragment;
import com.evvivan.smartfleet.utility.ContactUsTopic;

public class ARSServiceTypeFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener
{

	@Override
	public String getFragmentTag()
	{
		return "ARSServiceTypeFragment";
	}

	@Override
	public String getServiceName()
	{
		return "AllStateRescueService";
	}

	@Override
	public void initViews()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_ars_service_type, container, false);
		GridView serviceType = (GridView) v.findViewById(R.id.service_type_grid);
		serviceType.setOnItemClickListener(this);
		// Order matters: index 0 is tow, 1 lockout, 2 fuel delivery, 3 tire change, 4 jump start
		// and 5 contact, matching the cases in onItemClick.
		ServiceTypeItem[] items = new ServiceTypeItem[]{
				new ServiceTypeItem(R.string.ars_service_type_tow_title, R.drawable.ars_tow),
				new ServiceTypeItem(R.string.ars_service_type_lockout_title, R.drawable.ars_lockout),
				new ServiceTypeItem(R.string.ars_service_type_fuel_delivery_title, R.drawable.ars_fuel_delivery),
				new ServiceTypeItem(R.string.ars_service_type_tire_change_title, R.drawable.ars_tire_change),
				new ServiceTypeItem(R.string.ars_service_type_jump_start_title, R.drawable.ars_jump_start),
				new ServiceTypeItem(R.string.ars_service_type_contact_title, R.drawable.ars_contact_us)
		};

		serviceType.setAdapter(new ServiceTypeAdapter(items));
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions outside 0 to 5 match no case and do nothing.
		switch (position)
		{
			case 0:
			{
				ARSTowFragment f = new ARSTowFragment();
				// Passes on the arguments this screen received, so data from earlier steps reaches
				// the service screen.
				f.setArguments(getArguments());
				AppNavigator.getInstance().navigateTo(f);
				break;
			}

			case 1:
			{
				ARSLockoutFragment f = new ARSLockoutFragment();
				f.setArguments(getArguments());
				AppNavigator.getInstance().navigateTo(f);
				break;
			}

			case 2:
			{
				ARSFuelDeliveryFragment f = new ARSFuelDeliveryFragment();
				f.setArguments(getArguments());
				AppNavigator.getInstance().navigateTo(f);
				break;
			}

			case 3:
			{
				ARSTireChangeFragment f = new ARSTireChangeFragment();
				f.setArguments(getArguments());
				AppNavigator.getInstance().navigateTo(f);
				break;
			}

			case 4:
			{
				ARSJumpStartFragment f = new ARSJumpStartFragment();
				f.setArguments(getArguments());
				AppNavigator.getInstance().navigateTo(f);
				break;
			}

			case 5:
			{
				ContactUsFragment f = new ContactUsFragment();
				Bundle b = new Bundle();
				// The topic travels as its enum ordinal under the CONTACT_US_SELECTED_TOPIC key.
				b.putInt("CONTACT_US_SELECTED_TOPIC", ContactUsTopic.ROADSIDE.ordinal());
				f.setArguments(b);
				AppNavigator.getInstance().navigateTo(f);
				break;
			}
		}
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.ars_service_selection_title);
	}

	/**
	 * Backs the grid with the fixed item array; item ids are just positions.
	 */
	private class ServiceTypeAdapter extends BaseAdapter
	{

		ServiceTypeItem[] items;

		ServiceTypeAdapter(ServiceTypeItem... items)
		{
			this.items = items;
		}

		@Override
		public int getCount()
		{
			// A null array yields an empty grid instead of a crash.
			return items == null ? 0 : items.length;
		}

		@Override
		public Object getItem(int position)
		{
			return items[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a row only when the grid offers no recycled view; recycled rows are
			// refilled below with this position's title and icon.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ars_service_type_row, parent, false);
			}

			TextView text = (TextView) convertView.findViewById(R.id.service_type);
			ImageView icon = (ImageView) convertView.findViewById(R.id.service_type_img);


			icon.setImageResource(items[position].iconRes);
			text.setText(items[position].titleRes);

			return convertView;
		}
	}

	/**
	 * Holds the string and drawable resource ids for one grid cell.
	 */
	private class ServiceTypeItem
	{
		int titleRes, iconRes;

		ServiceTypeItem(int title, int icon)
		{
			this.titleRes = title;
			this.iconRes = icon;
		}
	}
}
