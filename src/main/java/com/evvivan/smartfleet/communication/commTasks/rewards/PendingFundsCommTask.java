/*
 * Reloads pending fund entries from the rewards account into the local history and stores their
 * total. All type 1 rows are deleted, and one type 1 RewardAdminHistory row is saved per entry in
 * the feed's pendingFunds array. The summed amount goes to APP_PENDING_FUNDS.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.RewardAdminHistory;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import database.DatabaseManager;

public class PendingFundsCommTask extends CommunicationTask
{
	public PendingFundsCommTask(CommunicationHandler commHandler)
	{
		super(null, commHandler);
	}

	@Override
	public ServiceType getResponseType()
	{
		return ServiceType.v3;
	}

	@Override
	public String getBaseUrl()
	{
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod()
	{
		return 1;
	}

	@Override
	public String getPath()
	{
		return getResponseType().name() + "/rewards/account/pendingfunds.json";
	}

	@Override
	public String getPayload()
	{
		return null;
	}

	@Override
	public void parseResponse(JsonObject feed)
	{
		// The old rows are deleted even when the feed has no pendingFunds, leaving none stored and
		// a total of 0.
		DatabaseManager.getInstance().deleteWhere(RewardAdminHistory.class, "TRANSACTION_TYPE=1");

		int amount = 0;
		if (feed.has("pendingFunds") && !feed.get("pendingFunds").isJsonNull())
		{
			JsonArray jsonArray = feed.get("pendingFunds").getAsJsonArray();
			// Ids start at the current time and rise by one per entry, so entries saved in one run
			// get distinct ids.
			long nextId = System.currentTimeMillis();
			for (int i = 0; i < jsonArray.size(); i++)
			{
				JsonObject pendingFunds = jsonArray.get(i).getAsJsonObject();
				RewardAdminHistory history = new RewardAdminHistory();
				history.setId(nextId++ + "");
				history.setTransactionType(1);
				history.setAmount(pendingFunds.get("amount").getAsInt());
				history.setCreatedAt(pendingFunds.get("activeDate").getAsLong());
				history.setUpdatedAt(pendingFunds.get("activeDate").getAsLong());
				history.setCardNumber(pendingFunds.get("cardNumber").getAsString());

				if (!AppUtils.isBlankString(history.getCardNumber()))
				{
					// Strips spaces and regroups the digits in blocks of four: "1234567812345678"
					// becomes "1234 5678 1234 5678" and "123456" becomes "1234 56". The final trim
					// drops the space added after a last full block.
					history.setCardNumber(history.getCardNumber().trim().replaceAll(" ", "").replaceAll("(.{4})", "$1 ").trim());
				}

				history.setCardType(pendingFunds.get("cardType").getAsString());
				DatabaseManager.getInstance().save(history);
				amount += history.getAmount();
			}
		}
		else
		{
			FileLogger.error("ProcessedFundHistoryCommTask", "Fund data is missing.");
		}

		// Written even on the missing-data path, where amount is still 0.
		AppPreferences.getInstance().putInt("APP_PENDING_FUNDS", amount);
	}
}
