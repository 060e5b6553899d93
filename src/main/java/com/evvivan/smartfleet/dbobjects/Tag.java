/*
 * Holds one tag, which can be listed as a selector item and stored in the TAGS table keyed by ID
 * and TYPE. Gson fills the id, name, icon and active fields from JSON, while the type is set
 * through setType before a save. The selector methods supply the name as the label and an icon URI
 * built from the fleet web base. equals and hashCode use only the id, and sorting goes by name.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

import app.fetch.SelectorItem;
import database.DatabaseEntity;

/**
 * Class to hold tags in app.
 */
public class Tag extends SelectorItem implements DatabaseEntity, Comparable<Tag>
{
   /**
    * Must be non-null before equals or hashCode runs, since both call it directly. It is also a
    * NOT NULL key column.
    */
   @SerializedName( value = "id" )
   private String id;

   @SerializedName( value = "name" )
   private String name;

   // Type of tag.
   private String type;

   @SerializedName( value = "icon" )
   private String iconUrl;

   @SerializedName( value = "active" )
   private boolean active;

   /**
    * type has no SerializedName, so it is not read from the JSON. Set it here before saving,
    * because TYPE is NOT NULL and part of the key.
    */
   public void setType( final String type )
   {
      this.type = type;
   }

   @Override
   public ContentValues toContentValues()
   {
      final ContentValues values = new ContentValues();
      values.put( "ID", id );
      values.put( "NAME", name );
      values.put( "TYPE", type );
      values.put( "ICON_URL", iconUrl );
      // Stored as 1 or 0, and fromCursor reads any value above 0 as true.
      values.put( "IS_ACTIVE", active ? 1 : 0 );

      return values;
   }

   @Override
   public String getCreateTableSql()
   {
      // ID and TYPE together form the key, so one id can be stored once per type.
      return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
      "ID TEXT NOT NULL, " +
      "NAME TEXT NOT NULL, " +
      "TYPE TEXT NOT NULL, " +
      "ICON_URL TEXT, " +
      "IS_ACTIVE NUMBER, " +
      "PRIMARY KEY (ID, TYPE));";
   }

   @Override
   public String getTableName()
   {
      return "TAGS";
   }

   @Override
   public boolean equals( final Object obj )
   {

      if( this == obj )
      {
         return true;
      }
      if( obj == null || (getClass() != obj.getClass()) )
      {
         return false;
      }

      final Tag other = (Tag) obj;
      // Equality looks at the id only, while the table key is id plus type. Two tags with the same
      // id and different types are equal here yet stored as two rows.
      return id.equals( other.id );
   }

   @Override
   public boolean usesPrimaryKey()
   {
      return true;
   }

   @Override
   public int hashCode()
   {
      // Hashes the id, consistent with equals.
      return id.hashCode();
   }

   @Override
   public Object[] getPrimaryKeyValues()
   {
      return new Object[] {id, type};
   }

   @Override
   public void onUpgrade( final SQLiteDatabase db, final int oldVer, final int newVer )
   {
      // Databases older than schema 51 have the table dropped and rebuilt, which removes all
      // stored tags.
      if( oldVer < 51 )
      {
         db.execSQL( "DROP TABLE IF EXISTS " + getTableName() );
         db.execSQL( getCreateTableSql() );
      }
   }

   @Override
   public String[] getPrimaryKeyColumns()
   {
      return ( new String[] {"ID", "TYPE"} );
   }

   @Override
   public Uri getUri()
   {
      // A blank icon path gives null. Otherwise the path is appended to the fleet web base with a
      // slash, so icons/x.png becomes base/icons/x.png.
      if( Utils.isBlankString( getIconUrl() ) )
      {
         return null;
      }

      return Uri.parse( CommunicationService.getInstance().getFleetWebUrl() + "/" + getIconUrl() );
   }

   @Override
   public String getDescription()
   {
      return name;
   }

   @Override
   public Tag fromCursor( Cursor cursor )
   {
      Tag obj = new Tag();
      obj.id = cursor.getString( cursor.getColumnIndexOrThrow( "ID" ) );
      obj.name = cursor.getString( cursor.getColumnIndexOrThrow( "NAME" ) );
      obj.type = cursor.getString( cursor.getColumnIndexOrThrow( "TYPE" ) );
      obj.iconUrl = cursor.getString( cursor.getColumnIndexOrThrow( "ICON_URL" ) );
      obj.active = cursor.getInt( cursor.getColumnIndexOrThrow( "IS_ACTIVE" ) ) > 0;
      return obj;
   }

   @Override
   public String toString()
   {
      return name;
   }

   @Override
   public int compareTo( final Tag another )
   {
      // String.compareTo is case sensitive, so uppercase names sort before lowercase ones, and a
      // null name throws.
      return name.compareTo( another.name );
   }

   public String getName()
   {
      return name;
   }

   public String getIconUrl()
   {
      return iconUrl;
   }

   public String getId()
   {
      return id;
   }
}
