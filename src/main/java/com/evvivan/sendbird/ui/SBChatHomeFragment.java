/*
 * Hosts the messaging home screen: a ViewPager2 of chat pages from ChatPagerAdapter under a
 * sliding tab strip, with the shown page tracked in currentPage. Only the first view built after
 * onCreate calls initChat. On resume, if the MESSAGING_MOBILE setting is off and the user has a
 * valid session and accepted EULA, it refreshes chat 50 ms later. If the setting is on, it
 * registers with CommunicationService so a finished sync task triggers the refresh instead, and
 * onPause removes that listener.
 */
package com.evvivan.sendbird.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import app.AppNavigator;
import app.AppStateListener;
import app.BaseApplication;

import chat.ui.ChatPagerAdapter;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.ui.widget.PagerUtils;
import com.evvivan.smartfleet.ui.widget.SlidingTabLayout2;
import com.evvivan.smartfleet.utility.SettingsCache;

public class SBChatHomeFragment extends FleetBaseFragment implements ClassCallback
{
	/**
	 * True from onCreate until the first view is built, so a view rebuilt after back navigation
	 * does not call initChat again.
	 */
	private boolean initialLoad = false;

	private View rootView;

	private SlidingTabLayout2 tabLayout;

	private ChatPagerAdapter pagerAdapter;

	/**
	 * Static, so refreshFeatureFlags works on whichever instance last built a view; onDestroyView
	 * clears it only when it still points at this instance's pager.
	 */
	private static ViewPager2 viewPager;

	/**
	 * Index of the selected tab, kept by the page listener and by the methods that move the pager.
	 */
	private int currentPage = 0;

	@Override
	public String getLogTag()
	{
		return "SBChatHomeFragment";
	}

	@Override
	public String getScreenName()
	{
		return "Messaging";
	}

	@Override
	public void initViews()
	{

	}

	@Override
	protected String getScreenTitle()
	{
		return getString(R.string.chat_title);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initialLoad = true;
		ChatUtils.verifyDownloads();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_chat_home, container, false);
		if(initialLoad)
		{
			AppNavigator.getInstance().initChat();
		}
		setupViewPager();
		setupTabColorizer();
		initialLoad = false;
		return rootView;
	}

	private void setupViewPager()
	{
		viewPager = rootView.findViewById(R.id.chat_viewpager);
		// Keeps two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);

		pagerAdapter = new ChatPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);

		tabLayout = rootView.findViewById(R.id.chat_sliding_tabs);
		tabLayout.setCustomTabView(R.layout.chat_home_tabs_view,R.id.chat_tabs_textview);
		tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(final int i, final float v, final int i1)
			{

			}

			@Override
			public void onPageSelected(final int i)
			{
				FileLogger.log("ChatHomeFragment", "onPageSelected " + i);
				currentPage = i;
			}

			@Override
			public void onPageScrollStateChanged(final int i)
			{

			}
		});
		tabLayout.setViewPager(viewPager, pagerAdapter.getTabTitles());
	}

	private void setupTabColorizer()
	{
		tabLayout.setCustomTabColorizer(new SlidingTabLayout2.TabColorizer()
		{
			@Override
			public boolean isIndicatorVisible()
			{
				return true;
			}

			@Override
			public int getTabCount()
			{
				// The strip's tab count follows the adapter's page count.
				return pagerAdapter.getItemCount();
			}

			@Override
			public int getDividerCount()
			{
				return 0;
			}

			@Override
			public int getDividerColor(final int position)
			{
				return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_primary);
			}

			@Override
			public int getIndicatorColor(final int position)
			{
				return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light);
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		// Compared by identity, so destroying an older view does not null the pager of a newer
		// instance.
		if(rootView != null && viewPager == rootView.findViewById(R.id.chat_viewpager))
		{
			viewPager = null;
		}
		super.onDestroyView();
	}

	@Override
	public boolean isFullScreen()
	{
		return true;
	}

	/**
	 * Jumps to page 1 only while a pager exists and the app is in the foreground.
	 */
	public void refreshFeatureFlags()
	{
		if(viewPager != null && AppStateListener.isForeground())
		{
			currentPage = 1;
			PagerUtils.setCurrentItem(viewPager, 1, PagerUtils.SMOOTH_SCROLL);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// With the setting off the refresh is timed; with it on the refresh waits for a sync
		// result in onClass.
		if(!SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false))
		{
			if(UserManager.hasValidSession() && UserManager.hasEulaAccepted())
			{
				// Posting on rootView runs the refresh 50 ms later on the UI thread, after
				// onResume has returned.
				rootView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						AppNavigator.getInstance().refreshChat();
					}
				}, 50);
			}
		}
		else
		{
			CommunicationService.getInstance().addListener(this);
		}
	}

	@Override
	public void onReturnedToForeground()
	{
		// On page 0 the event goes to the first child fragment, or this screen is popped when
		// there are no children; on any other page the pager scrolls back to 0.
		if(currentPage == 0)
		{
			// The first child must be a FleetBaseFragment or this cast throws.
			if(getChildFragmentManager().getFragments().size() > 0)
			{
				((FleetBaseFragment)getChildFragmentManager().getFragments().get(0)).onReturnedToForeground();
			}
			else
			{
				AppNavigator.getInstance().popFragment();
			}
		}
		else
		{
			currentPage = 0;
			PagerUtils.setCurrentItem(viewPager, 0, PagerUtils.SMOOTH_SCROLL);
		}
	}

	@Override
	public void onClass(final Class clazz)
	{
		// Only sync tasks count; the setting, session and isResumed() are checked again because
		// the result can arrive after those have changed.
		if(SyncCommTask.class.isAssignableFrom(clazz))
		{
			if(SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false) &&
				(UserManager.hasValidSession() && UserManager.hasEulaAccepted()) &&
					isResumed())
			{
				AppNavigator.getInstance().refreshChat();
			}
		}
	}
}
