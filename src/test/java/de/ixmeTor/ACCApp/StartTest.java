/*
 * Tests which screens the app shows after starting, through StartApp.launch. The cases are a first
 * start, a start with a server config file on external storage, a build whose variation is given
 * as text, and start-screen preferences, including an unknown value and the Leitzach build.
 * Preferences committed before launch decide the second screen.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import de.ixmeTor.ACCApp.activities.MenuActivity;
import de.ixmeTor.ACCApp.activities.MessageListActivity;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.activities.StartActivity;
import de.ixmeTor.ACCApp.enums.eAccVariation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartGoesFromLauncherToMenuAndOpensSettings() {
        List<Activity> screens = StartApp.launch();

        // With no settings yet, the splash leads to the menu, the menu opens the settings, and
        // key_settings_available is stored as true.
        assertEquals(3, screens.size());
        assertTrue(screens.get(0) instanceof StartActivity);
        assertTrue(screens.get(1) instanceof MenuActivity);
        assertTrue(screens.get(2) instanceof NewSettingsActivity);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getBoolean("key_settings_available", false));
    }

    @Test
    public void theConfigFileSetsAndLocksTheServerSettings() throws Exception {
        // Storage is marked mounted here so the config file can be written before launch runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "ACC");
        dir.mkdirs();
        int port;
        // Port 0 lets the system pick a free port; the socket closes at the end of the block, so
        // the port is free again when the config names it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The secondary entries are invalid, since the address is not an address and the port is
        // above 65535, and they end up stored as empty strings.
        Files.writeString(new File(dir, "ACCAppConfig.xml").toPath(), "<ACCAppConfig>"
                + "<ACCPrimaryServerIPAddress><![CDATA[127.0.0.1]]></ACCPrimaryServerIPAddress>"
                + "<ACCPrimaryServerPort><![CDATA[" + port + "]]></ACCPrimaryServerPort>"
                + "<ACCSecondaryServerIPAddress><![CDATA[no address!]]></ACCSecondaryServerIPAddress>"
                + "<ACCSecondaryServerPort><![CDATA[99999]]></ACCSecondaryServerPort>"
                + "<APPIdentifier><![CDATA[4711]]></APPIdentifier></ACCAppConfig>");
        Phone.prefs().putBoolean("pref_communication_service_tcp", true).commit();

        List<Activity> screens = StartApp.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        assertEquals("127.0.0.1", prefs.getString("pref_tcp_primary_accserver_address", null));
        assertEquals(String.valueOf(port), prefs.getString("pref_tcp_primary_accserver_port", null));
        assertEquals("4711", prefs.getString("pref_app_number", null));
        assertEquals("", prefs.getString("pref_tcp_secondary_accserver_address", null));
        assertEquals("", prefs.getString("pref_tcp_secondary_accserver_port", null));
        assertTrue(prefs.getBoolean("pref_tcp_config_loaded_from_config", false));
        // Unlike a first start, only the splash and the menu appear, and the settings are not
        // opened.
        assertEquals(2, screens.size());

        NewSettingsActivity settings = Phone.open(NewSettingsActivity.class);
        // When the settings come from the file, the primary address can't be edited and the
        // information entry names the file.
        assertFalse(settings.findPreference("pref_tcp_primary_accserver_address").isEnabled());
        assertEquals("Network settings from ACC/ACCAppConfig.xml", settings.findPreference("pref_user_information").getTitle());
    }

    /** A build whose variation meta-data is a text, not one of the variation ids. */
    public static class TextVariation extends ACCApplication {
        @Override public void onCreate() {
            // The text goes into the package info the package manager hands out before
            // super.onCreate, so the app already sees it while it is being created.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData
                    .putString("accVariation", "Hermes");
            super.onCreate();
        }
    }

    @Test
    @Config(application = TextVariation.class)
    public void aVariationGivenAsTextStartsAsAppStore() {
        Phone.prefs().putBoolean("key_settings_available", true).commit();
        assertTrue(StartApp.launch().get(1) instanceof MenuActivity);
        // A variation given as text falls back to appStore.
        assertEquals(eAccVariation.appStore, ((ACCApplication) Phone.app()).getAccVariation());
    }

    @Test
    public void anUnknownStartScreenFallsBackToTheMenu() {
        // "Settings" with a capital S is not a start screen the app knows, so the menu opens.
        Phone.prefs().putBoolean("key_settings_available", true).putString("pref_start_screen", "Settings").commit();
        assertTrue(StartApp.launch().get(1) instanceof MenuActivity);
    }

    @Test
    @Config(application = Phone.PswLeitzach.class)
    public void aLeitzachBuildAlwaysStartsWithTheMenu() {
        // The Leitzach build opens the menu even when a start screen is stored.
        Phone.prefs().putBoolean("key_settings_available", true).putString("pref_start_screen", "settings").commit();
        assertTrue(StartApp.launch().get(1) instanceof MenuActivity);
    }

    @Test
    public void laterStartOpensTheChosenStartScreen() {
        // messageOverview opens the message list right after the splash, with no menu in between.
        Phone.prefs().putBoolean("key_settings_available", true).putString("pref_start_screen", "messageOverview").commit();

        List<Activity> screens = StartApp.launch();

        assertEquals(2, screens.size());
        assertTrue(screens.get(1) instanceof MessageListActivity);
    }
}
