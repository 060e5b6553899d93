/*
 * Application-level injection contract, with a builder that must receive the FleetApplication
 * before build creates the component.
 */
package di.component;

import com.evvivan.smartfleet.FleetApplication;

public interface FleetApplicationComponent {

  void inject(FleetApplication app);


  interface FleetApplicationComponentBuilder {
    FleetApplicationComponentBuilder application(FleetApplication application);

    FleetApplicationComponent build();
  }

}
