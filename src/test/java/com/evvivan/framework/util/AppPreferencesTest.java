/*
 * Writes a string, an int, a long and a boolean through the preferences singleton and removes the
 * boolean again. It then clears the singleton's static field so the reads go through a newly
 * obtained instance, and checks that the kept values come back while the removed key falls back to
 * its default.
 */
package com.evvivan.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void valuesAreKeptForTheNextInstance() throws Exception {
        AppPreferences.getInstance().putString("APP_SERVER_ENVIRONMENT", "STAGING");
        AppPreferences.getInstance().setInt("APP_COUNTRY_ID", 44);
        AppPreferences.getInstance().putLong("LAST_PROFILE_SYNC_TIME", 1234567890123L);
        AppPreferences.getInstance().setBoolean("APP_IS_FLEET_SUBSCRIBED", true);
        // Removing right after setting makes the later read depend on the removal: a kept true
        // would fail the final assertion.
        AppPreferences.getInstance().remove("APP_IS_FLEET_SUBSCRIBED");

        // A new instance, as after a restart of the app.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With a null target, Field.set writes the static field, so the cached instance is
        // dropped.
        instance.set(null, null);

        AppPreferences prefs = AppPreferences.getInstance();
        assertEquals("STAGING", prefs.getString("APP_SERVER_ENVIRONMENT", "PROD"));
        assertEquals(44, prefs.getInt("APP_COUNTRY_ID", 0));
        assertEquals(1234567890123L, prefs.getLong("LAST_PROFILE_SYNC_TIME", 0));
        assertFalse(prefs.getBoolean("APP_IS_FLEET_SUBSCRIBED", false));
    }
}
