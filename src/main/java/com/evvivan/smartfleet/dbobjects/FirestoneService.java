/*
 * A maintenance service that Gson reads from a server reply and that is kept in the SQLite table
 * FirestoneService, one row per service id. Gson fills the private fields through the
 * SerializedName keys. toContentValues and fromCursor convert between those fields and the table's
 * columns, whose names must match the CREATE TABLE text exactly. The one getServiceId answers both
 * ServiceItem and ServiceType.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import database.DatabaseEntity;

public class FirestoneService implements DatabaseEntity, Serializable, ServiceItem, ServiceType
{
   @SerializedName( value = "serviceId" )
   private String serviceId;

   @SerializedName( value = "title" )
   private String title;

   @SerializedName( value = "description" )
   private String description;

   @SerializedName( value = "defaultServiceTime" )
   private String defaultServiceTime;

   @SerializedName( value = "defaultCost" )
   private String defaultCost;

   @SerializedName( value = "serviceIdAsAddon" )
   private String serviceIdAsAddon;

   @SerializedName( value = "primary" )
   private boolean primary;

   @SerializedName( value = "recommended" )
   private boolean recommended;

   @Override
   public ContentValues toContentValues()
   {
      final ContentValues values = new ContentValues();
      values.put( "SVC_ID", serviceId );
      values.put( "TITLE", title );
      values.put( "DESC", description );
      values.put( "SVC_TIME", defaultServiceTime );
      values.put( "COST", defaultCost );
      values.put( "SVC_ID_ADD_ON", serviceIdAsAddon );
      // SQLite has no boolean type, so both flags go in as 1 or 0, and fromCursor reads any
      // non-zero value back as true.
      values.put( "IS_PRIMARY", primary ? 1 : 0 );
      values.put( "RECOMMENDED", recommended ? 1 : 0 );

      return values;
   }

   @Override
   public String getCreateTableSql()
   {
      // SVC_ID is the primary key, so the table holds at most one row per service id. IF NOT
      // EXISTS lets this statement run again without failing when the table already exists.
      return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
      "SVC_ID TEXT NOT NULL, " +
      "TITLE TEXT, " +
      "DESC TEXT, " +
      "SVC_TIME TEXT, " +
      "COST TEXT, " +
      "SVC_ID_ADD_ON TEXT, " +
      "IS_PRIMARY NUMBER, " +
      "RECOMMENDED NUMBER, " +
      "PRIMARY KEY (SVC_ID));";
   }

   @Override
   public FirestoneService fromCursor( Cursor cursor )
   {
      // A new object is filled rather than this one, so any instance, even an empty one, can read
      // rows. getColumnIndexOrThrow throws as soon as a column name here drifts from the schema.
      FirestoneService vehicle = new FirestoneService();

      vehicle.serviceId = cursor.getString( cursor.getColumnIndexOrThrow( "SVC_ID" ) );
      vehicle.title = cursor.getString( cursor.getColumnIndexOrThrow( "TITLE" ) );
      vehicle.description = cursor.getString( cursor.getColumnIndexOrThrow( "DESC" ) );
      vehicle.defaultServiceTime = cursor.getString( cursor.getColumnIndexOrThrow( "SVC_TIME" ) );
      vehicle.defaultCost = cursor.getString( cursor.getColumnIndexOrThrow( "COST" ) );
      vehicle.serviceIdAsAddon = cursor.getString( cursor.getColumnIndexOrThrow( "SVC_ID_ADD_ON" ) );
      vehicle.primary = cursor.getInt( cursor.getColumnIndexOrThrow( "IS_PRIMARY" ) ) != 0;
      vehicle.recommended = cursor.getInt( cursor.getColumnIndexOrThrow( "RECOMMENDED" ) ) != 0;

      return vehicle;
   }

   @Override
   public String getTableName()
   {
      return "FirestoneService";
   }

   @Override
   public boolean usesPrimaryKey()
   {
      return true;
   }

   @Override
   public Object[] getPrimaryKeyValues()
   {
      // Gives one value per key column, in the same order as getPrimaryKeyColumns.
      return new Object[] {serviceId};
   }

   @Override
   public void onUpgrade( SQLiteDatabase db, int oldVer, int newVer )
   {
   }

   @Override
   public String[] getPrimaryKeyColumns()
   {
      return ( new String[] {"SVC_ID"} );
   }

   public String getServiceId()
   {
      return serviceId;
   }

   public String getTitle()
   {
      return title;
   }

   public void setPrimary( final boolean isPrimary )
   {
      this.primary = isPrimary;
   }
}
