/*
 * Maps each login method to a fixed integer id, and back again through fromId.
 */
package com.evvivan.smartfleet.utility;

public enum LoginMethod {

	UNKNOWN(0), EMAIL(1), PIN(2), PHONE_NUMBER(3), EMPLOYEE_ID(4),EVVIVAN_SSO(5),GOOGLE(6);

	private final int id;

	private LoginMethod(int id) {
		this.id = id;
	}

	/**
	 * Ids outside 1–6, including 0, give UNKNOWN rather than null. A new constant needs its own
	 * case here.
	 */
	public static LoginMethod fromId(int id) {
		switch (id) {
			case 1:
				return EMAIL;
			case 2:
				return PIN;
			case 3:
				return PHONE_NUMBER;
			case 4:
				return EMPLOYEE_ID;
			case 5:
				return EVVIVAN_SSO;	
			case 6:
				return GOOGLE;		
			default:
				return UNKNOWN;
		}
	}

	public final int getId() {
		return id;
	}
}
