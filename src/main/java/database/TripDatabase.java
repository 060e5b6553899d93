package database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.BaseApplication;

/**
 * The mopho trip database: a SQLite file of its own, apart from the app's DatabaseManager store.
 * Only what the debug-data sender uses is here (the instance and its file name); the trip tables
 * come with the trip engine (MophoClient), which is not in the build yet.
 */
public class TripDatabase extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "trip_events.db";
    private static final int DATABASE_VERSION = 1;

    private static TripDatabase instance;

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

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
