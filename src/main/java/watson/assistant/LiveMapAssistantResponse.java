/*
 * Turns assistant MessageResponse results into chat events posted to a MutableLiveData, choosing
 * the event type by the lowercased intent. The nested models carry extra display fields: TimeModel
 * and its two subclasses turn optional date and time strings into a millisecond instant, and
 * LiveMapAddressModel carries a place name, a capped radius and a geocoded location. The address
 * intent takes two passes: with skipUserInput set it writes the distance unit and limit into the
 * user context and sends a follow-up query; otherwise it reads those values back and posts the
 * model only after ReverseGeocoder calls back.
 */
package watson.assistant;

import com.ibm.watson.assistant.v2.model.MessageResponse;
import com.ibm.watson.assistant.v2.model.RuntimeEntity;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeOption;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeText;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import androidx.lifecycle.MutableLiveData;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.internal.LazilyParsedNumber;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;
import chatbot.ChatCallback;
import chatbot.ChatResponseEvent;
import chatbot.ChatResponseHandler;
import chatbot.Conversation;

public class LiveMapAssistantResponse extends ChatResponseHandler {

	public LiveMapAssistantResponse(ChatCallback listener, Conversation conversation, MutableLiveData liveData) {
		super(listener, conversation, liveData);
	}

	@Override
	public void handleResponse(long id, MessageResponse response) {
		// Delegates first; intent, responseText, userContext, entities, skipUserInput and the
		// other fields read below are inherited, not declared in this class.
		super.handleResponse(id, response);
		FileLogger.debug("LiveMapAssistantResponse", "processWatsonResponse currentIntent " + intent);
		FileLogger.debug("LiveMapAssistantResponse", "processWatsonResponse skipUserInput " + skipUserInput);
		switch(intent.toLowerCase()) {
			case "lastactive":
				LastActiveModel lastActiveModel = new LastActiveModel(responseText, RuntimeResponseGenericRuntimeResponseTypeText.class);
				lastActiveModel.date = (String) userContext.get("date");
				lastActiveModel.time = (String) userContext.get("time");
				lastActiveModel.setTitle("Last Active");
				liveData.postValue(lastActiveModel);
				break;
			case "ignition":
				String ignitionStatus = null;
				if (entities != null) {
					// When several ignition-status entities are present the last one wins; its
					// value is lowercased so the comparison below ignores case.
					for (RuntimeEntity entity : entities) {
						if (entity.entity().equalsIgnoreCase("ignition-status")) {
							ignitionStatus = entity.value().toLowerCase();
						}
					}
				}
				FileLogger.debug("LiveMapAssistantResponse", "processWatsonResponse ignition entity " + ignitionStatus);
				// With no matching entity the status defaults to "on", so ignitionOn is true and
				// the title reads "Ignition on"; any other value, such as "off", gives false.
				if (ignitionStatus == null)
					ignitionStatus = "on";
				IgnitionModel ignitionModel = new IgnitionModel(responseText, RuntimeResponseGenericRuntimeResponseTypeText.class);
				ignitionModel.ignitionOn = ignitionStatus.equals("on");
				ignitionModel.date = (String) userContext.get("date");
				ignitionModel.time = (String) userContext.get("time");
				ignitionModel.setTitle("Ignition " + ignitionStatus);
				liveData.postValue(ignitionModel);
				break;
			case "address":
				if (skipUserInput) {
					// Any stored setting other than MILES is treated as kilometres: MILES gives
					// "miles" and a limit of 50, anything else "kilo metres" and 80.
					String distanceUnit = AppSettings.getInstance()
							.getString("distance", "MILES");
					userContext.put("distanceUnit", (distanceUnit.equals("MILES") ? "miles" : "kilo metres"));
					userContext.put("distanceMaxLimit", distanceUnit.equals("MILES") ? 50 : 80);
					// The context is written back before sendQuery so the follow-up query carries
					// distanceUnit and distanceMaxLimit; no event is posted on this pass.
					conversation.setUserDefinedContext(userContext);
					listener.sendQuery(id, null, conversation.getContext(),
							response.getOutput().getIntents(),
							response.getOutput().getEntities(), null);
				} else {
					// Numbers read back from the context are cast to LazilyParsedNumber; without a
					// limit the branch ends and nothing is posted.
					Number distanceMaxLimit = ((LazilyParsedNumber) userContext.get("distanceMaxLimit"));
					if (distanceMaxLimit == null) {
						break;
					}
					double limit = distanceMaxLimit.doubleValue();
					// Without a place name a plain text event is posted and no lookup is made.
					if (userContext.get("locName") == null) {
						liveData.postValue(new ChatResponseEvent(responseText, RuntimeResponseGenericRuntimeResponseTypeText.class, true));
						break;
					}
					LiveMapAddressModel addressModel = new LiveMapAddressModel(responseText, RuntimeResponseGenericRuntimeResponseTypeText.class);
					addressModel.locName = (String) userContext.get("locName");
					Number number = (LazilyParsedNumber) userContext.get("radius");
					// A missing radius falls back to the limit, and a larger one is clamped:
					// radius 120 with limit 50 becomes 50.
					if (number != null) {
						addressModel.radius = number.doubleValue();
					} else {
						addressModel.radius = limit;
					}
					if (addressModel.radius > limit) {
						addressModel.radius = limit;
					}
					FileLogger.debug("LiveMapAssistantResponse", "address locName " + addressModel.locName);
					FileLogger.debug("LiveMapAssistantResponse", "address radius " + addressModel.radius);
					addressModel.setTitle("Near " + addressModel.locName);
					// The lookup reports back through a callback, so the address model is posted
					// from onAddressReceived rather than here.
					ReverseGeocoder.getInstance().fetchAddress(addressModel.locName,
							address -> onAddressReceived(addressModel, address));
				}
				break;
			case "general_agent_capabilities":
				// Capability answers post an option-type event carrying the inherited description
				// and options.
				ChatResponseEvent chatResponseEvent = new ChatResponseEvent(responseText,
						RuntimeResponseGenericRuntimeResponseTypeOption.class, true);
				chatResponseEvent.setDescription(description);
				chatResponseEvent.setEntities(options);
				liveData.postValue(chatResponseEvent);
				break;
			case "suggestion":
				ChatResponseEvent event = new ChatResponseEvent(responseText, RuntimeResponseGenericRuntimeResponseTypeText.class, true);
				event.setOptions(responseLines);
				liveData.postValue(event);
				break;
			default:
				liveData.postValue(new ChatResponseEvent(responseText, RuntimeResponseGenericRuntimeResponseTypeText.class, true));
		}
	}

