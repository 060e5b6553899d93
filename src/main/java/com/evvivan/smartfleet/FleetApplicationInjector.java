/*
 * Stores the given Dagger DispatchingAndroidInjector in the application's dispatchingInjector
 * field, as a static helper that holds no state.
 */
package com.evvivan.smartfleet;

import dagger.android.DispatchingAndroidInjector;

public abstract class FleetApplicationInjector {

    public static void injectDispatchingAndroidInjector(FleetApplication application, DispatchingAndroidInjector dispatchingAndroidInjector) {
        application.dispatchingInjector = dispatchingAndroidInjector;
    }

}
