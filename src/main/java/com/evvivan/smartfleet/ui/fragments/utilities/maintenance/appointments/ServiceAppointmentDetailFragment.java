/*
 * Hosts the tabbed detail screen for one appointment, which is read from the fragment arguments.
 * onCreateView builds a ViewPager2 whose adapter gets this fragment and the appointment, binds a
 * SlidingTabLayout2 to it with the adapter's tab titles, and then styles the tabs with a fixed
 * colorizer. While resumed, the fragment is registered as a ClassCallback with
 * CommunicationService. On each callback, and once on every resume, it checks maintenance access
 * and hands any denial to MaintenanceAccessHelper.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import app.BaseApplication;
import appointment.AppointmentDetailPagerAdapter;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.widget.SlidingTabLayout2;

public class ServiceAppointmentDetailFragment extends FleetBaseFragment implements ClassCallback
{
	private ServiceAppointment serviceDetail;
	private View contentView;
	/**
	 * Assigned in setupViewPager and styled in setupTabColorizer, so onCreateView has to call them
	 * in that order.
	 */
	private SlidingTabLayout2 slidingTabs;

	@Override
	public void initViews()
	{
	}

	@Override
	public String getScreenTag()
	{
		return "ServiceAppointmentDetailFragment";
	}

	@Override
	public String getModuleName()
	{
		return "ScheduleService";
	}

	@Override
	protected String getScreenTitle()
	{
		return "#" + serviceDetail.getApptId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(getArguments() != null)
		{
			serviceDetail = (ServiceAppointment) getArguments().getSerializable("SERVICE_DETAIL_BEAN");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		contentView = inflater.inflate(R.layout.ss_appointment_detail, container, false);

		setupViewPager();
		setupTabColorizer();

		return contentView;
	}

	private void setupViewPager()
	{
		// The display metrics come from the activity's window manager, so nothing is set up
		// without an activity.
		if (getActivity() == null)
		{
			return;
		}

		ViewPager2 viewPager = contentView.findViewById(R.id.ss_history_detail_viewpager);
		// Keeps two pages on each side of the current one alive instead of recreating them while
		// the user swipes between tabs.
		viewPager.setOffscreenPageLimit(2);

		AppointmentDetailPagerAdapter adapter = new AppointmentDetailPagerAdapter(this, serviceDetail);
		viewPager.setAdapter(adapter);

		slidingTabs = contentView.findViewById(R.id.ss_history_detail_sliding_tabs);

		final DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Caps each tab at half the screen width; e.g. a display 1080 px wide gives tabs at most
		// 540 px wide.
		slidingTabs.setMaxTabWidth(metrics.widthPixels / 2);

		slidingTabs.setCustomTabView(R.layout.chat_home_tabs_view, R.id.chat_tabs_textview);

		slidingTabs.setViewPager(viewPager, adapter.getTabTitles());
	}

	private void setupTabColorizer()
	{

		// The indicator is hidden and no dividers are drawn, so the two color methods only supply
		// values; the tab count reported to the layout is a fixed 6 rather than the adapter's
		// title count.
		slidingTabs.setCustomTabColorizer(new SlidingTabLayout2.TabColorizer()
		{

			@Override
			public boolean isIndicatorVisible()
			{
				return false;
			}

			@Override
			public int getTabCount()
			{
				return 6;
			}

			@Override
			public int getIndicatorColor(int position)
			{
				return  ContextCompat.getColor(BaseApplication.getAppContext(),R.color.color_accent_light);
			}

			@Override
			public int getDividerCount()
			{
				return 0;
			}

			@Override
			public int getDividerColor(int position)
			{
				return ContextCompat.getColor(BaseApplication.getAppContext(),R.color.color_primary);
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Unregisters here to match the registration in onResume, so access checks from callbacks
		// only run while the fragment is in the foreground.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Checks access right away on return to the screen instead of waiting for the next
		// callback, and only then registers.
		onClass(null);

		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public void onClass(Class token)
	{
		// The token is ignored; every callback repeats the same access check.
		if (!MaintenanceAccessHelper.isAccessAllowed())
		{
			MaintenanceAccessHelper.handleAccessDenied();
		}
	}

}
