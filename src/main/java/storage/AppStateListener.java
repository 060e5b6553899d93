package storage;

import android.database.sqlite.SQLiteDatabase;

import app.trip.data.GpsData;
import app.trip.data.MophoTripEvent;
import app.trip.data.NoBeaconTripEvent;

import database.DatabaseEntity;
import database.TripDatabase;

/**
 * The trip database's state listener: creates the trip tables (trip events, events of trips
 * without a beacon, GPS points) and lets each table upgrade itself.
 */
public class AppStateListener implements TripDatabase.StateListener
{
    private static DatabaseEntity[] tables()
    {
        return new DatabaseEntity[]{new MophoTripEvent(), new NoBeaconTripEvent(), new GpsData()};
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        for (DatabaseEntity table : tables()) {
            db.execSQL(table.createTableSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        for (DatabaseEntity table : tables()) {
            table.onUpgrade(db, oldVersion, newVersion);
            db.execSQL(table.createTableSql());
        }
    }
}
