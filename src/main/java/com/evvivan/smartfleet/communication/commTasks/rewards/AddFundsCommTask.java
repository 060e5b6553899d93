/*
 * Asks the rewards account service to add funds, paid either with a saved card token or with full
 * card and billing details. Each constructor fills only the fields its path needs, and getPayload
 * picks the token form whenever a non-blank token is present. The request body is a JSON document,
 * and nothing in the response is read.
 */
package com.evvivan.smartfleet.communication.commTasks.rewards;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

public class AddFundsCommTask extends CommunicationTask
{
	/**
	 * Sent as a JSON number exactly as given; no range check is made here.
	 */
	private final int amount;
	private String cardToken;
	private String cardNumber;
	private String cardCVV;
	private String cardExpiry;
	private String cardType;
	private String email;
	private String firstName;
	private String lastName;
	private String phone;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String country;

	// Add Funds using saved card
	public AddFundsCommTask(int amount, String token, CommunicationHandler commHandler)
	{
		super(null, commHandler);
		this.amount = amount;
		this.cardToken = token;
	}

	// Add Funds using new card
	public AddFundsCommTask(String cardNumber, String cardCVV, String expiry, int amount, String email, String firstName, String lastName,
		String address, String city, String state, String zipcode, String country, String cardType, String phone, CommunicationHandler commHandler)
	{
		super(null, commHandler);
		this.amount = amount;
		this.cardNumber = cardNumber;
		this.cardCVV = cardCVV;
		this.cardExpiry = expiry;
		this.cardType = cardType;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phone = phone;
		this.address = address;
		this.city = city;
		this.state = state;
		this.zip = zipcode;
		this.country = country;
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
		return 2;
	}

	@Override
	public String getPath()
	{
		// Concatenates the enum itself, so the path depends on ServiceType's string form; with the
		// default enum form it is "v3/rewards/account/fund.json".
		return getResponseType() + "/rewards/account/fund.json";
	}

	@Override
	public boolean usesRawBody()
	{
		// Returns true because getPayload builds JSON rather than the key=value text the other
		// tasks build.
		return true;
	}

	@Override
	public String getPayload()
	{
		JsonObject payload = new JsonObject();
		payload.addProperty("amount", amount);

		// A blank or null token selects the new-card branch, so callers of the token constructor
		// must pass a real token; amount 50 with token T gives {"amount":50,"token":"T"}.
		if (!AppUtils.isBlankString(cardToken))
		{
			payload.addProperty("token", cardToken);
		}
		else
		{
			// Keys such as f_name and l_name are the field names sent to the service; renaming
			// them changes the request.
			payload.addProperty("creditCardNumber", cardNumber);
			payload.addProperty("creditCardExpiration", cardExpiry);
			payload.addProperty("creditCardSecurity", cardCVV);
			payload.addProperty("cardType", cardType);
			payload.addProperty("email", email);
			payload.addProperty("f_name", firstName);
			payload.addProperty("l_name", lastName);
			payload.addProperty("address", address);
			payload.addProperty("city", city);
			payload.addProperty("state", state);
			payload.addProperty("zip", zip);
			payload.addProperty("country", country);
			payload.addProperty("phone", phone);
		}

		return payload.toString();
	}

	@Override
	public void parseResponse(JsonObject feed)
	{
	}
}
