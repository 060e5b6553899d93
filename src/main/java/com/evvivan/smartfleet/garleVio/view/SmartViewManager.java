/*
 * Process-wide holder that links a fragment's SmartView to the assist button. attach builds the
 * SmartView and registers it and this manager as lifecycle observers; launch and showTagSheet
 * forward to the view; setQuery stores the current query and copies it onto the button's tag. When
 * the fragment is destroyed the instance is discarded, and the next getInstance starts with no
 * view, button or query. attach must precede launch and showTagSheet, and setButton must precede
 * setQuery.
 */
package com.evvivan.smartfleet.garleVio.view;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.evvivan.framework.util.Logger;

import java.util.List;

import screen.ScreenType;

//Responsible for calling methods of SmartView & assigning tag & query to assist button
@SuppressWarnings("FieldCanBeLocal")
public class SmartViewManager implements LifecycleObserver
{
	private static SmartViewManager instance;
	private String query;
	private SmartView smartView;
	private GarleVioButton assistButton;//Receives the current query as its tag

	private SmartViewManager()
	{

	}

	public static SmartViewManager getInstance()
	{
		// Created lazily on first use, with no synchronization.
		if (instance == null)
		{
			instance = new SmartViewManager();
		}
		return instance;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	private void cleanup()
	{
		Logger.f("SmartViewManager", "cleanup");
		instance = null;// Discard the instance on destroy
	}

	public void attach(Fragment fragment, ScreenType screenType, List<String> widgetSuggestions,
	                   SmartView.ResponseListener responseListener)
	{
		smartView = new SmartView(fragment, screenType, widgetSuggestions, responseListener);
		fragment.getLifecycle().addObserver(smartView);
		// The SmartView is registered first, so both receive the same lifecycle events.
		fragment.getLifecycle().addObserver(this);//Calling cleanup
	}

	public void launch()
	{
		smartView.launch();
	}

	public void showTagSheet()
	{
		smartView.showTagSheet();
	}

	public void setButton(GarleVioButton assistButton)
	{
		this.assistButton = assistButton;
		// The button gets the stored query at once, which is null if none has been set yet.
		assistButton.setTag(query);
	}

	public void setQuery(String query)
	{
		this.query = query;
		assistButton.setTag(query);
	}
}
