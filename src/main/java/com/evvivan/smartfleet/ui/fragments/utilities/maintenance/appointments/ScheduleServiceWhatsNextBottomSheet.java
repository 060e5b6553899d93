/*
 * Presents a bottom sheet with two tabs, a flow page and an FAQ page, over a ViewPager2 whose
 * adapter receives the contact name and service-centre phone from the arguments. Tab taps and page
 * swipes both update the highlight and selectedPage, and the highlight is restored from
 * selectedPage when the view is rebuilt. When the dialog shows, the sheet is sized to 90% of the
 * screen with a 63% peek. A touch listener on the pager's inner list switches nested scrolling so
 * that drags move either the sheet or the list. getInstance hands out one shared instance until
 * clearInstance resets it.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.BaseApplication;

import appointment.AppointmentInfoPagerAdapter;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.PagerUtils;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.PopupHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ScheduleServiceWhatsNextBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener
{
	private TextViewWithCustomFont flowTab;
	private TextViewWithCustomFont faqTab;
	/**
	 * Set only when the dialog is shown; the touch listener reads it.
	 */
	private BottomSheetBehavior sheetBehavior;
	private String contactName;
	private String serviceCenterPhone;
	private RecyclerView messageRecyclerView;
	/**
	 * Y position of the last ACTION_DOWN, compared with each move to tell the drag direction;
	 * reset to 0 on ACTION_UP.
	 */
	private int touchStartY;
	/**
	 * 0 is the flow tab, 1 the FAQ tab.
	 */
	private int selectedPage = 0;

	/**
	 * The selected tab gets white text on the accent colour; the other gets accent text on a
	 * transparent background.
	 */
	private void highlightTab(TextViewWithCustomFont tabToHighlight, TextViewWithCustomFont tabToReset)
	{
		tabToHighlight.setTextColor(
			ContextCompat.getColor(BaseApplication.getAppContext(), android.R.color.white));
		tabToHighlight.setBackgroundColor(
			ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));

		tabToReset.setTextColor(
			ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
		tabToReset.setBackgroundColor(
			ContextCompat.getColor(BaseApplication.getAppContext(), R.color.zxing_transparent));
	}

	private int getMaxSheetHeight()
	{
		// Integer arithmetic: a 2000 px screen gives 2000 * 90 / 100 = 1800 px.
		return getScreenHeight() * 90 / 100;
	}

	private int getScreenHeight()
	{
		DisplayMetrics dm = new DisplayMetrics();

		// The cast requires the fragment to be attached to an Activity; any other context type
		// throws ClassCastException.
		Activity activity = (Activity) requireContext();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm.heightPixels;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.ss_whats_next, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		flowTab = view.findViewById(R.id.ss_whats_next_flow);
		faqTab = view.findViewById(R.id.ss_whats_next_faq);
		contentViewPager = view.findViewById(R.id.ss_whats_next_viewpager);

		flowTab.setOnClickListener(this);
		faqTab.setOnClickListener(this);

		// Restores the highlight for the page this instance last selected.
		if (selectedPage == 0)
		{
			highlightTab(flowTab, faqTab);
		}
		else
		{
			highlightTab(faqTab, flowTab);
		}

		setupViewPager();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The pager reference is static, so it is cleared here to drop the destroyed view.
		contentViewPager = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			contactName = getArguments().getString("KEY_CONTACT_NAME");
			serviceCenterPhone = getArguments().getString("KEY_SERVICE_CENTER_PHONE");
		}
	}

	private void setupViewPager()
	{
		// Turns off the pager's own state saving, so its position is not restored from saved
		// state.
		contentViewPager.setSaveEnabled(false);

		AppointmentInfoPagerAdapter adapter =
			new AppointmentInfoPagerAdapter(this, contactName, serviceCenterPhone);
		contentViewPager.setAdapter(adapter);
		contentViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
		{
			@Override
			public void onPageSelected(int position)
			{
				if (position == 0)
				{
					highlightTab(flowTab, faqTab);
				}
				else
				{
					highlightTab(faqTab, flowTab);
				}

				selectedPage = position;
			}
		});

		// ViewPager2 hosts its pages in an inner RecyclerView; this loop finds it among the
		// pager's children to control its nested scrolling.
		for (int i = 0; i < contentViewPager.getChildCount(); i++)
		{
			View innerView = contentViewPager.getChildAt(i);

			if (innerView instanceof RecyclerView)
			{
				messageRecyclerView = (RecyclerView) innerView;
				messageRecyclerView.setNestedScrollingEnabled(false);
				messageRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()
				{
					@Override
					public void onTouchEvent(RecyclerView rv, MotionEvent e)
					{

					}

					@Override
					public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event)
					{
						int action = event.getAction();

						switch (action)
						{
							case MotionEvent.ACTION_DOWN:
								touchStartY = (int) event.getY(0);
								break;

							case MotionEvent.ACTION_MOVE:
								// Finger moving up: the list scrolls nested only once the sheet is
								// fully expanded, so earlier drags act on the sheet. Finger moving
								// down: nested scrolling is on only while the sheet is neither
								// collapsed nor expanded.
								if (event.getY() < touchStartY)
								{
									if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
									{
										messageRecyclerView.setNestedScrollingEnabled(false);
									}
									else
									{
										messageRecyclerView.setNestedScrollingEnabled(true);
									}
								}
								else
								{
									if (sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
									{
										messageRecyclerView.setNestedScrollingEnabled(false);
									}
									else if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
									{
										messageRecyclerView.setNestedScrollingEnabled(true);
									}
									else
									{
										messageRecyclerView.setNestedScrollingEnabled(false);
									}
								}
								messageRecyclerView.requestLayout();
								break;

							case MotionEvent.ACTION_UP:
								touchStartY = 0;
								break;
						}

						// Never claims the gesture; it only changes the nested-scrolling flag and
						// leaves the event to the list.
						return false;
					}

					@Override
					public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
					{

					}
				});
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Sheet setup waits for onShow, when the sheet container exists inside the dialog.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				configureBottomSheet((BottomSheetDialog) dialogInterface);
			}
		});

		return dialog;
	}

	private void configureBottomSheet(BottomSheetDialog dialog)
	{
		// Looks up the material library's sheet container; if it is absent, the sheet is left
		// unconfigured.
		FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

		if (bottomSheet == null)
		{
			return;
		}

		bottomSheet.setBackgroundColor(Color.TRANSPARENT);

		CoordinatorLayout.LayoutParams layoutParams =
			(CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();

		// Leaves a 4 dp gap on the left and right of the sheet.
		layoutParams.setMargins(PopupHelper.dpToPx(4), 0, PopupHelper.dpToPx(4), 0);

		bottomSheet.setLayoutParams(layoutParams);

		sheetBehavior = BottomSheetBehavior.from(bottomSheet);

		sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();

		// For a 2000 px screen this gives a height of 1800 px and a peek of 1260 px; the sheet
		// opens collapsed at the peek, can expand to the full height, and can be dragged away
		// because it is hideable.
		int height = getMaxSheetHeight();
		params.height = height;
		int peekHeight = (int) (getScreenHeight() * 0.63F);

		bottomSheet.setLayoutParams(params);
		sheetBehavior.setSkipCollapsed(false);
		sheetBehavior.setPeekHeight(peekHeight);
		sheetBehavior.setHideable(true);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ss_whats_next_faq)
		{
			// Taps are ignored while the pager is in a fake drag.
			if (contentViewPager.isFakeDragging())
			{
				return;
			}

			highlightTab(faqTab, flowTab);

			selectedPage = 1;
			PagerUtils.setCurrentItem(contentViewPager, 1, PagerUtils.DEFAULT_DURATION);
		}
		else
			if (v.getId() == R.id.ss_whats_next_flow)
			{
				if (contentViewPager.isFakeDragging())
				{
					return;
				}

				highlightTab(flowTab, faqTab);

				selectedPage = 0;
				PagerUtils.setCurrentItem(contentViewPager, 0, PagerUtils.DEFAULT_DURATION);
			}
	}

	public void clearInstance()
	{
		// Drops the shared instance so that the next getInstance builds a new sheet.
		synchronized (instanceLock)
		{
			instance = null;
		}
	}

	private static ScheduleServiceWhatsNextBottomSheet instance;

	private static final Object instanceLock = new Object();

	/**
	 * Lazily creates one shared sheet under the lock; later calls return it until clearInstance
	 * runs.
	 */
	public static ScheduleServiceWhatsNextBottomSheet getInstance()
	{
		synchronized (instanceLock)
		{
			if (instance == null)
			{
				instance = new ScheduleServiceWhatsNextBottomSheet();
			}

			return instance;
		}
	}

	/**
	 * Static, so shared by all instances of this class; set in onViewCreated and cleared in
	 * onDestroyView.
	 */
	private static ViewPager2 contentViewPager;
}