	/**
	 * Posts the model whether or not an address was found; location stays null when the geocoder
	 * returns null. postValue may be called from a background thread.
	 */
	private void onAddressReceived(LiveMapAddressModel addressModel, GpsAddress address) {
		if (address != null) {
			FileLogger.debug("LiveMapAssistantResponse",
					"onAddressReceived address " + address.getFormattedAddress());
			FileLogger.debug("LiveMapAssistantResponse", "onAddressReceived lat " + address.getLatitude());
			FileLogger.debug("LiveMapAssistantResponse", "onAddressReceived lng " + address.getLongitude());
			double latitude = address.getLatitude();
			double longitude = address.getLongitude();
			addressModel.location = new LatLng(latitude, longitude);
		}
		liveData.postValue(addressModel);
	}

	/**
	 * Base for events carrying an optional date string (yyyy-MM-dd) and time string (HH:mm:ss),
	 * from which getDateTimeMillis derives a millisecond instant.
	 */
	public abstract static class TimeModel extends ChatResponseEvent {
		String date;
		String time;
		long dateTimeMillis = 0;

		public TimeModel(String responseText, Class type) {
			super(responseText, type, false);
		}

		/**
		 * Results above zero are cached, so later changes to date or time do not change what this
		 * returns.
		 */
		public long getDateTimeMillis() {
			if (dateTimeMillis > 0) {
				return dateTimeMillis;
			}
			DateTimeFormatter
					displayFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
			DateTimeFormatter
					timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
			DateTimeFormatter
					dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			BaseDateTime dateTime;
			// Four cases: both blank gives the start of today in the default zone; only a date
			// gives that day's start; only a time gives today's start plus its second of day, so
			// 01:30:00 adds 5400 seconds; both are parsed together with the combined pattern. A
			// string not matching its pattern makes parseDateTime throw IllegalArgumentException.
			if (AppUtils.isBlankString(date) && AppUtils.isBlankString(time)) {
				dateTime = DateTime.now().withZone(DateTimeZone.getDefault()).withTimeAtStartOfDay();
			} else if (AppUtils.isBlankString(time)) {
				dateTime = displayFormatter.parseDateTime(date).withZone(DateTimeZone.getDefault()).withTimeAtStartOfDay();
			} else if (AppUtils.isBlankString(date)) {
				dateTime = DateTime.now().withZone(DateTimeZone.getDefault()).withTimeAtStartOfDay()
						.plusSeconds(timeFormatter.parseDateTime(time).withZone(DateTimeZone.getDefault()).getSecondOfDay());
			} else {
				dateTime = dateTimeFormatter.parseDateTime(date + " " + time)
						.withZone(DateTimeZone.UTC);
			}
			FileLogger.debug("LiveMapAssistantResponse", "LastActiveModel getDateTimeMillis dateTime " + dateTime);
			dateTimeMillis = dateTime.getMillis();
			FileLogger.debug("LiveMapAssistantResponse", "LastActiveModel getDateTimeMillis dateTimeMillis " + dateTimeMillis);
			return dateTimeMillis;
		}
	}

	public static class LastActiveModel extends TimeModel {
		public LastActiveModel(String responseText, Class type) {
			super(responseText, type);
		}

		/**
		 * Unlike the base, the both-blank case is recomputed on every call instead of being served
		 * from the cache, so it follows the current day.
		 */
		@Override
		public long getDateTimeMillis() {
			if (AppUtils.isBlankString(date) && AppUtils.isBlankString(time)) {
				dateTimeMillis = DateTime.now().withZone(DateTimeZone.getDefault()).withTimeAtStartOfDay().getMillis();
			} else {
				dateTimeMillis = super.getDateTimeMillis();
			}
			return dateTimeMillis;
		}
	}

	public static class IgnitionModel extends TimeModel {
		boolean ignitionOn;

		public IgnitionModel(String responseText, Class type) {
			super(responseText, type);
		}

		public boolean isIgnitionOn() {
			return ignitionOn;
		}

		/**
		 * Returns 0 when both date and time are blank, so callers get no instant rather than
		 * today's start; ignitionOn itself is set by handleResponse.
		 */
		@Override
		public long getDateTimeMillis() {
			if (AppUtils.isBlankString(date) && AppUtils.isBlankString(time)) {
				dateTimeMillis = 0;
			} else {
				dateTimeMillis = super.getDateTimeMillis();
			}
			return dateTimeMillis;
		}
	}

	/**
	 * Event for a place query; radius is already capped by handleResponse and location is filled
	 * only after a geocode that returns an address.
	 */
	public static class LiveMapAddressModel extends ChatResponseEvent {
		String locName;
		Double radius;
		LatLng location;

		public LiveMapAddressModel(String responseText, Class type) {
			super(responseText, type, false);
		}

		public LatLng getLocation() {
			return location;
		}

		public Double getRadius() {
			return radius;
		}
	}
}
