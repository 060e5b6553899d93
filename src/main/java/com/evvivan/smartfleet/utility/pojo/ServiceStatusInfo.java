package com.evvivan.smartfleet.utility.pojo;

import java.io.Serializable;

/**
 * The status of a roadside request as {@link RoadsideAssistanceData} keeps it (a Serializable
 * field of it). The screens read the request's place from its location and follow the status
 * from the server.
 */
public class ServiceStatusInfo implements Serializable {
}
