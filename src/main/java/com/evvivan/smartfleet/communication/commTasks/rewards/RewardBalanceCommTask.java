/*
 * Fetches the rewards account balance, caches it in APP_REWARD_BALANCE, then navigates to
 * SendRewardsFragment.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.ui.fragments.reward.admin.SendRewardsFragment;
import com.google.gson.JsonObject;

import app.AppNavigator;

public class RewardBalanceCommTask extends CommunicationTask
{
	/**
	 * For use without a handler; parseResponse still stores the balance and navigates.
	 */
	public RewardBalanceCommTask()
	{
		super(null);
	}

	public RewardBalanceCommTask(CommunicationHandler commHandler)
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
		return getResponseType().name() + "/rewards/account/balance.json";
	}

	@Override
	public String getPayload()
	{
		return null;
	}

	@Override
	public void parseResponse(JsonObject feed)
	{
		// A null feed or a missing accountBalance stores 0 rather than keeping the old value.
		if (feed != null && feed.has("accountBalance"))
		{
			int accountBalance = feed.get("accountBalance").getAsInt();
			AppPreferences.getInstance().putInt("APP_REWARD_BALANCE", accountBalance);
		}
		else
		{
			AppPreferences.getInstance().putInt("APP_REWARD_BALANCE", 0);
		}

        // Navigation runs on both branches, after the preference is written.
        AppNavigator.getInstance().navigateTo(SendRewardsFragment.class);
	}
}
