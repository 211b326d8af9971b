package de.ixmeTor.ACCApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import de.ixmeTor.ACCApp.activities.MenuActivity;
import de.ixmeTor.ACCApp.activities.MessageListActivity;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartGoesFromLauncherToMenuAndOpensSettings() {
        List<Activity> screens = StartApp.launch();

        assertEquals(3, screens.size());
        assertTrue(screens.get(0) instanceof StartActivity);
        assertTrue(screens.get(1) instanceof MenuActivity);
        assertTrue(screens.get(2) instanceof NewSettingsActivity);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getBoolean("key_settings_available", false));
    }

    @Test
    public void laterStartOpensTheChosenStartScreen() {
        Phone.prefs().putBoolean("key_settings_available", true).putString("pref_start_screen", "messageOverview").commit();

        List<Activity> screens = StartApp.launch();

        assertEquals(2, screens.size());
        assertTrue(screens.get(1) instanceof MessageListActivity);
    }
}
