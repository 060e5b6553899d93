/*
 * Shared keys and codes for the reminder-creation screens: two Bundle argument keys, the
 * preferences key under which service types are cached as JSON, and the integer codes that tell a
 * rule condition's type.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create;

public abstract class ReminderBase
{
	public static final String DISTANCE_UNIT = "DISTANCE_UNIT";
	public static final String SERVICE_ENTRY_USER_DATA = "SERVICE_ENTRY_USER_DATA";
	public static final String SP_CACHED_SERVICES = "CACHED_SERVICE_TYPES";

	public static final int CONDITION_DISTANCE = 0;
	public static final int CONDITION_DATE = 1;
	public static final int CONDITION_ENGINE_HOURS = 2;
}
