/*
 * Maps one diagnostic trouble code record to and from a row of the DTC_STATUS SQLite table, one
 * row per code and VIN pair. The annotated public fields are filled by Gson from JSON. The
 * vehicle, status, server flag and time are set through the setters before a save.
 * toContentValues, fromCursor and getCreateTableSql all use the same column names. The key methods
 * return those names and values in the same order.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class DtcStatus implements DatabaseEntity
{
   /**
    * status, vin and serverCalled have no SerializedName, so they do not come from the JSON. All
    * three are NOT NULL columns, so they must be set through the setters before the row is saved.
    */
   private String status;
   private String vin;
   private String serverCalled;

   /**
    * Stored in DATE_TIME, a NOT NULL INTEGER column. If setDateTime is never called, it keeps the
    * long default of 0.
    */
   private long dateTime;

   @SerializedName( value = "code" )
   public String dtcCode;

   @SerializedName( value = "desc" )
   public String title;

   @SerializedName( value = "detailedDesc" )
   public String description;

   @SerializedName( value = "causes" )
   public String causes;

   @SerializedName( value = "symptoms" )
   public String symptoms;

   @SerializedName( value = "occurrence" )
   public String occurrence;

   @SerializedName( value = "severityLevel" )
   public int severityLevel;

   @SerializedName( value = "repairImp" )
   public int repairImpact;

   @Override
   public ContentValues toContentValues()
   {
      // Keys here must match the columns in getCreateTableSql and fromCursor, so a renamed column
      // has to change in all three places.
      final ContentValues values = new ContentValues();
      values.put( "DTC_CODE", dtcCode );
      values.put( "VIN", vin );
      values.put( "DATE_TIME", dateTime );
      values.put( "STATUS", status );
      values.put( "IS_SERVER_CALLED", serverCalled );
      values.put( "TITLE", title );
      values.put( "DESCRIPTION", description );
      values.put( "CAUSES", causes );
      values.put( "SYMPTOMS", symptoms );
      values.put( "OCCURRENCE", occurrence );
      values.put( "SEVERITY_LEVEL", severityLevel );
      values.put( "REPAIR_IMP", repairImpact );

      return values;
   }

   @Override
   public String getCreateTableSql()
   {
      // Code and VIN together form the key, so the same code reported for two vehicles gives two
      // separate rows.
      return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
      "DTC_CODE TEXT NOT NULL, " +
      "VIN TEXT NOT NULL, " +
      "DATE_TIME INTEGER NOT NULL, " +
      "STATUS TEXT NOT NULL, " +
      "IS_SERVER_CALLED TEXT NOT NULL, " +
      "TITLE TEXT, " +
      "DESCRIPTION TEXT, " +
      "CAUSES TEXT, " +
      "SYMPTOMS TEXT, " +
      "OCCURRENCE TEXT, " +
      "SEVERITY_LEVEL INTEGER, " +
      "REPAIR_IMP INTEGER, " +
      "PRIMARY KEY (DTC_CODE, VIN));";
   }

   @Override
   public DtcStatus fromCursor( Cursor cursor )
   {
      // Builds a fresh instance and leaves the receiver untouched. The cursor must already sit on
      // a row, and getColumnIndexOrThrow throws IllegalArgumentException if a column is absent.
      DtcStatus dtcStatus = new DtcStatus();

      dtcStatus.dtcCode = cursor.getString( cursor.getColumnIndexOrThrow( "DTC_CODE" ) );
      dtcStatus.vin = cursor.getString( cursor.getColumnIndexOrThrow( "VIN" ) );
      dtcStatus.dateTime = cursor.getLong( cursor.getColumnIndexOrThrow( "DATE_TIME" ) );
      dtcStatus.status = cursor.getString( cursor.getColumnIndexOrThrow( "STATUS" ) );
      dtcStatus.serverCalled = cursor.getString( cursor.getColumnIndexOrThrow( "IS_SERVER_CALLED" ) );
      dtcStatus.title = cursor.getString( cursor.getColumnIndexOrThrow( "TITLE" ) );
      dtcStatus.description = cursor.getString( cursor.getColumnIndexOrThrow( "DESCRIPTION" ) );
      dtcStatus.causes = cursor.getString( cursor.getColumnIndexOrThrow( "CAUSES" ) );
      dtcStatus.symptoms = cursor.getString( cursor.getColumnIndexOrThrow( "SYMPTOMS" ) );
      dtcStatus.occurrence = cursor.getString( cursor.getColumnIndexOrThrow( "OCCURRENCE" ) );
      dtcStatus.severityLevel = cursor.getInt( cursor.getColumnIndexOrThrow( "SEVERITY_LEVEL" ) );
      dtcStatus.repairImpact = cursor.getInt( cursor.getColumnIndexOrThrow( "REPAIR_IMP" ) );

      return dtcStatus;
   }

   public long getDateTime()
   {
      return dateTime;
   }

   @Override
   public String getTableName()
   {
      return "DTC_STATUS";
   }

   public String getStatus()
   {
      return status;
   }

   @Override
   public boolean usesPrimaryKey()
   {
      return true;
   }

   @Override
   public Object[] getPrimaryKeyValues()
   {
      // The order matches getPrimaryKeyColumns, with the code first and then the VIN.
      return new Object[] {dtcCode, vin};
   }

   @Override
   public void onUpgrade( SQLiteDatabase db, int oldVer, int newVer )
   {
   }

   @Override
   public String[] getPrimaryKeyColumns()
   {
      return ( new String[] {"DTC_CODE", "VIN"} );
   }

   public String getVin()
   {
      return vin;
   }

   public void setServerCalled( final String isServerCalled )
   {
      this.serverCalled = isServerCalled;
   }

   public void setDateTime( final long dateTime )
   {
      this.dateTime = dateTime;
   }

   public void setStatus( final String status )
   {
      this.status = status;
   }

   public void setVin( final String vin )
   {
      this.vin = vin;
   }
}
