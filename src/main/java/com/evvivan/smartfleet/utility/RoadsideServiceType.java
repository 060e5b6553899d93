package com.evvivan.smartfleet.utility;

/**
 * Enum defining the type of services requested in a RS request.
 *
 */
public enum RoadsideServiceType {
	/**
	 * These constants carry no id or label, so they are identified only by name and ordinal.
	 */
	UNKNOWN, TOW, LOCKOUT, FUEL_DELIVERY, TYRE_CHANGE, JUMP_START;
}
