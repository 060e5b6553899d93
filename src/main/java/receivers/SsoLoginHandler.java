/*
 * Runs SSO login and logout requests that arrive as intents and reports every outcome through a
 * VolleyCallback, with errors wrapped as a CommunicationException code inside a VolleyError. Login
 * checks the intent, posts the received token to the SSO endpoint, clears any prior session, saves
 * the response and, if the fleet subscription flag is set, moves on to EULA, onboarding or session
 * start. The token of a successful login is stored in preferences, and logout proceeds only for
 * that same token. Navigation steps re-check that the caller's task is still current.
 */
package receivers;

import android.app.Activity;
import android.content.Intent;

import app.AppNavigator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.pair.CurrentPairingCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AuthJsonRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.fragments.auth.EULAFragment;
import com.evvivan.smartfleet.ui.fragments.auth.UserOnBoardingFragment;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

/**
 * Handles SSO login and logout requests received through intents.
 */
public class SsoLoginHandler
{
	/**
	 * True only when the navigator has a current activity whose task id equals the given one; with
	 * no activity it answers false.
	 */
	private boolean isCurrentTask(int taskId)
	{
		Activity activity = AppNavigator.getInstance().getCurrentActivity();
		return activity == null ? false : taskId == activity.getTaskId();
	}

	private void continueLoginFlow(final int currentTaskId, final VolleyCallback callback)
	{
		// Each step re-checks the task so that a login finishing after the user moved to another
		// task shows no screens there.
		if (!isCurrentTask(currentTaskId))
		{
			return;
		}

		UserManager.setUserConfirmed(true);

		AppNavigator.getInstance().clearBackStack();
		AppNavigator.getInstance().hideProgress();

		// Accepted EULA and finished first setup start the session and answer the callback
		// directly; accepted EULA without setup shows onboarding, and otherwise the EULA screen is
		// shown, each screen being handed the callback.
		if (UserManager.hasEulaAccepted() && isCurrentTask(currentTaskId))
		{
			if (UserManager.isFirstSetupDone() && isCurrentTask(currentTaskId))
			{
				UserManager.startSession(true);
				callback.onResponse(null);
			}
			else if (isCurrentTask(currentTaskId))
			{
				UserOnBoardingFragment fragment = new UserOnBoardingFragment();
				fragment.setCompletionListener(callback);
				AppNavigator.getInstance().showFragment(fragment, false);
			}
		}
		else if (isCurrentTask(currentTaskId))
		{
			EULAFragment eulaFragment = new EULAFragment(true);
			eulaFragment.setListener(callback);
			AppNavigator.getInstance().showFragment(eulaFragment, false);
		}
	}

