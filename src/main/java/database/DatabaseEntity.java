package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A row class that {@link DatabaseManager} stores in its own table. The entity classes name the
 * same acts in several ways (createTableSql, getCreateTableSql, ...); each act has one name that
 * the manager calls, and the other names lead to it, so an entity implements whichever it uses.
 */
public interface DatabaseEntity
{

    /**
     * Builds an entity from the cursor's current row.
     */
    Object fromCursor(Cursor cursor);

    default ContentValues toContentValues()
    {
        return getContentValues();
    }

    default ContentValues getContentValues()
    {
        return null;
    }

    default String getCreateTableSql()
    {
        return createTableSql();
    }

    default String createTableSql()
    {
        return getCreateTableQuery();
    }

    default String getCreateTableQuery()
    {
        return getCreateTableStatement();
    }

    default String getCreateTableStatement()
    {
        return null;
    }

    default String getTableName()
    {
        return tableName();
    }

    default String tableName()
    {
        return null;
    }

    default String[] getPrimaryKeyColumns()
    {
        return primaryKeyColumns();
    }

    default String[] primaryKeyColumns()
    {
        return getKeyColumns();
    }

    default String[] getKeyColumns()
    {
        return null;
    }

    default Object[] getPrimaryKeyValues()
    {
        return primaryKeyValues();
    }

    default Object[] primaryKeyValues()
    {
        return getKeyValues();
    }

    default Object[] getKeyValues()
    {
        return null;
    }

    /**
     * Called for every configured entity when the database version rises.
     */
    default void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Whether save and insert write this entity now.
     */
    default boolean isPersistable()
    {
        return isPersistent();
    }

    default boolean isPersistent()
    {
        return isLocal();
    }

    default boolean isLocal()
    {
        return isSyncable();
    }

    default boolean isSyncable()
    {
        return isUpdating();
    }

    default boolean isUpdating()
    {
        return true;
    }

    /**
     * Whether rows are keyed, so that a save replaces the row with the same key.
     */
    default boolean hasPrimaryKey()
    {
        return usesPrimaryKey();
    }

    default boolean usesPrimaryKey()
    {
        return supportsUpsert();
    }

    default boolean supportsUpsert()
    {
        return isIdGenerated();
    }

    default boolean isIdGenerated()
    {
        return isAutoIncrement();
    }

    default boolean isAutoIncrement()
    {
        String[] columns = getPrimaryKeyColumns();
        return columns != null && columns.length > 0;
    }
}
