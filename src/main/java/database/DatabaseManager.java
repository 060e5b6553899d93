/*
 * Keeps one process-wide manager built from DatabaseSettings over a SQLiteOpenHelper, and every
 * read and write goes through the helper's writable database. Before an entity's first use in a
 * process, ensureTable runs that entity's create SQL and records the table name, so the SQL runs
 * once per table until close. Writes replace rows by unique key. A Trackee flagged as deleted is
 * removed instead of written. Asynchronous queries run in order on one worker thread, which
 * reports progress, results and completion through DataQueryListener. Most public methods are
 * alternative names that forward to save, update, delete, query or count.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.Trackee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's SQLite store. {@link #init(DatabaseSettings)} opens the database that the settings
 * describe and creates the table of every configured entity; entities outside the settings get
 * their table on first use. Rows are read and written through the entities' own
 * toContentValues / fromCursor / create-table SQL.
 */
public class DatabaseManager
{

    private static final String TAG = "DatabaseManager";

    /**
     * Replaced only by init, and read and written under the class lock.
     */
    private static DatabaseManager instance;

    private final DatabaseSettings settings;

    private final Helper helper;

    /**
     * Holds the names of tables whose create SQL has already been tried. close clears it, so the
     * SQL runs again after a reopen.
     */
    private final Set<String> knownTables = new HashSet<>();

    /**
     * One worker thread, so asynchronous queries run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService queryExecutor = Executors.newSingleThreadExecutor();

    private final Context context;

    private DatabaseManager(Context context, DatabaseSettings settings)
    {
        this.context = context;
        this.settings = settings;
        this.helper = new Helper(context, settings);
    }

    /**
     * Opens the database of the given settings; a later call replaces the earlier one.
     */
    public static synchronized void init(DatabaseSettings settings)
    {
        if (instance != null)
        {
            // The old helper is closed before it is replaced. shutdown refuses new tasks, but
            // tasks already queued still run.
            instance.close();
            instance.queryExecutor.shutdown();
        }
        instance = new DatabaseManager(BaseApplication.getAppContext(), settings);
    }

    public static void initialize(DatabaseSettings settings)
    {
        init(settings);
    }

    /**
     * @throws RuntimeException before {@link #init(DatabaseSettings)}.
     */
    public static synchronized DatabaseManager getInstance()
    {
        if (instance == null)
        {
            throw new RuntimeException("Please call DatabaseManager.init first.");
        }
        Context context = BaseApplication.getAppContext();
        // The check compares object identity, so it reopens whenever BaseApplication hands out a
        // different Context instance.
        if (context != null && context != instance.context)
        {
            // A new application (process) opens the same settings again.
            init(instance.settings);
        }
        return instance;
    }

    public static DatabaseManager getDao()
    {
        return getInstance();
    }

    public static DatabaseManager getDataStore()
    {
        return getInstance();
    }

    public static DatabaseManager getDatabase()
    {
        return getInstance();
    }

    private SQLiteDatabase db()
    {
        // getWritableDatabase opens the database on the first call, running onCreate or onUpgrade
        // as needed, and returns the already open database after that.
        return helper.getWritableDatabase();
    }

    public void open()
    {
        db();
    }

    public synchronized void close()
    {
        helper.close();
        knownTables.clear();
    }

    public String getDatabaseName()
    {
        return settings.getDatabaseName();
    }

    // ---------------------------------------------------------------- tables

    private static DatabaseEntity newEntity(Class cls)
    {
        try
        {
            // setAccessible allows entities with a private no-argument constructor. Any reflection
            // failure becomes an IllegalArgumentException.
            java.lang.reflect.Constructor constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (DatabaseEntity) constructor.newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Entity " + cls.getName() + " needs a no-argument constructor.", e);
        }
    }

    private String tableOf(DatabaseEntity entity)
    {
        // The entity's own table name wins. The settings map is consulted only when that name is
        // null, and the result may still be null.
        String table = entity.getTableName();
        if (table == null)
        {
            table = (String) settings.getEntityTables().get(entity.getClass());
        }
        return table;
    }

