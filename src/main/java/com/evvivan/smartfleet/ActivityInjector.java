/*
 * Sets a BaseActivity's androidInjector field to the given DispatchingAndroidInjector, so callers
 * can supply the injector directly.
 */
package com.evvivan.smartfleet;

import dagger.android.DispatchingAndroidInjector;

@SuppressWarnings("unchecked")
public abstract class ActivityInjector
{
	public static void inject(BaseActivity activity,
			DispatchingAndroidInjector<Object> injector)
	{
		activity.androidInjector = injector;
	}
}
