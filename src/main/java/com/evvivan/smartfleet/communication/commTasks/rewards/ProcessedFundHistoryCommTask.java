/*
 * Downloads processed fund records and replaces the locally stored failed and processed history
 * with them. The reply's "data" array holds one object per user, each with a "funds" array. Each
 * fund becomes one RewardAdminHistory row saved through DatabaseManager and tagged with the outer
 * object's userId. Users whose funds are missing or null are logged and skipped.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.RewardAdminHistory;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import database.DatabaseManager;

@SuppressWarnings("unused")
public class ProcessedFundHistoryCommTask extends CommunicationTask {

	public ProcessedFundHistoryCommTask(CommunicationHandler callback) {
		super(null, callback);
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
		return getResponseType().name() + "/rewards/account/processedfunds.json";
	}

	@Override
	public String getPayload() {
		return null;
	}

	@Override
	public void parseResponse(JsonObject responseObj) {

		// Only rows of type 2 and 3 are cleared first, so stored rows of type 1 survive, while
		// this parse adds new rows of all three types.
		DatabaseManager.getInstance().delete(RewardAdminHistory.class, "TRANSACTION_TYPE IN (3, 2)");

		JsonArray masterArray = responseObj.get("data").getAsJsonArray();
		// Ids start at the current epoch milliseconds and rise by one per fund across all users,
		// so one response gives distinct consecutive ids: three funds starting at N get N, N+1 and
		// N+2.
		long nextId = System.currentTimeMillis();
		for (int i = 0; i < masterArray.size(); i++) {
			JsonObject jsonObject = masterArray.get(i).getAsJsonObject();

			if (!jsonObject.has("funds") || jsonObject.get("funds").isJsonNull()) {
				FileLogger.logInfo("ProcessedFundHistoryCommTask", "Fund data is missing.");
				continue;
			}

			JsonArray fundsArray = jsonObject.get("funds").getAsJsonArray();

			for (int j = 0; j < fundsArray.size(); j++) {
				RewardAdminHistory rewardAdminHistory = new RewardAdminHistory();
				rewardAdminHistory.setId("" + nextId++);

				// Status, amount, cardNumber, cardType, both dates and email are read without
				// presence checks, and only reason is optional. A missing or null required field
				// throws out of parseResponse after the delete and any earlier saves have already
				// been issued.
				JsonObject fund = fundsArray.get(j).getAsJsonObject();

				// Transaction types: 2 = failed, 3 = processed, 1 = pending
				String status = fund.get("status").getAsString();
				// Matching ignores case, and any other status, including an unexpected word, is
				// stored as type 1.
				if ("failed".equalsIgnoreCase(status)) {
					rewardAdminHistory.setTransactionType(2);
				}
				else if ("SUCCESS".equalsIgnoreCase(status)) {
					rewardAdminHistory.setTransactionType(3);
				}
				else {
					rewardAdminHistory.setTransactionType(1);
				}

				rewardAdminHistory.setAmount(fund.get("amount").getAsInt());
				rewardAdminHistory.setCardNumber(fund.get("cardNumber").getAsString());
				rewardAdminHistory.setCardType(fund.get("cardType").getAsString());
				if (!AppUtils.isNullOrEmpty(rewardAdminHistory.getCardNumber())) {
					// Spaces are stripped, a space is inserted after every fourth character and
					// the trailing one is trimmed: "1234567812345678" becomes "1234 5678 1234
					// 5678", and "123456" becomes "1234 56".
					String ccNumber = rewardAdminHistory.getCardNumber().trim().replaceAll(" ", "").replaceAll("(.{4})", "$1 ");
					rewardAdminHistory.setCardNumber(ccNumber.trim());
				}

				rewardAdminHistory.setFundInitiatedDate(fund.get("fundInitiatedDate").getAsLong());
				rewardAdminHistory.setFundedDate(fund.get("fundedDate").getAsLong());

				if (fund.has("reason") && !fund.get("reason").isJsonNull()) {
					rewardAdminHistory.setReason(fund.get("reason").getAsString());
				}

				rewardAdminHistory.setEmail(fund.get("email").getAsString());
				rewardAdminHistory.setUserId(jsonObject.get("userId").getAsString());

				DatabaseManager.getInstance().save(rewardAdminHistory);
			}
		}
	}
}
