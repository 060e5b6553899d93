/*
 * Fetches the cards registered to the rewards account and keeps them in memory for the caller.
 * parseResponse turns the feed's "data" array into CardInfo objects, and getCardList returns that
 * list.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import rewards.CardInfo;

public class FetchSavedCardCommTask extends CommunicationTask
{
	private List<CardInfo> cardList;

	public FetchSavedCardCommTask(CommunicationHandler commHandler)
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
		return getResponseType().name() + "/rewards/account/registeredcards.json";
	}

	@Override
	public String getPayload()
	{
		return null;
	}

	@Override
	public void parseResponse(JsonObject feed)
	{
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<CardInfo>>() {}.getType();
		// The feed must contain a "data" array, and each call replaces the previous list.
		cardList = gson.fromJson(feed.get("data").getAsJsonArray(), listType);
	}

	public List getCardList()
	{
		// Returns null until parseResponse has run, so read it only after a successful response.
		return cardList;
	}
}
