package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create;

import com.evvivan.smartfleet.dbobjects.VehicleRecord;

/**
 * The reminder the vehicle picker starts: a ReminderAlert for the picked vehicle, which
 * ReminderDetailsFragment and ReminderDeliveryFragment fill in and submit.
 */
public class ReminderBean extends ReminderAlert {

    public void setVehicle(VehicleRecord vehicle) {
        addVehicle(vehicle);
    }
}
