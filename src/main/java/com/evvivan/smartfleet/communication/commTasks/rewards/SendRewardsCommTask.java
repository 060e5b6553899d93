/*
 * Posts a list of TransactionResponse objects to the rewards send endpoint as a raw JSON array
 * body and ignores the content of the reply.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import rewards.TransactionResponse;

public class SendRewardsCommTask extends CommunicationTask {

	List<TransactionResponse> sendRewardList;

	/**
	 * The raw List is stored by reference without a check. An element that is not a
	 * TransactionResponse throws ClassCastException only when getPayload iterates over it.
	 */
	public SendRewardsCommTask(List sendRewardList, CommunicationHandler callback) {
		super(null, callback);
		this.sendRewardList = sendRewardList;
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
		return 2;
	}

	@Override
	public String getPath() {
		return getResponseType().name() + "/rewards/send.json";
	}

	@Override
	public boolean usesRawBody() {
		return true;
	}

	@Override
	public String getPayload() {

		// Each element is turned into a JSON tree by Gson reflection and added in list order, so
		// two rewards give "[{...},{...}]" and an empty list gives "[]".
		JsonArray list = new JsonArray();
		Gson gson = new Gson();

		for (TransactionResponse response : sendRewardList) {
			list.add(gson.toJsonTree(response));
		}

		return list.toString();
	}

	@Override
	public void parseResponse(JsonObject responseObj) {
	}
}
