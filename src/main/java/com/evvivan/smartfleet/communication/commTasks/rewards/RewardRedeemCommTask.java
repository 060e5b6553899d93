/*
 * Redeems one reward for a brand and, on success, fills the caller's RewardRecord with the
 * server's redemption details and saves it. The form payload names the reward, brand and amount.
 * parseResponse either throws, leaving any server error code readable through getErrorCode, or
 * updates the record in place, so the caller's own reference sees the new fields.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.RewardRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

import database.DatabaseManager;

public class RewardRedeemCommTask extends CommunicationTask {

	private final RewardRecord reward;

	private final int brandId;

	/**
	 * Stays null until a response carries a non-empty errorCode. It is assigned before the
	 * exception is thrown, so handlers can still read it after the failure.
	 */
	private String errorCode = null;

	public RewardRedeemCommTask(RewardRecord reward, int brandId, CommunicationHandler callback) {
		super(UserManager.getUserName(null), callback);
		this.reward = reward;
		this.brandId = brandId;
	}

	@Override
	public ServiceType getResponseType() {
		return ServiceType.v2;
	}

	@Override
	public String getExtraData() {
		return "rewardRedeemFeed";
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
		return getResponseType().name() + "/rewards/redeem.json";
	}

	@Override
	public String getPayload() {

		StringBuilder params = new StringBuilder();

		params.append("rewardId").append("=").append(reward.rewardId).append("&");
		params.append("brandId").append("=").append(brandId).append("&");
		// If rewardAmount holds a fraction, the int cast drops it, so 25.75 would be sent as 25.
		// None of the three values is URL-encoded.
		params.append("amt").append("=").append((int) reward.rewardAmount);

		FileLogger.logDebug("RewardRedeemCommTask", "marshal data " + params.toString());

		return params.toString();
	}

	@Override
	public void parseResponse(JsonObject responseObj) {

		// A missing or null "redeemInfo" fails the parse before any field of the record is
		// touched.
		if (!responseObj.has("redeemInfo") || responseObj.get("redeemInfo").isJsonNull()) {
			throw new NullPointerException("Redeem Info is empty.");
		}

		JsonObject redeemInfo = responseObj.get("redeemInfo").getAsJsonObject();

		errorCode = AppUtils.getJsonString(redeemInfo, "errorCode");
		if (!AppUtils.isNullOrEmpty(errorCode)) {
			throw new IllegalArgumentException("Error while redeeming reward " + errorCode);
		}

		reward.redemptionCode = AppUtils.getJsonString(redeemInfo, "redemptionCode");
		reward.challengeKey = AppUtils.getJsonString(redeemInfo, "challengeKey");
		reward.brand = AppUtils.getJsonString(redeemInfo, "brand");
		// brandId and redeemedAt must be numeric strings. A non-numeric one throws
		// NumberFormatException after redemptionCode, challengeKey and brand (and, for redeemedAt,
		// also brandId and status) are already set on the record, and the save is skipped.
		reward.brandId = Integer.parseInt(AppUtils.getJsonString(redeemInfo, "brandId"));
		reward.status = AppUtils.getJsonString(redeemInfo, "status");
		reward.redeemedAt = Long.parseLong(AppUtils.getJsonString(redeemInfo, "redeemedAt"));

		DatabaseManager.getInstance().save(reward);

	}

	public String getErrorCode() {
		return errorCode;
	}
}