	/**
	 * Called when user invokes SSO login.
	 *
	 * @param intent Intent received.
	 */
	public void handleLogin(final Intent intent, final int currentTaskId, final VolleyCallback callback)
	{
		// A null intent fails with code -106 before any progress is shown, so nothing needs
		// hiding.
		if (intent == null)
		{
			FileLogger.error("SSOReceiver", "Received null intent. Returning.");
			callback.onError(new VolleyError(new CommunicationException(-106,
						"Intent is null")));
			return;
		}

		AppNavigator.getInstance().showProgress(R.string.login_signing_msg);

		try
		{
			final String action = intent.getAction();
			FileLogger.info("SSOReceiver", "Received Action : " + action);

			// Only the login action is accepted; any other action hides progress and fails with
			// -106.
			if (!"com.evvivan.smartfleet.ACTION_SSO_LOGIN".equals(action))
			{
				AppNavigator.getInstance().hideProgress();
				callback.onError(new VolleyError(new CommunicationException(-106,
							"Unknown Action")));
				return;
			}
			final String uuid = intent.getStringExtra("uuid");

			if (Utils.isBlankString(uuid))
			{
				FileLogger.error("SSOReceiver", "Received empty uuid : Returning");
				AppNavigator.getInstance().hideProgress();
				callback.onError(new VolleyError(new CommunicationException(-101,
						"Received empty token.")));
				return;
			}

			try
			{
				// The body is a JSON object holding the token under encryptedToken; only its key
				// names are logged, not the token.
				final JSONObject json = new JSONObject();
				json.put("encryptedToken", uuid);

				FileLogger.debug("SSOReceiver", "json prepared with keys : " + json.names());

				AuthJsonRequest request = new AuthJsonRequest(1,
						CommunicationService.getInstance().getSsoUrl(), new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						FileLogger.debug("SSOReceiver", "Response received.");
						try
						{
							// A blank body, a null parse result and a code containing 401, such as
							// "401" or "HTTP 401", all fail as an unknown user with -102.
							if (Utils.isBlankString(response))
							{
								AppNavigator.getInstance().hideProgress();
								callback.onError(new VolleyError(new CommunicationException(-102,
										"Can't find a user for given UUID.")));
								return;
							}

							// getAsJsonObject throws when the reply is not a JSON object, which
							// lands in the catch below as -105.
							JsonObject resJson = JsonParser.parseString(response).getAsJsonObject();

							if (resJson == null)
							{
								AppNavigator.getInstance().hideProgress();
								callback.onError(new VolleyError(new CommunicationException(-102,
										"Can't find a user for given UUID.")));
								return;
							}

							if (resJson.has("code") && !resJson.get("code").isJsonNull() && resJson.get("code").getAsString().contains("401"))
							{
								AppNavigator.getInstance().hideProgress();
								callback.onError(new VolleyError(new CommunicationException(-102,
										"Can't find a user for given UUID.")));
								return;
							}

							// Any existing session is logged out before the task check, so it is
							// cleared even when the flow then stops because the task changed.
							UserManager.performLogout(null, null, false, false, -1, true);

							if (!isCurrentTask(currentTaskId))
							{
								return;
							}

							UserManager.saveLoginResponse(resJson);
							// This stored token is what handleLogout compares against.
							AppPreferences.getInstance().putString("APP_INTENT_SSO_LOGIN_KEY", uuid);
							FileLogger.info("SSOReceiver", "User logged in successfully.");

							if (isCurrentTask(currentTaskId))
							{
								// The subscription flag is read only after the login response has
								// been saved.
								if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false))
								{
									UserManager.setUserInfoDownloaded(true);

									// Only drivers, and only with pairing enabled, queue a
									// CurrentPairingCommTask before continuing.
									if (UserManager.getUserRole() == UserType.DRIVER && Utils.isVehiclePairingEnabled())
									{
										CommunicationService.getInstance().enqueue(new CurrentPairingCommTask());
									}

									continueLoginFlow(currentTaskId, callback);
								}
								else
								{
									// Without a subscription the stored token is removed and the
									// downloaded and confirmed flags are reset before failing with
									// -104.
									AppPreferences.getInstance().remove("APP_INTENT_SSO_LOGIN_KEY");
									UserManager.setUserInfoDownloaded(false);
									UserManager.setUserConfirmed(false);

									FileLogger.error("SSOReceiver", "No product is subscribed.");
									AppNavigator.getInstance().hideProgress();

									callback.onError(new VolleyError(new CommunicationException(-104,
											"User doesn't have any active product subscription.")));
								}
							}
						}
						catch (Exception e)
						{
							FileLogger.error("SSOReceiver", "Error parsing response. Can't login.", e);
							AppNavigator.getInstance().hideProgress();
							callback.onError(new VolleyError(new CommunicationException(-105,
									"There seems to be something wrong with server. Please contact Fleetco.")));
						}
					}
				}, new Response.ErrorListener()
				{
					// Transport failures hide progress, report -105 and log the error to analytics
					// against the SSO URL.
					@Override
					public void onErrorResponse(VolleyError error)
					{
						FileLogger.error("SSOReceiver", "Error while calling sso login api.", error);
						AppNavigator.getInstance().hideProgress();
						callback.onError(new VolleyError(new CommunicationException(-105,
								"Server communication failed. Please contact Fleetco.")));
						AnalyticsUtils.getInstance().logError(CommunicationService.getInstance().getSsoUrl(), error);
					}
				})
				{
					@Override
					public byte[] getBody()
					{
						// String.getBytes() with no charset encodes with the platform default
						// charset.
						return json.toString().getBytes();
					}
				};
				Utils.getRequestQueue().add(request);
			}
			catch (Exception e)
			{
				FileLogger.error("SSOReceiver", "Exception while calling sso login.", e);
				callback.onError(new VolleyError(new CommunicationException(-106,
						"Looks like you found a bug. Please contact Fleetco.")));
			}
		}
		catch (Exception e)
		{
			// Catches failures outside the request setup, such as from reading the intent, and
			// reports -106 with the exception's message.
			callback.onError(new VolleyError(new CommunicationException(-106, "Unknown Error : " + e.getMessage())));
			FileLogger.error("SSOReceiver", "Error in Local SSO.", e);
		}
	}

	/**
	 * Called to log out the user that logged in through SSO.
	 *
	 * @param intent Intent received.
	 */
	public void handleLogout(Intent intent, VolleyCallback callback)
	{
		try
		{
			if (intent == null)
			{
				FileLogger.error("SSOReceiver", "Received null intent. Returning.");
				callback.onError(new VolleyError(new CommunicationException(-106,
						"Intent is null")));
				return;
			}

			final String action = intent.getAction();
			FileLogger.info("SSOReceiver", "Received Action : " + action);

			// Logout shows no progress; it accepts only the logout action and a non-blank token,
			// failing with -106 or -101.
			if (!"com.evvivan.smartfleet.ACTION_SSO_LOGOUT".equals(action))
			{
				callback.onError(new VolleyError(new CommunicationException(-106,
						"Unknown Action")));
				return;
			}

			final String uuid = intent.getStringExtra("uuid");

			if (Utils.isBlankString(uuid))
			{
				FileLogger.error("SSOReceiver", "Received empty uuid : Returning");
				callback.onError(new VolleyError(new CommunicationException(-101,
						"UUID should not be empty.")));
				return;
			}

			final String storedUUD = AppPreferences.getInstance().getString("APP_INTENT_SSO_LOGIN_KEY", null);
			FileLogger.debug("SSOReceiver", "Stored UUID present : " + (storedUUD != null));

			// The token must equal the one saved by a successful login; with none stored, equals
			// returns false and the request fails with -102.
			if (!uuid.equals(storedUUD))
			{
				FileLogger.error("SSOReceiver", "Stored key doesn't match the received uuid.");
				callback.onError(new VolleyError(new CommunicationException(-102,
						"Please send UUID which was used for login.")));
				return;
			}

			// Only after the match does the default logout run, and success is reported with a
			// null response.
			UserManager.logoutDefault(true, false);

			callback.onResponse(null);
		}
		catch (Exception e)
		{
			callback.onError(new VolleyError(new CommunicationException(-106, "Unknown Error : " + e.getMessage())));
			FileLogger.error("SSOReceiver", "Error in Local SSO.", e);
		}
	}
}
