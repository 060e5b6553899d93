/*
 * Fetches a user's rewards within a date range, optionally filtered by status, and stores the
 * result. The constructor turns the filter code and the dates into the status text and UTC
 * millisecond bounds that getPayload sends. parseResponse calls deleteWhere on RewardRecord with a
 * null condition and saves each reward tagged with the user name. It then records how many rewards
 * are pending and how many are redeemed.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.dbobjects.RewardRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class RewardHistoryCommTask extends CommunicationTask
{
	private final String status;
	private long fromDateMillies;
	private long toDateMillies;

	public RewardHistoryCommTask(String userName, DateTime startDate, DateTime endDate, CommunicationHandler commHandler)
	{
		// Passing -1 selects the default branch, so no status filter is sent.
		this(userName, startDate, endDate, -1, commHandler);
	}

	@SuppressWarnings("unchecked")
	public RewardHistoryCommTask(String userName, DateTime startDate, DateTime endDate, int status, CommunicationHandler commHandler)
	{
		super(userName, commHandler);

		// 1 maps to PENDING and 2 to REDEEMED; any other code maps to null, which getPayload
		// leaves out.
		switch (status)
		{
			case 1:
				this.status = "PENDING";
				break;

			case 2:
				this.status = "REDEEMED";
				break;

			default:
				this.status = null;
				break;
		}

		// With no start date both bounds stay 0, and endDate is ignored.
		if (startDate != null)
		{
			this.fromDateMillies = startDate.toDateTime(DateTimeZone.UTC).getMillis();
			// An end date that is missing or in the future is clamped to now, so the range never
			// extends past the moment of construction.
			if (endDate == null || endDate.isAfterNow())
			{
				endDate = DateTime.now();
			}

			this.toDateMillies = endDate.toDateTime(DateTimeZone.UTC).getMillis();
		}


	}

	@Override
	public ServiceType getResponseType()
	{
		return ServiceType.v1;
	}

	@Override
	public String getExtraData()
	{
		return "rewardHistoryFeed";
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
		return getResponseType().name() + "/rewards/history.json";
	}

	@Override
	public String getPayload()
	{
		// The encoded user name comes first; status 2 with bounds 1000 and 2000 then appends
		// &fromDate=1000&toDate=2000&status=REDEEMED.
		StringBuilder payload = new StringBuilder(getEncodedUserName());

		payload.append("&").append("fromDate").append("=").append(fromDateMillies);
		payload.append("&").append("toDate").append("=").append(toDateMillies);

		if (!AppUtils.isBlankString(status))
		{
			payload.append("&").append("status").append("=").append(status);
		}

		return payload.toString();
	}

	@Override
	public void parseResponse(JsonObject feed)
	{
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<RewardRecord>>() {}.getType();
		// Parsed before the delete, so a feed without rewardsHistory throws while the old rows are
		// still stored.
		List<RewardRecord> rewards = gson.fromJson(feed.get("rewardsHistory").getAsJsonArray(), listType);

		DatabaseManager.getInstance().deleteWhere(RewardRecord.class, null);

		int pendingRewardsCount = 0;

		for (RewardRecord reward : rewards)
		{
			reward.setUserName(this.userName);
			DatabaseManager.getInstance().save(reward);

			if (!reward.isRedeemed())
			{
				pendingRewardsCount++;
			}
		}

		// Every reward not counted as pending is counted as redeemed: 5 rewards with 2 unredeemed
		// store 2 in REWARDS_COUNT_LATEST and 3 in REWARDS_COUNT_PROCESSED.
		int redeemedCount = rewards.size() - pendingRewardsCount;

		AppPreferences.getInstance().putInt("REWARDS_COUNT_LATEST", pendingRewardsCount);
		AppPreferences.getInstance().putInt("REWARDS_COUNT_PROCESSED", redeemedCount);
	}
}
