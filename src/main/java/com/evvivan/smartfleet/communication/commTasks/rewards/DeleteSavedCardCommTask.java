/*
 * Removes a saved card from the rewards account by putting its token in the request path; there is
 * no body, and the response is ignored.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.google.gson.JsonObject;

public class DeleteSavedCardCommTask extends CommunicationTask
{
	private final String cardToken;

	public DeleteSavedCardCommTask(String cardToken, CommunicationHandler commHandler)
	{
		super(null, commHandler);
		this.cardToken = cardToken;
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
		return 4;
	}

	@Override
	public String getPath()
	{
		// Token abc gives "v3/rewards/account/deletecards/abc.json"; the token is inserted as
		// given, with no encoding.
		return getResponseType().name() + "/rewards/account/deletecards/" + cardToken + ".json";
	}

	@Override
	public String getPayload()
	{
		return null;
	}

	@Override
	public void parseResponse(JsonObject feed)
	{
	}
}
