package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.BaseApplication;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The mopho trip database: a SQLite file of its own, apart from the app's DatabaseManager store.
 * The trip engine (MophoClient) keeps its trip events and GPS points here; the registered
 * StateListener creates and upgrades the tables. Rows are written by key, replacing the row with
 * the same key.
 */
public class TripDatabase extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "trip_events.db";
    private static final int DATABASE_VERSION = 3;

    private static TripDatabase instance;

    private static StateListener stateListener;

    /**
     * Told when the database file is created or its version rises.
     */
    public interface StateListener
    {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private TripDatabase()
    {
        super(BaseApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized TripDatabase getInstance()
    {
        if (instance == null) {
            instance = new TripDatabase();
        }
        return instance;
    }

    public static synchronized void registerStateListener(StateListener listener)
    {
        stateListener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        if (stateListener != null) {
            stateListener.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (stateListener != null) {
            stateListener.onUpgrade(db, oldVersion, newVersion);
        }
    }

    private static DatabaseEntity newEntity(Class cls)
    {
        try {
            java.lang.reflect.Constructor constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (DatabaseEntity) constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Entity " + cls.getName() + " needs a no-argument constructor.", e);
        }
    }

    public synchronized boolean insert(DatabaseEntity entity)
    {
        return getWritableDatabase().insertWithOnConflict(entity.getTableName(), null,
                entity.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public boolean replace(DatabaseEntity entity)
    {
        return insert(entity);
    }

    public synchronized void insertAll(Collection entities)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object entity : entities) {
                insert((DatabaseEntity) entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized int update(Class cls, ContentValues values, String where, String[] whereArgs)
    {
        return getWritableDatabase().update(newEntity(cls).getTableName(), values, where, whereArgs);
    }

    /**
     * Deletes the rows of the class that match the where clause; a null clause deletes all.
     */
    public synchronized int delete(Class cls, String where)
    {
        return getWritableDatabase().delete(newEntity(cls).getTableName(), where, null);
    }

    /**
     * Deletes each entity's row by its key.
     */
    public synchronized void deleteAll(Collection entities)
    {
        for (Object item : entities) {
            DatabaseEntity entity = (DatabaseEntity) item;
            String[] columns = entity.getPrimaryKeyColumns();
            Object[] values = entity.getPrimaryKeyValues();
            StringBuilder where = new StringBuilder();
            String[] args = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) {
                    where.append(" AND ");
                }
                where.append(columns[i]).append("=?");
                args[i] = String.valueOf(values[i]);
            }
            getWritableDatabase().delete(entity.getTableName(), where.toString(), args);
        }
    }

    public ArrayList query(Class cls, String where)
    {
        return queryOrdered(cls, where, null);
    }

    /**
     * Returns the entities of the class whose rows match the where clause, in the given order.
     */
    public ArrayList queryOrdered(Class cls, String where, String orderBy)
    {
        return queryOrdered(cls, where, null, orderBy);
    }

    /**
     * As queryOrdered, with the where clause's ? values.
     */
    public synchronized ArrayList queryOrdered(Class cls, String where, String[] whereArgs, String orderBy)
    {
        DatabaseEntity prototype = newEntity(cls);
        ArrayList results = new ArrayList();
        Cursor cursor = getReadableDatabase().query(prototype.getTableName(), null, where, whereArgs, null, null,
                orderBy);
        try {
            while (cursor.moveToNext()) {
                results.add(prototype.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return results;
    }
}
