package com.evvivan.smartfleet.dbobjects;

/**
 * A bookable service as the service list request names it; stored as a {@link FirestoneService}
 * (same table).
 */
public class AppointmentService extends FirestoneService {
}
