/*
 * Routes chat text to a Watson Assistant v2 session on a dedicated worker thread and turns each
 * reply into stored chat items plus a Message for a UI-side Handler. A posted WatsonRunnable
 * stamps mRequestId with the current time, sends the text, then blocks its thread until
 * isProcessingRequest is cleared, which composeResponseMessage or a stale-request check does.
 * processWatsonResponse branches on the first returned intent: some branches answer from local
 * score tables, vehicle location or app settings, while others write values into the user-defined
 * context and call postToWatson again with the same intents so the assistant can finish its reply.
 * Most callbacks compare their captured requestId with mRequestId and drop their result when the
 * two differ, which is how cleanup, resetState and a newer request cancel work in flight.
 * bindHandler must run before setSessionFlag, since it creates the worker thread and request
 * handler.
 */
package app.chat.bot;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.ScoreCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.VehicleLocationCommTask;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.dbobjects.ScoreTrend;
import com.evvivan.smartfleet.ui.fragments.score.driver.SubscoreAdapter;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AveragingPeriod;

import database.DataQueryListener;
import database.DatabaseManager;

import com.evvivan.sendbird.utils.DateUtils;

import org.joda.time.DateTime;

import com.google.gson.internal.LazilyParsedNumber;
import com.ibm.cloud.sdk.core.http.Response;
import com.ibm.cloud.sdk.core.http.ServiceCallback;
import com.ibm.cloud.sdk.core.service.exception.UnauthorizedException;
import com.ibm.watson.assistant.v2.model.RuntimeIntent;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGeneric;
import com.ibm.watson.assistant.v2.model.MessageContext;
import com.ibm.watson.assistant.v2.model.MessageContextSkillDialog;
import com.ibm.watson.assistant.v2.model.MessageContextGlobal;
import com.ibm.watson.assistant.v2.model.MessageContextGlobalSystem;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeText;
import com.ibm.watson.assistant.v2.model.MessageContextSkills;
import com.ibm.watson.assistant.v2.model.MessageInput;
import com.ibm.watson.assistant.v2.model.MessageInputOptions;
import com.ibm.watson.assistant.v2.model.MessageResponse;
import com.ibm.watson.assistant.v2.model.MessageOptions;
import com.ibm.watson.assistant.v2.model.RuntimeEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ChatSessionHandler: the caller supplies the UI Handler through bindHandler and sends
 * user text through setSessionFlag, and each result is written to the BotMessageStore before a
 * Message goes to that Handler.
 */
public class WatsonInteractorImpl implements ChatSessionHandler {

	/**
	 * Global context from the latest reply, sent back with every follow-up through buildContext;
	 * it keeps its previous value when a reply carries no context, and gets an empty system part
	 * when still null.
	 */
	private MessageContextGlobal globalContext = null;
	/**
	 * Raw map of the main skill's user-defined variables; replaced on each reply, and the intent
	 * branches read keys such as "location" or "my_score" from it and write values into it before
	 * calling postToWatson again.
	 */
	private Map userDefinedContext = null;
	/**
	 * Worker thread whose looper runs WatsonRunnable; quit by cleanup and resetState, created by
	 * bindHandler.
	 */
	private HandlerThread handlerThread;
	/**
	 * Posts WatsonRunnable onto handlerThread; only assigned in bindHandler, so it stays null
	 * until that has run.
	 */
	private Handler requestHandler;
	/**
	 * Receives every composed response Message; its looper also runs the vehicle location
	 * callback.
	 */
	private Handler watsonResponseHandler;

	/**
	 * Suggestions string from the last reply's user-defined context, copied into each composed
	 * Message's bundle; reset to null at the start of each reply.
	 */
	private String lastSuggestions;
	/**
	 * True from the start of WatsonRunnable.run until a response Message is composed or a stale
	 * request is dropped; while true, the worker thread sits in the run loop and isReady reports
	 * true.
	 */
	boolean isProcessingRequest = false;

	/**
	 * Receives each bot reply in its display form (flag text, options, cards, attachments,
	 * suggestions) before the matching Message goes to watsonResponseHandler.
	 */
	private final BotMessageStore view;

	public WatsonInteractorImpl(BotMessageStore view) {
		this.view = view;
	}

	/**
	 * Builds the Message sent to watsonResponseHandler, with what set to 1, the text to speak in
	 * obj and the current suggestions under "suggestions" in its data bundle; building it also
	 * ends the current request by clearing isProcessingRequest.
	 */
	private Message composeResponseMessage(String voiceText) {

		FileLogger.debug("WatsonInteractorImpl", "composeResponseMessage thread id " + Thread.currentThread().getId());
		FileLogger.debug("WatsonInteractorImpl", "composeResponseMessage voiceText " + voiceText);

		Message msg = new Message();
		msg.what = 1;
		// obj stays null for null or empty text, which is what callers pass when skipUserInput is
		// false, so the receiver then gets a Message without text to speak.
		if(!TextUtils.isEmpty(voiceText))
			msg.obj = voiceText;


		Bundle bundle = new Bundle();
		bundle.putString("suggestions", lastSuggestions);

		msg.setData(bundle);
		// Clearing the flag here releases WatsonRunnable's wait loop, so each path that answers
		// the user must go through this method, unless a stale-request check clears the flag
		// instead.
		isProcessingRequest = false;
		return msg;
	}

	/**
	 * Wraps the current userDefinedContext as the main skill's variables and adds globalContext,
	 * so values written by the intent branches reach the assistant on the next postToWatson.
	 */
	final MessageContext buildContext() {

		MessageContextSkillDialog mainSkill = new MessageContextSkillDialog.Builder().userDefined(userDefinedContext).build();
		MessageContextSkills skills = new MessageContextSkills.Builder().mainSkill(mainSkill).build();
		return new MessageContext.Builder().skills(skills).global(globalContext).build();
	}