    private static void createTable(SQLiteDatabase db, DatabaseEntity entity)
    {
        String sql = entity.getCreateTableSql();
        if (sql == null)
        {
            return;
        }
        try
        {
            // Errors are swallowed here, so a failed create still counts as done in ensureTable.
            db.execSQL(sql);
        }
        catch (Exception e)
        {
            // The table is already there (create SQL without IF NOT EXISTS).
            FileLogger.debug(TAG, "Create table skipped for " + entity.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Returns the entity's table, creating it on the first use in this process.
     */
    private synchronized String ensureTable(DatabaseEntity entity)
    {
        String table = tableOf(entity);
        // A null table name skips creation and is returned as is.
        if (table != null && !knownTables.contains(table))
        {
            createTable(db(), entity);
            knownTables.add(table);
        }
        return table;
    }

    private String ensureTable(Class cls)
    {
        return ensureTable(newEntity(cls));
    }

    // ---------------------------------------------------------------- writing

    /**
     * Writes the entity, replacing the row with the same key. An entity that is not persistable
     * now is left out; a vehicle or asset that the sync marks deleted leaves its table.
     *
     * @return true if a row was written.
     */
    public boolean save(DatabaseEntity entity)
    {
        // isPersistable defaults to true through its chain of other names. An entity that
        // overrides any of those names can switch writing off.
        if (entity == null || !entity.isPersistable())
        {
            return false;
        }
        // A Trackee flagged deletedTrackee is deleted by key, and save returns false even when the
        // delete succeeds.
        if (entity instanceof Trackee && ((Trackee) entity).deletedTrackee)
        {
            delete(entity);
            return false;
        }
        String table = ensureTable(entity);
        ContentValues values = entity.toContentValues();
        try
        {
            // CONFLICT_REPLACE deletes any row that collides on a unique key and then inserts.
            // insertWithOnConflict returns -1 for a row it could not write.
            return db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        }
        catch (android.database.SQLException e)
        {
            // As SQLiteDatabase.insert: a row that can't be stored is logged and not written.
            FileLogger.error(TAG, "Error inserting " + entity.getClass().getSimpleName(), e);
            return false;
        }
    }

    public boolean insert(DatabaseEntity entity)
    {
        return save(entity);
    }

    /**
     * Saves every entity of the collection in one transaction. Synchronized like ensureTable: the
     * transaction holds the connection, so another thread must not take this lock and then wait
     * for the connection.
     */
    public synchronized void saveAll(Collection entities)
    {
        if (entities == null || entities.isEmpty())
        {
            return;
        }
        // The nested save calls use this same database object, so their inserts join this
        // transaction. save catches SQLException per row, so one bad row does not roll back the
        // others. A non-entity element throws before setTransactionSuccessful, and endTransaction
        // then rolls back the whole batch.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try
        {
            for (Object entity : entities)
            {
                save((DatabaseEntity) entity);
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public void insertAll(Collection entities)
    {
        saveAll(entities);
    }

    public void save(Collection entities)
    {
        saveAll(entities);
    }

    /**
     * Updates the entity's row by its key; an entity without a key is saved.
     */
    public int update(DatabaseEntity entity)
    {
        String[] columns = entity.getPrimaryKeyColumns();
        if (columns == null || columns.length == 0)
        {
            // With no key to match on, update falls back to a replacing save and reports 1 or 0
            // rows.
            return save(entity) ? 1 : 0;
        }
        String table = ensureTable(entity);
        // Returns the number of rows the key clause matched, 0 when no row has that key.
        return db().update(table, entity.toContentValues(), keyWhere(columns), keyArgs(entity.getPrimaryKeyValues()));
    }

    public int updateVehicle(DatabaseEntity vehicle)
    {
        return update(vehicle);
    }

    public int update(Class cls, ContentValues values, String where, String[] whereArgs)
    {
        String table = ensureTable(cls);
        return db().update(table, values, where, whereArgs);
    }

    private static String keyWhere(String[] columns)
    {
        // For the columns {"tripId","seq"} the result is "tripId=? AND seq=?". The order of the
        // key values must match this column order.
        StringBuilder where = new StringBuilder();
        for (String column : columns)
        {
            if (where.length() > 0)
            {
                where.append(" AND ");
            }
            where.append(column).append("=?");
        }
        return where.toString();
    }

    private static String[] keyArgs(Object[] values)
    {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // Booleans become "1" and "0", matching how SQLite stores them as integers. Other
            // values use toString, so {5, true} becomes {"5","1"}.
            args[i] = values[i] == null ? null : (values[i] instanceof Boolean ? (((Boolean) values[i]) ? "1" : "0") : values[i].toString());
        }
        return args;
    }

    // ---------------------------------------------------------------- deleting

    /**
     * Deletes the rows of the class that match the where clause; a null clause deletes all.
     */
    public int delete(Class cls, String where)
    {
        String table = ensureTable(cls);
        // No arguments are bound, so the where clause must carry its values literally.
        return db().delete(table, where, null);
    }

    public int deleteWhere(Class cls, String where)
    {
        return delete(cls, where);
    }

    /**
     * Deletes the entity's row by its key.
     */
    public int delete(DatabaseEntity entity)
    {
        if (entity == null)
        {
            return 0;
        }
        String table = ensureTable(entity);
        String[] columns = entity.getPrimaryKeyColumns();
        if (columns == null || columns.length == 0)
        {
            // Without a key the row is matched on all of its values.
            ContentValues values = entity.toContentValues();
            // For the values {name="A", note=null} this builds "name=? AND note IS NULL" with the
            // single argument "A", because a null cannot be matched with "=?".
            StringBuilder where = new StringBuilder();
            ArrayList<Object> args = new ArrayList<>();
            for (Map.Entry<String, Object> value : values.valueSet())
            {
                if (where.length() > 0)
                {
                    where.append(" AND ");
                }
                if (value.getValue() == null)
                {
                    where.append(value.getKey()).append(" IS NULL");
                }
                else
                {
                    where.append(value.getKey()).append("=?");
                    args.add(value.getValue());
                }
            }
            return db().delete(table, where.toString(), keyArgs(args.toArray()));
        }
        return db().delete(table, keyWhere(columns), keyArgs(entity.getPrimaryKeyValues()));
    }

    public int deleteAsset(DatabaseEntity asset)
    {
        return delete(asset);
    }

    public void delete(Collection entities)
    {
        deleteAll(entities);
    }

    public void deleteAll(Collection entities)
    {
        if (entities == null)
        {
            return;
        }
        for (Object entity : entities)
        {
            delete((DatabaseEntity) entity);
        }
    }

    /**
     * Empties every configured table.
     */
    public void clearAll()
    {
        // Only classes listed in the settings are emptied. Tables created on first use for other
        // classes keep their rows.
        Iterator iterator = settings.getEntityTables().keySet().iterator();
        while (iterator.hasNext())
        {
            Class cls = (Class) iterator.next();
            try
            {
                delete(cls, null);
            }
            catch (Exception e)
            {
                // One table's failure is logged and the loop continues with the other classes.
                FileLogger.error(TAG, "Error while clearing " + cls.getName(), e);
            }
        }
    }

    // ---------------------------------------------------------------- reading

    /**
     * Returns the entities of the class whose rows match the where clause, in the given order, at
     * most limit rows (null: all).
     */
    public ArrayList query(Class cls, String where, String orderBy, String limit)
    {
        // One prototype instance supplies the table name and, through fromCursor, builds every
        // result row.
        DatabaseEntity prototype = newEntity(cls);
        String table = ensureTable(prototype);
        ArrayList results = new ArrayList();
        // Null columns select every column. The where clause has no bound arguments.
        Cursor cursor = db().query(table, null, where, null, null, null, orderBy, limit);
        try
        {
            while (cursor.moveToNext())
            {
                results.add(prototype.fromCursor(cursor));
            }
        }
        finally
        {
            // The cursor is closed even when fromCursor throws partway through the rows.
            cursor.close();
        }
        return results;
    }

    public ArrayList query(Class cls, String where, String orderBy)
    {
        return query(cls, where, orderBy, (String) null);
    }

    public ArrayList query(Class cls, String where)
    {
        return query(cls, where, null, (String) null);
    }

    public ArrayList queryOrdered(Class cls, String where, String orderBy)
    {
        return query(cls, where, orderBy, (String) null);
    }

    public ArrayList queryOrdered(Class cls, String where, String orderBy, String limit)
    {
        return query(cls, where, orderBy, limit);
    }

    public ArrayList queryWithLimit(Class cls, String where, String orderBy, String limit)
    {
        return query(cls, where, orderBy, limit);
    }

    public ArrayList queryList(Class cls, String where)
    {
        return query(cls, where);
    }

    public ArrayList queryList(Class cls, String where, String orderBy)
    {
        return query(cls, where, orderBy);
    }

    public ArrayList queryAll(Class cls, String where)
    {
        return query(cls, where);
    }

    public ArrayList queryWhere(Class cls, String where)
    {
        return query(cls, where);
    }

    public ArrayList select(Class cls, String where)
    {
        return query(cls, where);
    }

    public ArrayList fetch(Class cls, String where)
    {
        return query(cls, where);
    }

    public ArrayList findAll(Class cls, String where)
    {
        return query(cls, where);
    }

    public ArrayList getAll(Class cls, String where)
    {
        return query(cls, where);
    }

    public ArrayList getAllOrdered(Class cls, String where, String orderBy)
    {
        return query(cls, where, orderBy);
    }

    public ArrayList getAllSorted(Class cls, String where, String orderBy)
    {
        return query(cls, where, orderBy);
    }

    public ArrayList getRecords(Class cls, String where, String orderBy)
    {
        return query(cls, where, orderBy);
    }

    public ArrayList fetchSorted(Class cls, String where, String orderBy)
    {
        return query(cls, where, orderBy);
    }

    /**
     * The first matching entity, or null.
     */
    public Object find(Class cls, String where)
    {
        // A limit of "1" makes SQLite stop after the first match, so only one entity is built.
        ArrayList results = query(cls, where, null, "1");
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Runs the query on the database thread and hands the result to the listener there.
     */
    public void query(final Class cls, final String where, final String orderBy, final String limit,
        final DataQueryListener listener)
    {
        queryExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList results;
                // The listener is called on the worker thread, so a listener that updates views
                // must switch threads itself. The order is onProgress, then onQueryError or
                // onQueryEmpty/onQueryResult, then onComplete.
                listener.onProgress();
                try
                {
                    results = query(cls, where, orderBy, limit);
                }
                catch (Exception e)
                {
                    FileLogger.error(TAG, "Query failed for " + cls.getName(), e);
                    listener.onQueryError(e);
                    listener.onComplete();
                    return;
                }
                // An empty result calls onQueryEmpty and then still calls onQueryResult with the
                // empty list.
                if (results.isEmpty())
                {
                    listener.onQueryEmpty();
                }
                listener.onQueryResult(results);
                listener.onComplete();
            }
        });
    }

    public void query(Class cls, String where, String orderBy, DataQueryListener listener)
    {
        query(cls, where, orderBy, null, listener);
    }

    public void queryAsync(Class cls, String where, String orderBy, DataQueryListener listener)
    {
        query(cls, where, orderBy, null, listener);
    }

    public void queryAsync(Class cls, String where, String orderBy, String limit, DataQueryListener listener)
    {
        query(cls, where, orderBy, limit, listener);
    }

    public void fetchAsync(Class cls, String where, String orderBy, DataQueryListener listener)
    {
        query(cls, where, orderBy, null, listener);
    }

    public int count(Class cls, String where)
    {
        String table = ensureTable(cls);
        // queryNumEntries returns a long, which is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(db(), table, where);
    }

    public int getCount(Class cls, String where)
    {
        return count(cls, where);
    }

    public int countRecords(Class cls, String where)
    {
        return count(cls, where);
    }

    /**
     * Runs the given SQL; the caller closes the cursor.
     */
    public Cursor rawQuery(String sql)
    {
        return db().rawQuery(sql, null);
    }

    // ---------------------------------------------------------------- schema

    private static final class Helper extends SQLiteOpenHelper
    {

        private final DatabaseSettings settings;

        Helper(Context context, DatabaseSettings settings)
        {
            // The version comes from the settings, and raising it makes the next open call
            // onUpgrade.
            super(context, settings.getDatabaseName(), null, settings.getVersion());
            this.settings = settings;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs only when the database file is new. knownTables is not filled here, so
            // ensureTable later runs each create once more, and that attempt's failure is only
            // logged at debug level.
            for (Object cls : settings.getEntityTables().keySet())
            {
                createTable(db, newEntity((Class) cls));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            for (Object cls : settings.getEntityTables().keySet())
            {
                DatabaseEntity entity = newEntity((Class) cls);
                // Each entity's own upgrade runs before its create SQL, so it can drop or alter
                // its table and the create then builds any table that is missing.
                entity.onUpgrade(db, oldVersion, newVersion);
                createTable(db, entity);
            }
        }
    }
}
