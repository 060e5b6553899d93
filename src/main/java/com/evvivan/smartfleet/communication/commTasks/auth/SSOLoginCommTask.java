/*
 * Logs in with an email and a Google SSO token against the auth service. The JSON body carries a
 * client id chosen by environment and requests a JWT. If the response's "data" is an array, it is
 * parsed into user profiles exposed through getUserProfiles; any other shape is passed to
 * UserManager as a login response.
 */
package com.evvivan.smartfleet.communication.commTasks.auth;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.PriorityRequest;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SSOLoginCommTask extends PriorityRequest
{

	private final String email;
	private final String ssoToken;
	/**
	 * Not final because parseResponse fills it after construction; it stays null unless the
	 * response carried a data array.
	 */
	private List<UserProfile> userProfiles;

	public SSOLoginCommTask(String emailId, String token, CommunicationHandler handler)
	{
		super("", handler);

		email = emailId;
		ssoToken = token;
	}

	@Override
	public NetworkUtils.ServiceType getResponseType()
	{
		return NetworkUtils.ServiceType.v3;
	}

	@Override
	public String getBaseUrl()
	{
		return CommunicationService.getInstance().getAuthUrl();
	}

	@Override
	public int getHttpMethod()
	{
		return 2;
	}

	@Override
	public String getPath()
	{
		return "oauth2/login/googleSSO/listUsers";
	}

	@Override
	public boolean usesRawBody()
	{
		return true;
	}

	@Override
	public String getPayload()
	{
		JsonObject object = new JsonObject();

		// Production and non-production environments send different client ids.
		if (AppUtils.isProdEnvironment())
		{
			object.addProperty("clientId", "YOUR_PROD_CLIENT_ID");
		}
		else
		{
			object.addProperty("clientId", "YOUR_TEST_CLIENT_ID");
		}

		object.addProperty("jwtRequired", Boolean.TRUE);
		object.addProperty("userName", email);
		object.addProperty("token", ssoToken);

		return object.toString();
	}

	@Override
	public void parseResponse(JsonObject response) throws CommunicationException
	{
		// An array is read as a list of profiles, and any other "data" shape is treated as a full
		// login response and saved.
		if (response.get("data").isJsonArray())
		{
			Gson gson = new Gson();

			Type type = new TypeToken<ArrayList<UserProfile>>() {}.getType();

			userProfiles = gson.fromJson(response.get("data").getAsJsonArray(), type);
		}
		else
		{
			UserManager.saveLoginResponse(response);
		}
	}

	/**
	 * Returns a raw List, which is null when no profile array was received.
	 */
	public List getUserProfiles()
	{
		return userProfiles;
	}

	public static class UserProfile
	{
		@SerializedName("firstName")
		public String firstName;
		@SerializedName("lastName")
		public String lastName;
		@SerializedName("userName")
		public String userName;
		@SerializedName("email")
		public String email;
		@SerializedName("failedLoginAttempts")
		public int failedLoginAttempts;
		@SerializedName("customerId")
		public String customerId;
		@SerializedName("subscribedProducts")
		public List<Object> subscribedProducts;

		/**
		 * Each part is trimmed and the joined result trimmed again. For example, firstName " Jo "
		 * and a null lastName build "Jo  ", which becomes "Jo"; both null give an empty string.
		 */
		public String getFullName()
		{
			StringBuilder name = new StringBuilder();
			name.append(firstName != null ? firstName.trim() : "").append(" ");
			name.append(lastName != null ? lastName.trim() : "").append(" ");
			return name.toString().trim();
		}
	}
}