	/**
	 * Sends one message to the assistant and hands the reply to processWatsonResponse from the SDK
	 * callback. A null intents list marks a fresh user turn and sets restart on the input options;
	 * follow-ups pass the previous reply's intents and entities plus a context from buildContext.
	 * Each failure path saves an error flag in the view and sends a response Message, and
	 * skipUserInput decides whether that Message carries the error text to speak.
	 */
	final void postToWatson(final long requestId, final String text, MessageContext context, List<RuntimeIntent> intents, List<RuntimeEntity> entities, boolean skipUserInput) {

		FileLogger.debug("WatsonInteractorImpl", "postToWatson thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId );
		// A requestId that no longer matches mRequestId means cleanup, resetState or a newer
		// request has superseded this one; clearing the flag lets the waiting WatsonRunnable
		// return.
		if (mRequestId != requestId) {
			isProcessingRequest = false;
			return;
		}

		// With no network the user sees the no-network text and no session is requested.
		if (!NetworkUtils.isNetworkAvailable()) {
			view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_no_network_msg), false);
			watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_no_network_msg) : null));

			return;
		}

		String sessionId;

		try {
			// Fetching the session id can throw when the service rejects the credentials or the
			// call fails; both cases end the request with the server error text.
			sessionId = WatsonConversation.getInstance().getSessionId();
			FileLogger.debug("WatsonInteractorImpl", "postToWatson sessionId " + sessionId);

		} catch (UnauthorizedException unauthorizedException) {
			FileLogger.error("WatsonInteractorImpl", "generate session id UnauthorizedException ", unauthorizedException);
			view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error), false);
			watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error) : null));
			// Only the unauthorized case drops the shared WatsonConversation instance; other
			// runtime failures keep it.
			WatsonConversation.clearInstance();
			return;
		} catch (RuntimeException runtimeException) {
			FileLogger.error("WatsonInteractorImpl", "generate session id exception ", runtimeException);
			view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error), false);
			watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error) : null));
			return;
		}

		final MessageOptions.Builder messageOptionsbuilder = new MessageOptions.Builder(WatsonConversation.getAssistantId(), sessionId);

		// returnContext(true) asks the service to include the context in its reply, which
		// processWatsonResponse reads back into globalContext and userDefinedContext.
		MessageInputOptions.Builder runtimeOptionsBuilder = new MessageInputOptions.Builder().returnContext(true);
		// restart is set only for a fresh user turn (intents null, as WatsonRunnable passes);
		// follow-ups from the intent branches pass intents and so continue the dialog.
		if (intents == null)
			runtimeOptionsBuilder.restart(true);

		MessageInput.Builder inputBuilder = new MessageInput.Builder()
				.options(runtimeOptionsBuilder.build());


		if (intents != null)
			inputBuilder.intents(intents);

		if (entities != null)
			inputBuilder.entities(entities);

		// Text is added only when non-empty, so the top-n follow-up, which passes null, sends only
		// intents, entities and context.
		if (!TextUtils.isEmpty(text))
			inputBuilder.messageType("text").text(text);
		messageOptionsbuilder.input(inputBuilder.build());

		if (context != null)
			messageOptionsbuilder.context(context);

		MessageOptions request = messageOptionsbuilder.build();

		try {
			FileLogger.debug("WatsonInteractorImpl", "postToWatson 2 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId );
			// Checked again because fetching the session and building the request take time,
			// during which the request may have been superseded.
			if (mRequestId != requestId) {
				isProcessingRequest = false;
				return;
			}
			FileLogger.debug("WatsonInteractorImpl", "postToWatson before call to message execute ");
			// enqueue is asynchronous: this method returns right after it, and onResponse or
			// onFailure runs later on a thread the SDK chooses, not on the worker thread.
			WatsonConversation.getInstance().getAssistant().message(request).enqueue(new ServiceCallback<MessageResponse>() {
				@Override
				public void onResponse(Response<MessageResponse> response) {

					FileLogger.debug("WatsonInteractorImpl", "response " + response.getResult());
					FileLogger.debug("WatsonInteractorImpl", "postToWatson 3 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId " + requestId );
					if (mRequestId != requestId) {
						isProcessingRequest = false;
						return;
					}
					processWatsonResponse(requestId, response.getResult(), skipUserInput);
				}

				@Override
				public void onFailure(Exception e) {
					// Cleared before composing the error Message; composeResponseMessage clears it
					// again.
					isProcessingRequest = false;


					if (e instanceof UnauthorizedException) {
						FileLogger.error("WatsonInteractorImpl", "post to watson UnauthorizedException ", e);
						view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error), false);
						watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error) : null));
						WatsonConversation.clearInstance();
					} else {
						FileLogger.error("WatsonInteractorImpl", "post to watson exception ", e);
						view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error), false);
						watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error) : null));
					}
				}
			});

		} catch (UnauthorizedException unauthorizedException) {
			FileLogger.error("WatsonInteractorImpl", "post to watson UnauthorizedException ", unauthorizedException);
			view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error), false);
			watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error) : null));
			WatsonConversation.clearInstance();
			return;
		} catch (RuntimeException runtimeException) {
			FileLogger.error("WatsonInteractorImpl", "post to watson exception ", runtimeException);
			view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error), false);
			watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error) : null));
			return;
		}

		// Runs once the call is enqueued, not when the reply arrives, and is skipped on every
		// early return above.
		WatsonConversation.getInstance().setLastMessageTime(System.currentTimeMillis());
	}

	/**
	 * Turns one assistant reply into output. It replaces the stored contexts with those in the
	 * reply, reads the "skip_user_input" and "suggestions" variables, then switches on the
	 * lowercased name of the first returned intent, or "default" when there is none. Branches
	 * either save a view item and send a response Message, or write values into userDefinedContext
	 * and call postToWatson again with this reply's text, intents and entities. skipUserInput is
	 * the caller's speech choice and is passed through unchanged.
	 */
	private void processWatsonResponse(final long requestId, MessageResponse response, boolean skipUserInput) {

		String currentIntent = null;
		// Reset first so no key from an earlier reply survives into this one; if the reply has no
		// main-skill variables the map becomes empty below.
		clearUserDefinedContext();
		lastSuggestions = null;

		MessageContext context = response.getContext();
		// When the reply has no context, globalContext keeps the value from the previous reply
		// while userDefinedContext is still reset.
		if (context != null && context.skills() != null) {
			globalContext = context.global();
			MessageContextSkills skills = context.skills();
			if (skills != null) {
				MessageContextSkillDialog mainSkill = skills.mainSkill();
				if (mainSkill != null)
					userDefinedContext = mainSkill.userDefined();
			}
		}
		if (userDefinedContext == null) {
			userDefinedContext = new HashMap();
		}

		if (globalContext == null) {
			MessageContextGlobalSystem systemContext = new MessageContextGlobalSystem.Builder()
					.build();

			globalContext = new MessageContextGlobal.Builder().system(systemContext).build();
		}

		// the assistant's own flag, separate from whether the response is spoken
		boolean contextSkipUserInput = false;
		// The value is unboxed as a boolean, so the cast relies on the assistant storing a JSON
		// boolean under this key.
		if (userDefinedContext.containsKey("skip_user_input")) {
			contextSkipUserInput = (boolean) userDefinedContext.get("skip_user_input");
		}
		// The cast relies on the assistant storing a string under "suggestions".
		if (userDefinedContext.containsKey("suggestions")) {
			lastSuggestions = (String) userDefinedContext.get("suggestions");
		}
		// Only the first intent is used; e.g. intents [score, score-trend] route to the "score"
		// case.
		currentIntent = "default";
		if (response.getOutput().getIntents() != null && !response.getOutput().getIntents().isEmpty()) {
			currentIntent = response.getOutput().getIntents().get(0).intent();


		}
		FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse currentIntent " + currentIntent);
		FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse skipUserInput " + contextSkipUserInput);

		// check response for intent
		switch (currentIntent.toLowerCase()) {
			// Gated by the UTILITIES_WHERE_DID_I_PARK setting. With skip_user_input set, the
			// vehicle's last location is fetched, put into the context with an address when one
			// resolves, and sent back; otherwise the reply text is shown, with the context's
			// "location" attached when present.
			case "wdip":

				if (!AppSettings.getInstance().getBoolean("UTILITIES_WHERE_DID_I_PARK", false)) {

					view.saveFlag(AppNavigator.getInstance().getContext().getString(R.string.chatbot_wzat_package_unavailable), false);
					watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? AppNavigator.getInstance().getContext().getString(R.string.chatbot_wzat_package_unavailable) : null));
					break;
				}

				// Captured for the async callbacks below, which add "location" and "address" to
				// this map before buildContext wraps the field.
				final Map map = userDefinedContext;
				if (contextSkipUserInput) {
					// The callback runs on watsonResponseHandler's looper, so the location
					// handling and the follow-up postToWatson start on that handler's thread
					// rather than the worker thread.
					locationTask = new VehicleLocationCommTask(UserManager.getUserName(null), new CommunicationHandler(watsonResponseHandler.getLooper()) {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
								case 1:
									// vehicle location query succeeded

									FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 8 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId " + requestId);
									if (mRequestId != requestId) {
										isProcessingRequest = false;
										return;
									}

									VehicleLocationCommTask.TrackeeLocation location = locationTask.getVehicleLastLocation();
									if (location != null) {
										// Stored as "latitude,longitude", e.g. 12.5 and 77.25 give
										// "12.5,77.25"; the same string and the fix time are also
										// saved to preferences as the last trip end.
										map.put("location", location.getLatitude() + "," + location.getLongitude());

										AppPreferences.getInstance().putString("APP_LAST_TRIP_END_LOC", location.getLatitude() + "," + location.getLongitude());
										AppPreferences.getInstance().putLong("APP_LAST_TRIP_END_TIME", location.time);

										// The follow-up waits for address resolution; a null
										// address still sends the follow-up, just without
										// "address".
										ReverseGeocoder.getInstance().resolveAddress(location.getLatitude(), location.getLongitude(), new ReverseGeocoder.AddressCallback() {
											@Override
											public void onAddressResolved(GpsAddress address) {
												FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 9 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId " + requestId);
												if (mRequestId != requestId) {
													isProcessingRequest = false;
													return;
												}

												if (address != null) {

													String formattedAddress = address.getFormattedAddress();

													map.put("address", formattedAddress);
												}
												// Uses the first generic output's text; passing the
												// intents keeps restart off so the dialog continues
												// with the new variables.
												postToWatson(requestId, response.getOutput().getGeneric().get(0).text(), buildContext(),
														response.getOutput().getIntents(), response.getOutput().getEntities(), skipUserInput);
											}
										});
									} else {
										postToWatson(requestId, response.getOutput().getGeneric().get(0).text(), buildContext(),
												response.getOutput().getIntents(), response.getOutput().getEntities(), skipUserInput);
									}

									break;

								// A what of 0 from the location task leads to the follow-up
								// without any location in the context.
								case 0:

									FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 10 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
									if (mRequestId != requestId) {
										isProcessingRequest = false;
										return;
									}
									postToWatson(requestId, response.getOutput().getGeneric().get(0).text(), buildContext(),
											response.getOutput().getIntents(), response.getOutput().getEntities(), skipUserInput);
									break;

								default:
									// Other message codes go to the base handler.
									super.handleMessage(msg);
									break;
							}
						}
					});

					CommunicationService.getInstance().enqueue(locationTask);


				} else {

					FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 11 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
					if (mRequestId != requestId) {
						isProcessingRequest = false;
						return;
					}
					// Without skip_user_input the reply is final; a non-null "location" from the
					// assistant's context is attached to the bot text.
					if (userDefinedContext.containsKey("location") && userDefinedContext.get("location") != null) {
						view.saveBotText(response.getOutput().getGeneric().get(0).text(), (String) userDefinedContext.get("location"));
					} else {
						view.saveFlag(response.getOutput().getGeneric().get(0).text(), false);
					}
					watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? response.getOutput().getGeneric().get(0).text() : null));
				}
				break;
			case "score":

				// With skip_user_input and exactly one action in the output, score values are
				// loaded into the context and sent back; in all other cases the reply is displayed
				// below from the context values already present.
				if (contextSkipUserInput) {

					if (response.getOutput().getActions() != null && response.getOutput().getActions().size() == 1) {

						// When the SCORE setting is off, a zero score and the unavailable text are
						// sent to the assistant instead of real values.
						if (!AppSettings.getInstance().getBoolean("SCORE", false)) {
							userDefinedContext.put("my_score", 0);
							userDefinedContext.put("error_msg", BaseApplication.getAppContext().getString(R.string.chatbot_score_package_unavailable));
						} else {

							// The cast relies on numbers parsed from the reply context being
							// LazilyParsedNumber.
							LazilyParsedNumber myScore = (LazilyParsedNumber) userDefinedContext.get("my_score");
							// The database is skipped when the context already holds a positive
							// score and AppUtils.isOlderThan holds for the stored score-fetch time
							// against the whole minutes since the session started; e.g. a session
							// started 5 min 40 s ago gives 5.
							if (myScore != null && myScore.doubleValue() > 0
									&& AppUtils.isOlderThan(AppUtils.getLongPref(ApiEndpoint.SCORE, UserManager.getUserName("")),
									(int) ((System.currentTimeMillis() - WatsonConversation.getInstance().getSessionStartTime()) / (1000 * 60)))) {

								FileLogger.debug("WatsonInteractorImpl", "process Response score already present in context");

							} else {

								DatabaseManager dm = DatabaseManager.getInstance();
								String userId = UserManager.getCurrentUser().userId;
								// Reads the current user's rows; the first row's fleetScore
								// decides whether a score exists.
								ArrayList<Score> scoreList = dm.query(Score.class, "USER_ID='" + userId + "'");
								if (scoreList != null && !scoreList.isEmpty() && scoreList.get(0).fleetScore != null) {
									// if current score is available
									Score score = scoreList.get(0);
									userDefinedContext.put("error_msg", "");
									userDefinedContext.put("my_score", score.fleetScore.intValue());
									// Missing subscores are sent as 0; idle is sent as a double,
									// the others truncated by intValue, e.g. 87.9 becomes 87.
									userDefinedContext.put("distracted_score", score.distractedDrivingScore == null ? 0 : score.distractedDrivingScore.intValue());
									userDefinedContext.put("idle_score", score.idleScore == null ? 0 : score.idleScore.doubleValue());
									userDefinedContext.put("cornering_score", score.corneringScore == null ? 0 : score.corneringScore.intValue());
									userDefinedContext.put("acceleration_score", score.accelerationScore == null ? 0 : score.accelerationScore.intValue());
									userDefinedContext.put("speeding_score", score.speedingScore == null ? 0 : score.speedingScore.intValue());
									userDefinedContext.put("braking_score", score.brakingScore == null ? 0 : score.brakingScore.intValue());
									userDefinedContext.put("seatbelt_score", score.seatBeltScore == null ? 0 : score.seatBeltScore.intValue());

								} else {
									//score is not available
									CommunicationService.getInstance().enqueue(new ScoreCommTask(null));
									// With no stored score, a background score fetch is queued and
									// the assistant gets a zero score plus an explanatory message.
									userDefinedContext.put("my_score", 0);
									// The message is a plural resource chosen by the averaging
									// period from preferences, weekly when unset; the number
									// serves both for the plural choice and as the format
									// argument.
									int firstPeriodValue = AppPreferences.getInstance().getInt("SETTINGS_AVG_SCORE_PERIOD",
											AveragingPeriod.WEEKELY.avgPeriod());
									String emptyMsg = BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.score_empty_msg, firstPeriodValue, firstPeriodValue);
									userDefinedContext.put("error_msg", emptyMsg);
								}
							}
						}
						FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 1 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
						if (mRequestId != requestId) {
							isProcessingRequest = false;
							return;
						}
						// The break after this skips the display path below; the follow-up's reply
						// comes back through processWatsonResponse.
						postToWatson(requestId, response.getOutput().getGeneric().get(0).text(), buildContext(),
								response.getOutput().getIntents(), response.getOutput().getEntities(), skipUserInput);
						break;

					}
				}
				// If several "event-type" entities are present, the last one wins.
				String eventType = null;
				List<RuntimeEntity> entities = response.getOutput().getEntities();

				if (entities != null) {
					for (RuntimeEntity tmpEntity : entities) {
						if (tmpEntity.entity().equals("event-type")) {
							eventType = tmpEntity.value();
						}
					}
				}
				FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 2 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
				if (mRequestId != requestId) {
					isProcessingRequest = false;
					return;
				}
				// A zero or missing score shows plain text; a score with no event type shows the
				// score as an attachment; otherwise subscore cards are built.
				LazilyParsedNumber myScore = (LazilyParsedNumber) userDefinedContext.get("my_score");
				if (myScore == null || myScore.doubleValue() <= 0) {

					view.saveFlag(response.getOutput().getGeneric().get(0).text(), false);
				} else if (eventType == null) {

					view.saveAttachment(response.getOutput().getGeneric().get(0).text(), myScore.toString());
				} else {// subscore
					// Each card carries a fixed category code: 1 braking, 2 speeding, 3
					// acceleration, 4 idling, 5 distracted driving, 6 cornering, 7 seat belt;
					// "all" adds every category whose checks pass, e.g. with only acceleration
					// enabled, "all" yields codes 1, 2 and 3 when those scores are present.
					List<SubscoreAdapter.Subscore> subscores = new ArrayList<>();
					eventType = eventType.toLowerCase();
					boolean all = eventType.equals("all");
					if (all || eventType.equals("braking")) {
						LazilyParsedNumber brakingScore = (LazilyParsedNumber) userDefinedContext.get("braking_score");
						if (brakingScore != null)
							subscores.add(new SubscoreAdapter.Subscore(1, brakingScore.doubleValue()));
					}
					if (all || eventType.equals("speeding")) {
						LazilyParsedNumber speedingScore = (LazilyParsedNumber) userDefinedContext.get("speeding_score");
						if (speedingScore != null)
							subscores.add(new SubscoreAdapter.Subscore(2, speedingScore.doubleValue()));
					}
					// Categories from acceleration onward are also gated by their
					// enable.*.weightage settings, false when unset.
					if ((all || eventType.equals("acceleration")) && AppSettings.getInstance().getBoolean("enable.acceleration.weightage", false)) {
						LazilyParsedNumber accelerationScore = (LazilyParsedNumber) userDefinedContext.get("acceleration_score");
						if (accelerationScore != null)
							subscores.add(new SubscoreAdapter.Subscore(3, accelerationScore.doubleValue()));
					}
					if ((all || eventType.equals("idling")) && AppSettings.getInstance().getBoolean("enable.idling.weightage", false)) {
						LazilyParsedNumber idleScore = (LazilyParsedNumber) userDefinedContext.get("idle_score");
						if (idleScore != null)
							subscores.add(new SubscoreAdapter.Subscore(4, idleScore.doubleValue()));
					}
					if ((all || eventType.equals("distracted driving")) && AppSettings.getInstance().getBoolean("enable.distracted.driving.weightage", false)) {
						LazilyParsedNumber distractedScore = (LazilyParsedNumber) userDefinedContext.get("distracted_score");
						if (distractedScore != null)
							subscores.add(new SubscoreAdapter.Subscore(5, distractedScore.doubleValue()));
					}
					if ((all || eventType.equals("cornering")) && AppSettings.getInstance().getBoolean("enable.cornering.weightage", false)) {
						LazilyParsedNumber corneringScore = (LazilyParsedNumber) userDefinedContext.get("cornering_score");
						if (corneringScore != null)
							subscores.add(new SubscoreAdapter.Subscore(6, corneringScore.doubleValue()));
					}
					if ((all || eventType.equals("seat belt")) && AppSettings.getInstance().getBoolean("enable.seatBelt.weightage", false)) {
						LazilyParsedNumber seatbeltScore = (LazilyParsedNumber) userDefinedContext.get("seatbelt_score");
						if (seatbeltScore != null)
							subscores.add(new SubscoreAdapter.Subscore(7, seatbeltScore.doubleValue()));
					}

					view.saveCards(response.getOutput().getGeneric().get(0).text(), subscores);
				}
				// Sent after whichever of the three view calls ran.
				watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? response.getOutput().getGeneric().get(0).text() : null));
				break;

			// Leaderboard answers. emptyMsg collects a message to show instead of a ranking and is
			// shown at the end of the case; branches that show a ranking break out early.
			case "score-leaderboard":
				String emptyMsg = null;
				if (!AppSettings.getInstance().getBoolean("SCORE", false)) {

					emptyMsg = AppNavigator.getInstance().getContext().getString(R.string.chatbot_score_package_unavailable);

				} else if (!AppSettings.getInstance().getBoolean("SCORE_ALLOW_COMPARE", false)) {
					emptyMsg = AppNavigator.getInstance().getContext().getString(R.string.chatbot_score_comparison_unavailable);

				}
				if (emptyMsg == null) {

					String qualifier = null;
					entities = response.getOutput().getEntities();

					if (entities != null) {
						for (RuntimeEntity tmpEntity : entities) {
							// Lowercased "ranking-type" value, last one wins; null, "worst",
							// "best" and "top-n" are handled below.
							if (tmpEntity.entity().equals("ranking-type")) {
								qualifier = tmpEntity.value().toLowerCase();
							}
						}
					}
					FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 5 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
					if (mRequestId != requestId) {
						isProcessingRequest = false;
						return;
					}
					// "worst" shows the assistant's own text without reading the database.
					if (qualifier != null && qualifier.equals("worst")) {
						view.saveFlag(response.getOutput().getGeneric().get(0).text(), false);
						watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? response.getOutput().getGeneric().get(0).text() : null));
						break;
					}

					DatabaseManager dm = DatabaseManager.getInstance();
					// Rank ascending, so index 0 is the top-ranked driver.
					ArrayList<Score> scores = dm.queryOrdered(Score.class, null, "RANK ASC");
					FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 6 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
					if (mRequestId != requestId) {
						isProcessingRequest = false;
						return;
					}
					// Nothing ranked locally: a score fetch is queued and the empty-comparison
					// text is shown.
					if (scores == null || scores.size() == 0) {// no ranks present in db

						CommunicationService.getInstance().enqueue(new ScoreCommTask(null));
						emptyMsg = BaseApplication.getAppContext().getString(R.string.chatbot_score_comparison_empty);
					} else {
						// Comparison scope from preferences, group when unset; it picks the label
						// and the empty message below.
						boolean isGroupLeaderboard = AppPreferences.getInstance().getBoolean("SETTINGS_COMPARE_WITH_GROUP", true);


						// A single row belonging to the current user leaves nobody to compare
						// with.
						if (scores.size() == 1 && UserManager.getCurrentUser().userId.equals(scores.get(0).userId)) {// only current users score is in db

							if (!isGroupLeaderboard) {
								emptyMsg = BaseApplication.getAppContext().getString(R.string.score_empty_company);

							} else {
								emptyMsg = BaseApplication.getAppContext().getString(R.string.score_empty_group);
							}

						} else {

							if (qualifier == null) {// no ranking type given: show the top five
								// e.g. 3 rows give 3 options, 12 rows give 5.
								int n = Math.min(scores.size(), 5);

								view.saveOptions(response.getOutput().getGeneric().get(0).text(), new ArrayList<>(scores.subList(0, n)));
								watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? response.getOutput().getGeneric().get(0).text() : null));
								break;
							} else if (qualifier.equals("best")) {
								// Joins first and last name with a space only when both are
								// non-empty; e.g. only a last name gives the last name alone, and
								// both empty give "".
								String bestDriverScoreName = "";
								bestDriverScoreName += TextUtils.isEmpty(scores.get(0).firstName) ? "" : scores.get(0).firstName;
								bestDriverScoreName += TextUtils.isEmpty(scores.get(0).lastName) ? "" : (bestDriverScoreName.isEmpty() ? "" : " ") + scores.get(0).lastName;

								// The format string takes the group or company label first and the
								// driver name second.
								String output = String.format(BaseApplication.getAppContext().getString(R.string.chatbot_score_comparison_best_driver),
										isGroupLeaderboard ? BaseApplication.getAppContext().getString(R.string.chatbot_score_comparison_group_label) : BaseApplication.getAppContext().getString(R.string.chatbot_score_comparison_company_label),
										bestDriverScoreName);

								view.saveOptions(output, new ArrayList<>(scores.subList(0, 1)));
								watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? output : null));
								break;

							} else if (qualifier.equals("top-n")) {
								// Without skip_user_input, the count comes from "topNCountResult"
								// in the context; with it, the row count is put into the context
								// as "topRankerSize" and sent back in a follow-up with no text.
								int topRankerSize = -1;

								if (!contextSkipUserInput) {

									if (userDefinedContext.containsKey("topNCountResult")
											&& userDefinedContext.get("topNCountResult") != null) {
										topRankerSize = ((LazilyParsedNumber) userDefinedContext.get("topNCountResult")).intValue();
									}

									// A missing count (-1) shows all rows; otherwise it is capped
									// at the row count, e.g. 8 requested from 5 rows shows 5, and
									// 3 shows 3.
									topRankerSize = topRankerSize < 0 ? scores.size() : Math.min(topRankerSize, scores.size());
									view.saveOptions(response.getOutput().getGeneric().get(0).text(), new ArrayList<>(scores.subList(0, topRankerSize)));
									watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? response.getOutput().getGeneric().get(0).text() : null));
									break;
								} else {
									userDefinedContext.put("topRankerSize", scores.size());

									// emptyMsg stays null on this path, so nothing is shown at the
									// end of the case and the follow-up's reply answers instead.
									postToWatson(requestId, null, buildContext(),
											response.getOutput().getIntents(), response.getOutput().getEntities(), skipUserInput);
								}
							}
						}

					}
				}

				// Reached by the empty-message paths and the top-n follow-up; only a non-null
				// emptyMsg produces output here.
				FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 7 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
				if (mRequestId != requestId) {
					isProcessingRequest = false;
					return;
				}
				if (emptyMsg != null) {

					view.saveFlag(emptyMsg, false);
					watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? emptyMsg : null));
				}
				break;

			// Hands the reply text and the "customer_care_phone" value from the context to
			// saveUserText.
			case "general_connect_to_agent":
				FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 12 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
				if (mRequestId != requestId) {
					isProcessingRequest = false;
					return;
				}
				view.saveUserText(response.getOutput().getGeneric().get(0).text(), (String) userDefinedContext.get("customer_care_phone"));

				watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? response.getOutput().getGeneric().get(0).text() : null));
				break;
			// Score trend over a date range taken from the context, gated by the SCORE setting and
			// by a current score existing for the user.
			case "score-trend":
				boolean showScoreTrend = AppSettings.getInstance().getBoolean("SCORE", false);

				if (!showScoreTrend) {
					view.saveFlag(AppNavigator.getInstance().getContext().getString(R.string.chatbot_score_package_unavailable), false);
					watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? AppNavigator.getInstance().getContext().getString(R.string.chatbot_score_package_unavailable) : null));
					break;
				}
				DatabaseManager dm = DatabaseManager.getInstance();
				String userId = UserManager.getCurrentUser().userId;
				ArrayList<Score> scoreList = dm.query(Score.class, "USER_ID='" + userId + "'");
				FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 3 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
				if (mRequestId != requestId) {
					isProcessingRequest = false;
					return;
				}
				// A missing row or fleetScore queues a score fetch and shows the empty-trend text
				// instead of querying trends.
				if (scoreList == null || scoreList.isEmpty() || scoreList.get(0).fleetScore == null) {
					// if current score is not available

					CommunicationService.getInstance().enqueue(new ScoreCommTask(null));
					view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_score_trends_empty), false);
					watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_score_trends_empty) : null));
					break;
				}

				// numberOfDays, startDate and endDate come from the assistant's context; missing
				// keys leave 0 or null.
				int numberOfDays = 0;
				LazilyParsedNumber num = (LazilyParsedNumber) userDefinedContext.get("numberOfDays");
				if (num != null)
					numberOfDays = num.intValue();

				String startDate = null;
				if (userDefinedContext.containsKey("startDate"))
					startDate = (String) userDefinedContext.get("startDate");

				String endDate = null;
				if (userDefinedContext.containsKey("endDate"))
					endDate = (String) userDefinedContext.get("endDate");
				DateTime startTime, endTime;

				// Range choice in order: both dates give the start of the first day to 23:59:59 of
				// the last; only startDate gives that one day; numberOfDays n gives midnight n
				// days back until now; otherwise the last 7 days the same way. E.g. n = 3 on a
				// Thursday afternoon gives Monday 00:00 to now.
				if (startDate != null && endDate != null) {

					startTime = DateUtils.getStartOfTheDay(DateTime.parse(startDate));
					endTime = DateUtils.getStartOfTheDay(DateTime.parse(endDate)).plusHours(24).minusSeconds(1);
				} else if (startDate != null) {

					startTime = DateUtils.getStartOfTheDay(DateTime.parse(startDate).withTimeAtStartOfDay());
					endTime = startTime.plusHours(24).minusSeconds(1);

				} else if (numberOfDays > 0) {

					endTime = new DateTime(System.currentTimeMillis());
					startTime = endTime.minusDays(numberOfDays).withTimeAtStartOfDay();
				} else {
					endTime = new DateTime(System.currentTimeMillis());
					startTime = endTime.minusDays(7).withTimeAtStartOfDay();
				}

				// Rejects a start more than 89 days back, an end more than three months back, or a
				// start after now.
				if (startTime.getMillis() - DateTime.now().minusDays(89).getMillis() < 0
						|| endTime.getMillis() - DateTime.now().minusMonths(3).getMillis() < 0
						|| startTime.getMillis() - DateTime.now().getMillis() > 0) {

					view.saveFlag(AppNavigator.getInstance().getContext().getString(R.string.chatbot_score_trend_date_range_err), false);
					watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? AppNavigator.getInstance().getContext().getString(R.string.chatbot_score_trend_date_range_err) : null));
					break;
				}
				// An end after now is accepted only when it falls on the current day.
				// The end is then pinned to now.
				if (endTime.getMillis() - DateTime.now().getMillis() > 0) {

					// Compares year and day of year, so an end later today passes and one on a
					// later day fails.
					if (endTime.getYear() != DateTime.now().getYear() || endTime.getDayOfYear() != DateTime.now().getDayOfYear()) {

						view.saveFlag(AppNavigator.getInstance().getContext().getString(R.string.chatbot_score_trend_date_range_err), false);
						watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? AppNavigator.getInstance().getContext().getString(R.string.chatbot_score_trend_date_range_err) : null));
						break;
					}
					endTime = DateTime.now();
				}
				dm = DatabaseManager.getInstance();

				// Start inclusive, end exclusive, both epoch milliseconds compared against the
				// DATE column.
				String where = "DATE >= " + startTime.getMillis() + " AND DATE < " + endTime.getMillis();

				// Runs asynchronously; the response Message is sent from the listener, so the
				// worker keeps waiting until a result, cancellation or error arrives.
				dm.queryAsync(ScoreTrend.class, where, "DATE DESC", null, new DataQueryListener() {
					@Override
					public void onQueryResult(ArrayList dataList) {// list is in descending order
						FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse 4 thread id " + Thread.currentThread().getId() + " ,mRequestId "  + mRequestId + " ,requestId" + requestId);
						if (mRequestId != requestId) {
							isProcessingRequest = false;
							return;
						}

						view.saveSuggestions(response.getOutput().getGeneric().get(0).text(), dataList);
						watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? response.getOutput().getGeneric().get(0).text() : null));
					}

					@Override
					public void onQueryCancelled() {
						// Cancellation and error both show the server error text, as a failed
						// assistant call would.
						if (mRequestId != requestId) {
							isProcessingRequest = false;
							return;
						}
						view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error), false);
						watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error) : null));
					}

					@Override
					public void onQueryError(Exception e) {
						FileLogger.error("WatsonInteractorImpl", "score trend query exception ", e);
						if (mRequestId != requestId) {
							isProcessingRequest = false;
							return;
						}
						view.saveFlag(BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error), false);
						watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? BaseApplication.getAppContext().getString(R.string.chatbot_runtime_server_error) : null));
					}
				});
				break;
			default:
				// Every RuntimeResponseGenericRuntimeResponseTypeText entry is shown and sent separately, in order.
				boolean textSent = false;
				if (response.getOutput() != null) {
					List<RuntimeResponseGeneric> messages = response.getOutput().getGeneric();
					if (messages != null && !messages.isEmpty()) {
						for (RuntimeResponseGeneric genericResponse : messages) {

							if (genericResponse instanceof RuntimeResponseGenericRuntimeResponseTypeText) {
								view.saveFlag(genericResponse.text(), false);
								watsonResponseHandler.sendMessage(composeResponseMessage(skipUserInput ? genericResponse.text() : null));
								textSent = true;
							}
						}
					}
				}
				// Sends a Message without text when no text entry existed, so the request still
				// ends and the worker thread is released.
				if (!textSent)
					watsonResponseHandler.sendMessage(composeResponseMessage(null));
				break;
		}
		FileLogger.debug("WatsonInteractorImpl", "processWatsonResponse finish skipUserInput " + contextSkipUserInput);
	}

	/**
	 * One queued user turn. run stamps mRequestId with the current time, sends the text as a fresh
	 * turn, then polls every 100 ms until isProcessingRequest is cleared, keeping the worker
	 * thread busy so later posts wait behind it.
	 */
	private class WatsonRunnable implements Runnable {
		private final String text;
		private final boolean skipUserInput;

		WatsonRunnable(String text, boolean skipUserInput) {
			this.text = text;
			this.skipUserInput = skipUserInput;
		}

		@Override
		public void run() {
			FileLogger.debug("WatsonInteractorImpl", "WatsonRunnable run " + Thread.currentThread().getId());
			isProcessingRequest = true;
			mRequestId = System.currentTimeMillis();
			postToWatson(mRequestId, text, null, null, null, skipUserInput);
			// Holds the looper so a runnable posted meanwhile cannot start before this request
			// ends or is superseded.
			while (isProcessingRequest) {
				try {
					FileLogger.debug("WatsonInteractorImpl", "WatsonRunnable isProcessingRequest " + isProcessingRequest);
					Thread.sleep(100);
				} catch (final InterruptedException ignored) {
					FileLogger.debug("WatsonInteractorImpl", "WatsonRunnable InterruptedException");
					// Restores the interrupt status and leaves the loop by clearing the flag.
					Thread.currentThread().interrupt();
					isProcessingRequest = false;
				}
			}
		}
	}

	/**
	 * Last posted runnable, kept so removeCallbacks can drop it before it starts.
	 */
	private WatsonRunnable mWatsonRunnable;

	/**
	 * Clears the user-defined context.
	 */
	private void clearUserDefinedContext() {
		userDefinedContext = null;
	}

	/**
	 * Used when the previous request is stuck: ends the old thread and session, creates a new
	 * worker thread for the same response handler, and posts the text there.
	 */
	private void restartHandlerThreadAndPost(final String text, final boolean skipUserInput) {
		FileLogger.debug("WatsonInteractorImpl", "restartHandlerThreadAndPost text " + text);
		// cleanup nulls handlerThread, so bindHandler below always creates a new thread and
		// requestHandler points at its looper before the post.
		cleanup();
		bindHandler(watsonResponseHandler);
		mWatsonRunnable = new WatsonRunnable(text, skipUserInput);
		requestHandler.post(mWatsonRunnable);
	}

	/**
	 * Stops the worker thread, drops the Watson session and sets up a new worker thread.
	 */
	@Override
	public void resetState() {
		FileLogger.debug("WatsonInteractorImpl", "resetConversation requestHandler " + requestHandler);
		// Zero matches no requestId, so each pending callback that checks it drops its result.
		mRequestId = 0l;
		if (requestHandler != null && mWatsonRunnable != null) {
			requestHandler.removeCallbacks(mWatsonRunnable);
		}
		// quit stops the looper after the current message; a runnable already in its wait loop
		// keeps polling the shared flag.
		if (handlerThread != null) {
			if (handlerThread.isAlive())
				handlerThread.quit();
			handlerThread = null;
		}

		// Clearing runs on a separate thread so the caller does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reset the session instance to null regardless of failure/success.
				WatsonConversation.clearInstance();
			}
		}).start();

		// Creates the replacement worker thread, reusing the current response handler.
		bindHandler(watsonResponseHandler);
	}

	/**
	 * Stores the handler that receives response Messages and starts the worker thread when none is
	 * alive; a live thread is kept, so a repeat call only swaps the response handler.
	 */
	@Override
	public void bindHandler(Handler watsonResponseHandler) {
		FileLogger.debug("WatsonInteractorImpl", "setup thread id " + Thread.currentThread().getId());
		FileLogger.debug("WatsonInteractorImpl", "setup watsonResponseHandler " + watsonResponseHandler);
		FileLogger.debug("WatsonInteractorImpl", "setup mHandlerThread " + handlerThread);
		this.watsonResponseHandler = watsonResponseHandler;
		// keep the worker thread if it is still running
		if (handlerThread != null) {
			if (handlerThread.isAlive()) {
				FileLogger.debug("WatsonInteractorImpl", "setup mHandlerThread isAlive true");
				return;
			}
		}
		handlerThread = new HandlerThread("watsonInteractorThread");
		handlerThread.start();
		requestHandler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Returns true while a request is in flight.
	 */
	@Override
	public boolean isReady() {
		return isProcessingRequest;
	}

	/**
	 * Cancels pending results via mRequestId, drops the queued runnable, quits the worker thread
	 * and ends the Watson session on a background thread; it creates no new thread, so bindHandler
	 * must run before the next setSessionFlag.
	 */
	@Override
	public void cleanup() {
		mRequestId = 0l;
		if (requestHandler != null && mWatsonRunnable != null) {
			requestHandler.removeCallbacks(mWatsonRunnable);
		}
		FileLogger.debug("WatsonInteractorImpl", "cleanup mHandlerThread " + handlerThread);
		if (handlerThread != null) {
			FileLogger.debug("WatsonInteractorImpl", "cleanup mHandlerThread isAlive " + handlerThread.isAlive());
			if (handlerThread.isAlive()) {
				handlerThread.quit();
				FileLogger.debug("WatsonInteractorImpl", "cleanup mHandlerThread quit success ");
			}
			handlerThread = null;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// End the session off the calling thread.
				WatsonConversation.getInstance().endSession();
			}
		}).start();
	}

	/**
	 * Start time in epoch milliseconds of the current request, or 0 when none is valid; callbacks
	 * compare their captured id with it, and setSessionFlag uses it to measure how long the
	 * current request has run.
	 */
	long mRequestId;

	/**
	 * Kept as a field so the location callback can read the task's result; replaced on each
	 * location request.
	 */
	VehicleLocationCommTask locationTask;

	/**
	 * Entry point for a user turn. A queued runnable that has not started is removed; a request
	 * running longer than 30 seconds gets a fresh worker thread; a younger one is superseded by
	 * zeroing mRequestId, after which the new runnable runs on the same thread once the old one
	 * ends. requestHandler is used without a null check, so bindHandler must have run.
	 */
	@Override
	public void setSessionFlag(final String text, final boolean skipUserInput) {
		FileLogger.debug("WatsonInteractorImpl", "postToWatson text " + text);
		FileLogger.debug("WatsonInteractorImpl", "postToWatson thread id " + Thread.currentThread().getId());
		FileLogger.debug("WatsonInteractorImpl", "postToWatson mWatsonRunnable " + mWatsonRunnable);
		if (mWatsonRunnable != null) {
			requestHandler.removeCallbacks(mWatsonRunnable);
		}
		FileLogger.debug("WatsonInteractorImpl", "postToWatson isProcessingRequest " + isProcessingRequest);
		// if the previous request has been running for more than 30 seconds,
		// restart the worker thread and post the new request there.
		if (isProcessingRequest) {
			long timeDiff = System.currentTimeMillis() - mRequestId;
			FileLogger.debug("WatsonInteractorImpl", "postToWatson timeDiff " + timeDiff);
			// e.g. a request stamped 45000 ms ago gives timeDiff 45000 > 30000 and triggers the
			// restart; an mRequestId of 0 means it was already superseded, so no restart.
			if (mRequestId > 0 && timeDiff > 30 * 1000) {
				mRequestId = 0l;
				restartHandlerThreadAndPost(text, skipUserInput);
				return;
			}
			// Supersedes the running request; its next id check clears isProcessingRequest, and
			// the new runnable, queued behind it, then starts.
			mRequestId = 0l;
		}
		mWatsonRunnable = new WatsonRunnable(text, skipUserInput);
		requestHandler.post(mWatsonRunnable);

	}
}
