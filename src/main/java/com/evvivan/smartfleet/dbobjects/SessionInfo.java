/*
 * Records app usage sessions in the SessionInfo table and submits each start and end as an
 * AFM_SESSION_STAT message through CommunicationService. All state lives in the static
 * currentSession, and every static method holds the shared lock. startSession first closes
 * sessions left open by an earlier run, then opens and saves a new one. The Bluetooth counters and
 * the foreground pause and resume calls update that session in between. endSession computes
 * traffic, saves, submits and clears it. Calls made before startSession or after endSession find
 * currentSession null and do nothing.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.GenericSubmitCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.SessionInfoTask;
import com.evvivan.smartfleet.utility.MobileMessageType;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.BaseApplication;
import database.DatabaseEntity;
import database.DatabaseManager;

public class SessionInfo implements DatabaseEntity
{
   @SerializedName( "sessionId" )
   public long sessionId;
   @SerializedName( "userId" )
   public String userId;
   @SerializedName( "eventType" )
   public String sessionEventType;
   @SerializedName( "appVersion" )
   public String appVersion;
   @SerializedName( "phoneModel" )
   public String phoneModel;
   @SerializedName( "phoneSdk" )
   public String phoneSdk;
   /**
    * -1 marks a value not yet measured. An appTerminatedTimestamp still at -1 is what the startup
    * query APP_TERMINATE_TIME <= 0 treats as a session that was never ended.
    */
   @SerializedName( "appLaunchTimestamp" )
   public long appLaunchTimestamp = -1;
   @SerializedName( "appTerminatedTimestamp" )
   public long appTerminatedTimestamp = -1;
   @SerializedName( "dataSent" )
   public long dataSent = -1;
   @SerializedName( "dataReceived" )
   public long dataReceived = -1;
   @SerializedName( "batteryStart" )
   public int batteryStart = -1;
   @SerializedName( "batteryEnd" )
   public int batteryEnd = -1;
   /**
    * Holds only intervals already closed by pauseForeground. A running interval lives in
    * foregroundStartTime until then.
    */
   @SerializedName( "foregroundDuration" )
   public long foregroundDuration = 0l; // milliseconds
   /**
    * Stays -1 until the first event. The increment methods turn it into 1, not 0.
    */
   @SerializedName( "btConnects" )
   public int btConnects = -1;
   @SerializedName( "btErrors" )
   public int btErrors = -1;

   /**
    * transient keeps these out of Gson output, and toContentValues does not store them. They exist
    * only in the in-memory currentSession.
    */
   private transient long startTxBytes;
   private transient long startRxBytes;

   /**
    * Start of the running foreground interval in milliseconds. -1 after a pause means no interval
    * is open.
    */
   private transient long foregroundStartTime = 0;

   /**
    * Guards currentSession and its fields. Each static method takes this lock, so starting,
    * counting, foreground timing and ending do not interleave across threads.
    */
   private static final Object lock = new Object();

   /**
    * The one open session, or null before startSession and after endSession.
    */
   private static SessionInfo currentSession;

   public static void startSession() {

      synchronized (lock) {
         // end any sessions that may still be pending
         List<SessionInfo> lsessionInfoList = DatabaseManager.getInstance().query(SessionInfo.class, "APP_TERMINATE_TIME <= 0", "SESSION_ID DESC");

         for( SessionInfo sessionInfo : lsessionInfoList) {
            FileLogger.error("SessionInfo", "Found an open session. SessionId : " + sessionInfo.sessionId);

            // Each leftover gets the current battery reading and the current time as its end,
            // because its real exit time was not recorded. It is then saved, submitted, and
            // followed by its own snapshot send.
            sessionInfo.sessionEventType = SessionEventType.SESSION_END.name();
            sessionInfo.batteryEnd = Utils.getBatteryInfo()[0];
            sessionInfo.appTerminatedTimestamp = System.currentTimeMillis();
            // The start counters are not stored, so a leftover session's traffic is unknown.
            sessionInfo.dataReceived = -1;
            sessionInfo.dataSent = -1;

            DatabaseManager.getInstance().save( sessionInfo );

            CommunicationService.getInstance().enqueue( new GenericSubmitCommTask( MobileMessageType.AFM_SESSION_STAT, sessionInfo ) );

            new SessionInfoTask().sendSessionSnapshots();
         }
            // A new session opens after the loop whether or not any leftovers were found.
            SessionInfo sessionInfo = new SessionInfo();

            // The launch time in milliseconds doubles as SESSION_ID, the table key.
            sessionInfo.sessionId = System.currentTimeMillis();
            sessionInfo.userId = UserManager.getCurrentUser().userId;
            sessionInfo.sessionEventType = SessionEventType.SESSION_START.name();
            sessionInfo.appVersion = BaseApplication.getInstance().getBuildFlavor();
            sessionInfo.phoneModel = "Brand : " + Build.BRAND + ", Model : " + Build.MODEL;
            sessionInfo.phoneSdk = "SDK_Int : " + Build.VERSION.SDK_INT + ", Release : " + Build.VERSION.RELEASE;
            sessionInfo.batteryStart = Utils.getBatteryInfo()[0];
            sessionInfo.appLaunchTimestamp = System.currentTimeMillis();
            // Cumulative byte counts for this app's UID at launch. endSession subtracts them from
            // the counts at exit.
            sessionInfo.startRxBytes = TrafficStats.getUidRxBytes( Process.myUid() );
            sessionInfo.startTxBytes = TrafficStats.getUidTxBytes( Process.myUid() );

            // Foreground time is counted from launch, so the app counts as in the foreground until
            // the first pauseForeground.
            sessionInfo.foregroundStartTime = sessionInfo.appLaunchTimestamp;
            sessionInfo.foregroundDuration = 0;

            sessionInfo.btErrors = -1;
            sessionInfo.btConnects = -1;

            // Saved before currentSession is set, with APP_TERMINATE_TIME at -1. If the process
            // dies before endSession, the next startSession finds and closes this row.
            DatabaseManager.getInstance().save( sessionInfo );

            currentSession = sessionInfo;

            CommunicationService.getInstance().enqueue( new GenericSubmitCommTask( MobileMessageType.AFM_SESSION_STAT, sessionInfo ) );
      }
   }

   public static void incrementBtConnects()
   {
      synchronized( lock )
      {
         if( currentSession != null )
         {
            // The first connect moves the sentinel straight to 1 and later ones add one, giving
            // -1, 1, 2, 3.
            if( currentSession.btConnects == -1 )
            {
               currentSession.btConnects = 1;
            }
            else
            {
               currentSession.btConnects++;
            }

            // Saved on each increment so the count survives a process death.
            DatabaseManager.getInstance().save( currentSession );
         }
      }
   }

   public static void incrementBtErrors()
   {
      synchronized( lock )
      {
         if( currentSession != null )
         {
            // Follows the same sentinel rule as the connect counter: -1 becomes 1, then counts up.
            if( currentSession.btErrors == -1 )
            {
               currentSession.btErrors = 1;
            }
            else
            {
               currentSession.btErrors++;
            }

            DatabaseManager.getInstance().save( currentSession );
         }
      }
   }

   public static void pauseForeground()
   {
      synchronized ( lock )
      {
         if( currentSession != null )
         {
            // Counts only while an interval is open. Example: an interval started at 10000 and
            // paused at 13500 adds 3500 ms, and a second pause without a resume adds nothing.
            if( currentSession.foregroundStartTime > 0 )
            {
               currentSession.foregroundDuration += System.currentTimeMillis() - currentSession.foregroundStartTime;
               currentSession.foregroundStartTime = -1;

               DatabaseManager.getInstance().save( currentSession );
            }
         }
      }
   }

   public static void resumeForeground()
   {
      synchronized( lock )
      {
         if( currentSession != null )
         {
            // Opens an interval without saving, so nothing persisted changes until the next
            // pauseForeground. A resume during an open interval restarts it, and the unsaved time
            // since its start is not counted.
            currentSession.foregroundStartTime = System.currentTimeMillis();
         }
      }
   }

   public static void endSession() {
      synchronized (lock) {
         // end the last session
         if( currentSession != null )
         {
            // foregroundDuration is sent as it stands, so an interval still open at this point is
            // not added to it.
            currentSession.sessionEventType = SessionEventType.SESSION_END.name();
            currentSession.batteryEnd = Utils.getBatteryInfo()[0];
            currentSession.appTerminatedTimestamp = System.currentTimeMillis();
            // Traffic is the UID counter now minus the counter at launch. For example, 150000
            // received minus 100000 at launch gives 50000 bytes.
            currentSession.dataReceived = TrafficStats.getUidRxBytes( Process.myUid() ) - currentSession.startRxBytes;
            currentSession.dataSent = TrafficStats.getUidTxBytes( Process.myUid() ) - currentSession.startTxBytes;


            DatabaseManager.getInstance().save( currentSession );

            CommunicationService.getInstance().enqueue( new GenericSubmitCommTask( MobileMessageType.AFM_SESSION_STAT, currentSession ) );

            new SessionInfoTask().sendSessionSnapshots();

            // Cleared last, so later counter or foreground calls are ignored until the next
            // startSession.
            currentSession = null;
         }
      }
   }

   @Override
   public ContentValues toContentValues() {
      final ContentValues values = new ContentValues();
      // Only the serialized fields are written. foregroundStartTime and the start byte counters
      // are not stored.
      values.put( "SESSION_ID", sessionId );
      values.put( "USER_ID", userId );
      values.put( "SESSION_EVENT_TYPE", sessionEventType );
      values.put( "APP_VERSION", appVersion );
      values.put( "PHONE_MODEL", phoneModel );
      values.put( "PHONE_SDK", phoneSdk );
      values.put( "APP_LAUNCH_TIME", appLaunchTimestamp );
      values.put( "APP_TERMINATE_TIME", appTerminatedTimestamp );
      values.put( "DATA_SENT_BYTES", dataSent );
      values.put( "DATA_RECEIVED_BYTES", dataReceived );
      values.put( "BATTERY_START", batteryStart );
      values.put( "BATTERY_END", batteryEnd );
      values.put( "FOREGROUND_DURATION", foregroundDuration );
      values.put( "BT_CONNECT_COUNT", btConnects );
      values.put( "BT_ERROR_COUNT", btErrors );

      return values;
   }

   @Override
   public String getCreateTableSql()
   {
      // SESSION_ID alone is the key, matching getPrimaryKeyValues and getPrimaryKeyColumns.
      return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
      "SESSION_ID NUMBER NOT NULL, " +
      "USER_ID TEXT NOT NULL, " +
      "SESSION_EVENT_TYPE TEXT NOT NULL, " +
      "APP_VERSION TEXT NOT NULL, " +
      "PHONE_MODEL TEXT NOT NULL, " +
      "PHONE_SDK TEXT NOT NULL, " +
      "APP_LAUNCH_TIME NUMBER NOT NULL, " +
      "APP_TERMINATE_TIME NUMBER, " +
      "DATA_SENT_BYTES NUMBER, " +
      "DATA_RECEIVED_BYTES NUMBER, " +
      "BATTERY_START NUMBER, " +
      "BATTERY_END NUMBER, " +
      "FOREGROUND_DURATION NUMBER, " +
      "BT_CONNECT_COUNT NUMBER, " +
      "BT_ERROR_COUNT NUMBER, " +
      "PRIMARY KEY (SESSION_ID));";
   }

   @Override
   public SessionInfo fromCursor(final Cursor cursor) {
      // Returns a new object whose transient start counters stay 0. That is why startSession
      // reports -1 traffic for leftover rows instead of a difference.
      SessionInfo obj = new SessionInfo();
      obj.sessionId = cursor.getLong( cursor.getColumnIndexOrThrow( "SESSION_ID" ) );
      obj.userId = cursor.getString( cursor.getColumnIndexOrThrow( "USER_ID" ) );
      obj.sessionEventType = cursor.getString( cursor.getColumnIndexOrThrow( "SESSION_EVENT_TYPE" ) );
      obj.appVersion = cursor.getString( cursor.getColumnIndexOrThrow( "APP_VERSION" ) );
      obj.phoneModel = cursor.getString( cursor.getColumnIndexOrThrow( "PHONE_MODEL" ) );
      obj.phoneSdk = cursor.getString( cursor.getColumnIndexOrThrow( "PHONE_SDK" ) );
      obj.appLaunchTimestamp = cursor.getLong( cursor.getColumnIndexOrThrow( "APP_LAUNCH_TIME" ) );
      obj.appTerminatedTimestamp = cursor.getLong( cursor.getColumnIndexOrThrow( "APP_TERMINATE_TIME" ) );
      obj.dataSent = cursor.getLong( cursor.getColumnIndexOrThrow( "DATA_SENT_BYTES" ) );
      obj.dataReceived = cursor.getLong( cursor.getColumnIndexOrThrow( "DATA_RECEIVED_BYTES" ) );
      obj.batteryStart = cursor.getInt( cursor.getColumnIndexOrThrow( "BATTERY_START" ) );
      obj.batteryEnd = cursor.getInt( cursor.getColumnIndexOrThrow( "BATTERY_END" ) );
      obj.foregroundDuration = cursor.getLong( cursor.getColumnIndexOrThrow( "FOREGROUND_DURATION" ) );
      obj.btConnects = cursor.getInt( cursor.getColumnIndexOrThrow( "BT_CONNECT_COUNT" ) );
      obj.btErrors = cursor.getInt( cursor.getColumnIndexOrThrow( "BT_ERROR_COUNT" ) );

      return obj;
   }

   @Override
   public String getTableName() {
      return "SessionInfo";
   }

   @Override
   public boolean usesPrimaryKey()
   {
      return true;
   }

   @Override
   public Object[] getPrimaryKeyValues()
   {
      return ( new Object[] { sessionId } );
   }

   @Override
   public void onUpgrade( SQLiteDatabase db, int oldVer, int newVer )
   {
      // Databases older than schema 56 have the table dropped and rebuilt, which discards every
      // stored session. Newer versions keep the table as is.
      if( oldVer < 56 )
      {
         db.execSQL( "DROP TABLE IF EXISTS " + getTableName() );
         db.execSQL( getCreateTableSql() );
      }
   }

   @Override
   public String[] getPrimaryKeyColumns()
   {
      return ( new String[] {"SESSION_ID" } );
   }

   /**
    * Stored through name() in SESSION_EVENT_TYPE and sent as eventType.
    */
   enum SessionEventType
   {
      SESSION_START,
      SESSION_END
   }
}
