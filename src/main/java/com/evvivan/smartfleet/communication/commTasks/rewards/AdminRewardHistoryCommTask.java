/*
 * Fetches the rewards sent within a time range and rebuilds the local admin history from them.
 * Rows of transaction types 5 and 4 are deleted first. Then one RewardAdminHistory row is saved
 * per reward: type 5 when redeemed, type 4 otherwise.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.dbobjects.RewardAdminHistory;
import com.evvivan.smartfleet.dbobjects.RewardRecord;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class AdminRewardHistoryCommTask extends CommunicationTask
{
	private final long fromTime;
	private final long toTime;

	/**
	 * Both bounds are stored as given and sent without conversion.
	 */
	public AdminRewardHistoryCommTask(long rangeStartDate, long rangeEndDate, CommunicationHandler commHandler)
	{
		super(null, commHandler);

		this.fromTime = rangeStartDate;
		this.toTime = rangeEndDate;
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
		return getResponseType() + "/rewards/history.json";
	}

	@Override
	public String getPayload()
	{
		// For a range of 1000 to 2000 this yields fromDate=1000&toDate=2000.
		String payload = "fromDate=" + fromTime;
		payload += "&toDate=" + toTime;

		return payload;
	}

	@Override
	public void parseResponse(JsonObject feed)
	{
		// Rows are deleted before parsing, so a feed without rewardsHistory throws after the old
		// type 5 and 4 rows are gone; rows of other transaction types are untouched.
		DatabaseManager.getInstance().deleteWhere(RewardAdminHistory.class, "TRANSACTION_TYPE IN (5, 4)");

		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<RewardRecord>>() {}.getType();
		List<RewardRecord> rewards = gson.fromJson(feed.get("rewardsHistory").getAsJsonArray(), listType);
		RewardAdminHistory history;

		for (RewardRecord reward : rewards)
		{
			history = new RewardAdminHistory();
			// The server's rewardId becomes the row id, so each reward maps to one row.
			history.setId(reward.rewardId);

			// A redeemed reward takes redeemedAt as its update time; a pending one uses sentAt for
			// both times.
			if (reward.isRedeemed())
			{
				history.setTransactionType(5);
				history.setUpdatedAt(reward.redeemedAt);
				history.setCreatedAt(reward.sentAt);
			}
			else
			{
				history.setTransactionType(4);
				history.setUpdatedAt(reward.sentAt);
				history.setCreatedAt(reward.sentAt);
			}

			// rewardAmount is narrowed to int for storage.
			history.setAmount((int) reward.rewardAmount);
			history.setDriverName(reward.driverName);
			history.setBrandId(reward.brandId);
			history.setMessage(reward.rewardMessage);
			history.setTransactionById(reward.sender);

			DatabaseManager.getInstance().save(history);
		}
	}
}
