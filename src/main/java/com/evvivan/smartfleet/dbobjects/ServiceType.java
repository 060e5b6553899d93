package com.evvivan.smartfleet.dbobjects;

/**
 * A maintenance service as the service lists show it: a {@link FirestoneService} of the catalogue
 * or a {@link ServiceMapping} of an appointment.
 */
public interface ServiceType {

    String getServiceId();

    String getTitle();
}
