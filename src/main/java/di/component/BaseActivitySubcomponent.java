/*
 * Dagger-Android injector for BaseActivity, with a nested factory type that creates one injector
 * per activity instance.
 */
package di.component;

import com.evvivan.smartfleet.BaseActivity;

import dagger.android.AndroidInjector;

public interface BaseActivitySubcomponent extends AndroidInjector<BaseActivity> {
  interface BaseActivitySubcomponentBuilder extends AndroidInjector.Factory<BaseActivity> {}
}
