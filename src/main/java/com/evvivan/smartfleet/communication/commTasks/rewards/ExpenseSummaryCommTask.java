/*
 * Requests a spend summary for a chosen number of days from the fleet web service and reads the
 * month-to-date, year-to-date and per-period totals from the reply. The day count is fixed at
 * construction and is the only form parameter sent. After parsing, the per-period figure is
 * written to app preferences under a fixed key.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.google.gson.JsonObject;

public class ExpenseSummaryCommTask extends CommunicationTask {

	private final int summaryForDays;

	private int yearToDateExpense;
	private int monthToDateExpense;
	private int weeklyExpense;

	public ExpenseSummaryCommTask(int summaryForDays, CommunicationHandler callback) {
		super(null, callback);
		this.summaryForDays = summaryForDays;
	}

	@Override
	public ServiceType getResponseType() {
		return ServiceType.v3;
	}

	@Override
	public String getBaseUrl() {
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod() {
		return 1;
	}

	@Override
	public String getPath() {
		return getResponseType().name() + "/rewards/account/spendsummary.json";
	}

	@Override
	public String getPayload() {

		StringBuilder params = new StringBuilder();

		// For a summaryForDays of 7 the payload is exactly "expenseDays=7", with no separator and
		// no encoding.
		params.append("expenseDays").append("=").append(summaryForDays);

		return params.toString();
	}

	@Override
	public void parseResponse(JsonObject responseObj) {
		if (responseObj.has("mtd") && !responseObj.get("mtd").isJsonNull()) {
			monthToDateExpense = responseObj.get("mtd").getAsInt();
		}

		if (responseObj.has("ytd") && !responseObj.get("ytd").isJsonNull()) {
			yearToDateExpense = responseObj.get("ytd").getAsInt();
		}

		if (responseObj.has("daysExpense") && !responseObj.get("daysExpense").isJsonNull()) {
			weeklyExpense = responseObj.get("daysExpense").getAsInt();
		}

		// When "daysExpense" is absent or JSON null, weeklyExpense keeps its earlier value (0 on a
		// fresh task), and that value is still written to preferences.
		AppPreferences.getInstance().putInt("APP_REWARD_WEEKLY_EXPENSE", weeklyExpense);
	}
}
