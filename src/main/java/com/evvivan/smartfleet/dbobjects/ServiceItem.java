package com.evvivan.smartfleet.dbobjects;

/**
 * A service chosen for an appointment, as the scheduling screens read it; {@link FirestoneService}
 * is one.
 */
public interface ServiceItem {

    String getServiceId();
}
