/*
 * Gives the database layer, through the DatabaseSettings interface, the mapping from entity
 * classes to table names, the database file name and the schema version. getEntityTables builds a
 * new map on each call, keyed by entity class with the table name as value, while getDatabaseName
 * and getVersion return constants. The three methods share no state, so they may be called in any
 * order.
 */
package com.evvivan.smartfleet;

import com.evvivan.smartfleet.dbobjects.AlertNotification;
import com.evvivan.smartfleet.dbobjects.AlertNotificationSoundConfig;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.BatteryVoltageRecord;
import com.evvivan.smartfleet.dbobjects.DriverCoachingVideo;
import com.evvivan.smartfleet.dbobjects.DtcStatus;
import com.evvivan.smartfleet.dbobjects.FirestoneService;
import com.evvivan.smartfleet.dbobjects.FormRecord;
import com.evvivan.smartfleet.dbobjects.GpsPoint;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.ImpactEvent;
import com.evvivan.smartfleet.dbobjects.Job;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.dbobjects.JobHistoryRecord;
import com.evvivan.smartfleet.dbobjects.JobMapping;
import com.evvivan.smartfleet.dbobjects.JobStatus;
import com.evvivan.smartfleet.dbobjects.Landmark;
import com.evvivan.smartfleet.dbobjects.LicenseIssuedState;
import com.evvivan.smartfleet.dbobjects.MobileUsage;
import com.evvivan.smartfleet.dbobjects.ObdDevice;
import com.evvivan.smartfleet.dbobjects.PairingHistory;
import com.evvivan.smartfleet.dbobjects.ProfilePicCache;
import com.evvivan.smartfleet.dbobjects.RewardRecord;
import com.evvivan.smartfleet.dbobjects.RewardAdminHistory;
import com.evvivan.smartfleet.dbobjects.SafetyCamCache;
import com.evvivan.smartfleet.dbobjects.SafetyCamDownloads;
import com.evvivan.smartfleet.dbobjects.SafetyCamVideoRequest;
import com.evvivan.smartfleet.dbobjects.ScoreTrend;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.dbobjects.ServiceMapping;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.dbobjects.SessionInfo;
import com.evvivan.smartfleet.dbobjects.Tag;
import com.evvivan.smartfleet.dbobjects.TimeCardUser;
import com.evvivan.smartfleet.dbobjects.TimeZoneInfo;
import com.evvivan.smartfleet.dbobjects.TimecardHistory;
import com.evvivan.smartfleet.dbobjects.TrackMeLink;
import com.evvivan.smartfleet.dbobjects.UserLiteRecord;
import com.evvivan.smartfleet.dbobjects.UserPreference;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.dbobjects.Workflow;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;

import app.chat.bot.BotMessage;
import app.chat.storage.EvvivanChatUser;
import app.chat.storage.SendbirdUser;
import app.chat.storage.SentFile;

import violation.FmfViolation;
import violation.PslViolation;
import violation.Violation;

import database.DatabaseSettings;

import java.util.HashMap;

public class DatabaseConfig implements DatabaseSettings
{
	@Override
	public HashMap getEntityTables()
	{
		// The variable is a raw HashMap, so the type arguments on the constructor do not limit
		// what is put in; Class keys and String values hold by convention only. A fresh map is
		// built on every call, so a caller may change the result without affecting later calls.
		HashMap map = new HashMap<Class, String>();

		// Keys are Class objects, so putting the same class twice would keep only the last table
		// name. Table names may repeat and their casing is mixed, so each string must be written
		// exactly as the table is named.
		map.put(UserRecord.class, "User");
		map.put(Score.class, "SCORE");
		map.put(VehicleRecord.class, "Vehicle");
		map.put(RewardRecord.class, "REWARD");
		map.put(ProfilePicCache.class, "PROFILE_PIC_CACHE");
		map.put(MobileUsage.class, "MOBILE_USAGE");
		map.put(UserPreference.class, "USER_PREF");
		map.put(PairingHistory.class, "PairingHistory");
		map.put(TimecardHistory.class, "TIMECARD_HISTORY");
		map.put(Tag.class, "TAGS");
		map.put(ScoreTrend.class, "SCORE_TRENDS");
		map.put(FormRecord.class, "FORMS");
		map.put(TrackMeLink.class, "TrackMeLink");
		map.put(GpsPoint.class, "GPS_BASIC_DATA");
		map.put(DtcStatus.class, "DTC_STATUS");
		map.put(BatteryVoltageRecord.class, "BatteryVoltage");
		map.put(GroupInfo.class, "GroupInfo");
		map.put(ObdDevice.class, "ObdDevice");
		map.put(Job.class, "JOB");
		map.put(JobContactRecord.class, "JobContact");
		map.put(JobStatus.class, "JobStatus");
		map.put(Landmark.class, "LANDMARK");
		map.put(Workflow.class, "WORKFLOW");
		map.put(JobHistoryRecord.class, "JobHistory");
		map.put(JobMapping.class, "JobMapping");
		map.put(AlertNotification.class, "AlertNotification");
		map.put(BotMessage.class, "BOT_MESSAGES");
		map.put(RewardAdminHistory.class, "RewardAdminHistory");
		map.put(TimeCardUser.class, "TimeCardUser");
		map.put(SafetyCamDownloads.class, "SafetyCamDownloads");
		map.put(SafetyCamCache.class, "SafetyCamCache");
		map.put(SafetyCamVideoRequest.class, "SafetyCamVideoRequest");
		map.put(EvvivanChatUser.class, "EVVIVAN_CHAT_USER");
		map.put(SendbirdUser.class, "SENDBIRD_USER");
		map.put(SentFile.class, "SB_SENT_FILES");
		map.put(DriverCoachingVideo.class, "DriverCoachingVideo");
		map.put(AlertNotificationSoundConfig.class, "AlertNotificationSoundConfig");
		map.put(SessionInfo.class, "SessionInfo");
		map.put(ImpactEvent.class, "ImpactEvent");
		// Violation, FmfViolation and PslViolation all map to the one Violation table, so rows of
		// the three classes share the same storage.
		map.put(Violation.class, "Violation");
		map.put(FmfViolation.class, "Violation");
		map.put(PslViolation.class, "Violation");
		map.put(UserLiteRecord.class, "UserLite");
		// Table names need not follow class names: ServiceAppointment is stored in
		// ScheduleServiceHistoryBean and ServiceMapping in FirestoneServiceMapping.
		map.put(ServiceAppointment.class, "ScheduleServiceHistoryBean");
		map.put(FirestoneService.class, "FirestoneService");
		map.put(ServiceMapping.class, "FirestoneServiceMapping");
		map.put(TimeZoneInfo.class, "TIMEZONE");
		map.put(LicenseIssuedState.class, "LicenseIssuedState");
        map.put(Asset.class, "Asset");
        map.put(EquipmentCategory.class, "EtCategory");
		return map;
	}

	@Override
	public String getDatabaseName()
	{
		return "evvivanFleet.db";
	}

	@Override
	public int getVersion()
	{
		// A fixed constant, not derived from the table map, so adding or changing entries above
		// leaves this number as it is unless it is edited here.
		return 59;
	}

}
