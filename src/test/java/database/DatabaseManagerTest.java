/*
 * Exercises DatabaseManager on the app's schema under Robolectric. One test checks that a
 * save-and-query round trip replaces a row with the same key. Another checks that a UserRecord is
 * stored only through UserManager.setCurrentUser. The upgrade tests check that an entity's
 * onUpgrade brings an old table up to DatabaseConfig's current version; each builds its own
 * in-memory SQLite database with the old layout, apart from the app's database.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.smartfleet.DatabaseConfig;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.MobileUsage;
import com.evvivan.smartfleet.dbobjects.UserPreference;
import com.evvivan.smartfleet.dbobjects.UserRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The app's database as the application opens it (DatabaseConfig's schema).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void savedEntityIsReadBack_andASecondSaveReplacesTheRowWithTheSameKey() {
        DatabaseManager db = DatabaseManager.getInstance();

        // Both saves use the same key. The query by KEY returns one row holding the second value,
        // which shows that a save replaces the row rather than adding one.
        db.save(new UserPreference("score.compare.type", "GROUP"));
        db.save(new UserPreference("score.compare.type", "FLEET"));

        ArrayList rows = db.query(UserPreference.class, "KEY='score.compare.type'");
        assertEquals(1, rows.size());
        assertEquals("FLEET", ((UserPreference) rows.get(0)).getValue());
    }

    @Test
    public void aUserIsWrittenOnlyWhenItIsSetAsTheCurrentUser() {
        UserRecord user = new UserRecord();
        user.userId = "u-7";
        user.userName = "ann@demo.test";

        // A direct save of a UserRecord returns false and writes nothing; count with a null filter
        // counts every row in the table.
        assertTrue(!DatabaseManager.getInstance().save(user));
        assertEquals(0, DatabaseManager.getInstance().count(UserRecord.class, null));

        UserManager.setCurrentUser(user);
        ArrayList rows = DatabaseManager.getInstance().query(UserRecord.class, "USER_NAME='ann@demo.test'");
        assertEquals(1, rows.size());
        assertEquals("u-7", ((UserRecord) rows.get(0)).userId);
    }

    @Test
    public void aMobileUsageTableFromBeforeVersion5_isUpgradedSoAUsageRowCanBeSaved() {
        // SQLiteDatabase.create(null) opens an in-memory database, so the old layout does not
        // touch the app's own file.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE MOBILE_USAGE (TIMESTAMP NUMBER NOT NULL, EVENT_ID NUMBER NOT NULL, STITCH_RECORD_ID NUMBER, "
                + "EXTRA_STRING TEXT, SPEED NUMBER, PRIMARY KEY (TIMESTAMP));");
        MobileUsage usage = new MobileUsage();
        usage.eventTime = 1000L;
        usage.trackeeId = "t-1";

        // Runs every step from version 4 to the current one. insert returns -1 on failure, so the
        // assertion shows that the upgraded table accepts all of the entity's values.
        usage.onUpgrade(db, 4, new DatabaseConfig().getVersion());

        assertTrue(db.insert(usage.getTableName(), null, usage.toContentValues()) != -1);
    }

    @Test
    public void aUserTableFromBeforeVersion33_isUpgradedThroughTheLaterStepsToo() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE User (USER_NAME TEXT NOT NULL, PRIMARY KEY (USER_NAME));");
        db.execSQL("CREATE TABLE FsmJob (ID NUMBER NOT NULL, PRIMARY KEY (ID));");

        // Starting at 32 means the steps after version 33 must also run; FsmJob is there only to
        // show that the later drop step took place.
        new UserRecord().onUpgrade(db, 32, new DatabaseConfig().getVersion());

        // The step from before version 50 drops the FSM tables.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name='FsmJob'"));
    }
}
