/*
 * Names a fixed set of API calls, each holding a string key that getValue returns.
 */
package com.evvivan.smartfleet.utility;

public enum ApiEndpoint
{
	SCORE("scoreCall"),
	SENDBIRD_CHAT_CONTACTS("contactsCall"),
	FORMS("formsCall"),
	IMPACT_EVENTS("impactEvents"),
	USER_LITE("userLite"),
	SS_SERVICES_LIST("scheduleServiceList");

	private final String value;

	ApiEndpoint(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return this.value;
	}
}
