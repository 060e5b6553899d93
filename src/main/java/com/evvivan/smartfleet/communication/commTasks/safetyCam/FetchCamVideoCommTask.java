/*
 * Fetches one page of safety camera event videos for a time range, with optional filters added
 * before sending. Callers add user, vendor and event-type filters through the add methods, which
 * create their lists on first use. getPayload turns each non-empty list into a comma-joined
 * string. parseResponse maps the reply's "data" into SafetyCamVideos, appends them to the task's
 * list, takes the filtered total while no videos are held, and merges media links for new videos
 * that lack a requested video.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideos;
import com.evvivan.smartfleet.utility.EventType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.joda.time.DateTime;

@SuppressWarnings("unchecked")
public class FetchCamVideoCommTask extends CommunicationTask {

	private final long startTime;
	private final long endTime;
	/**
	 * Pages are 1-based: the constructor raises any value below 1, such as 0 or -3, to 1.
	 */
	private final int pageIndex;
	private int totalRecordCount;
	/**
	 * Null until the first parse. Later parses on the same task append to it, and getVideoList
	 * hands out this same list.
	 */
	private List<SafetyCamVideos> videoList;
	private ArrayList<String> vendorIds;
	private ArrayList<String> userIds;
	private ArrayList<String> vehicleIds;
	private ArrayList<String> eventTypes;
	private ArrayList<String> excludedEventTypes;

	public FetchCamVideoCommTask(long start, long end, int pageIndex, CommunicationHandler callback) {

		super(null, callback);

		this.startTime = start;
		this.endTime = end;

		if (pageIndex < 1) {
			pageIndex = 1;
		}

		this.pageIndex = pageIndex;
	}

	public void addUserId(String userId) {
		if (userIds == null) {
			userIds = new ArrayList<>();
		}
		userIds.add(userId);
	}

	public void addVendorId(Integer vendorId) {
		if (vendorIds == null) {
			vendorIds = new ArrayList<>();
		}
		vendorIds.add(vendorId.toString());
	}

	public int getTotalRecordCount() {
		return totalRecordCount;
	}

	public List<SafetyCamVideos> getVideoList() {
		return videoList;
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
		return getResponseType() + "/eventVideos.json";
	}

	@Override
	public boolean usesRawBody() {
		return true;
	}

	@Override
	public String getPayload() {

		JsonObject obj = new JsonObject();
		obj.addProperty("selectAll", true);
		obj.addProperty("onlyRisky", false);
		obj.addProperty("onlyTagged", false);
		obj.addProperty("page", pageIndex);
		// The page size is fixed at 100 records per request.
		obj.addProperty("limit", 100);
		// Joda renders both times in the default time zone with US locale on a 12-hour clock with
		// an AM/PM marker, so a local time of 14:05:09 appears as "02:05:09 PM" after the date
		// part.
		obj.addProperty("startTime", new DateTime(startTime).toString("YYYY-MM-dd hh:mm:ss aa", Locale.US));
		obj.addProperty("endTime", new DateTime(endTime).toString("YYYY-MM-dd hh:mm:ss aa", Locale.US));

		// Null or empty lists leave their key out, so a task with no filters sends only the seven
		// fixed fields above.
		if (this.eventTypes != null && !this.eventTypes.isEmpty()) {
			obj.addProperty("eventTypes", String.join(",", this.eventTypes));
		}
		if (this.excludedEventTypes != null && !this.excludedEventTypes.isEmpty()) {
			obj.addProperty("excludedEventTypes", String.join(",", this.excludedEventTypes));
		}
		if (this.vendorIds != null && !this.vendorIds.isEmpty()) {
			obj.addProperty("vendorIds", String.join(",", this.vendorIds));
		}
		if (this.userIds != null && !this.userIds.isEmpty()) {
			obj.addProperty("userIds", String.join(",", this.userIds));
		}
		if (this.vehicleIds != null && !this.vehicleIds.isEmpty()) {
			obj.addProperty("vehiclesIds", String.join(",", this.vehicleIds));
		}

		FileLogger.logInfo("FetchCamVideoCommTask", "Marshal data is : " + obj);

		return obj.toString();
	}

	@Override
	public void parseResponse(JsonObject responseObj) {

		if (videoList == null || videoList.isEmpty()) {
			// The total is read only while no videos are held, so a later page that adds to a
			// non-empty list keeps the first count.
			totalRecordCount = responseObj.get("recordsFiltered").getAsInt();
		}

		Type listType = new TypeToken<ArrayList<SafetyCamVideos>>() {
		}.getType();

		List<SafetyCamVideos> list = new Gson().fromJson(responseObj.get("data").getAsJsonArray(), listType);

		// The TypeToken names ArrayList, so Gson builds a growable list that can be kept directly
		// and extended by addAll on later pages.
		if (videoList == null) {
			videoList = list;
		}
		else {
			videoList.addAll(list);
		}

		// Only the newly parsed items are visited, so videos from earlier pages are not merged
		// again.
		for (SafetyCamVideos video : list) {
			if (!video.hasRequestedVideo()) {
				video.mergeMediaLinks();
			}
		}
	}

	public void addExcludedEventType(EventType eventType) {
		if (excludedEventTypes == null) {
			excludedEventTypes = new ArrayList<>();
		}
		excludedEventTypes.add(eventType.getValue());
	}

	public void addEventType(EventType eventType) {
		if (eventTypes == null) {
			eventTypes = new ArrayList<>();
		}
		eventTypes.add(eventType.getValue());
	}

	/**
	 * Appends to the same list as addEventType and keeps duplicates. An empty argument still
	 * creates the list but adds nothing, so no eventTypes key is sent.
	 */
	public void addEventTypes(List<EventType> eventTypeList) {
		if (eventTypes == null) {
			eventTypes = new ArrayList<>();
		}
		for (EventType eventType : eventTypeList) {
			eventTypes.add(eventType.getValue());
		}
	}
}
