/*
 * Drives NewSettingsActivity the way a user would. Each test opens the activity on a phone
 * prepared by Phone.ready() and changes a preference through its own object. It then lets the main
 * looper run, so the activity's listeners can validate the value, write summaries and enable
 * dependent items. Password tests fill the dialog fields, confirm, and read the file the app keeps
 * on external storage. The logger test calls Phone.fresh() after each level change, so a new
 * logger reads the new level. The remaining tests cover InputValidator, the typed preference
 * getters, the shaker tests, a build variation and the error and dialog screens.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import de.ixmeTor.ACCApp.activities.DialogActivity;
import de.ixmeTor.ACCApp.activities.MenuActivity;
import de.ixmeTor.ACCApp.activities.MessageErrorActivity;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.communication.tcp.TCPCommunicationHandlerService;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.helper.InputValidator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

/** The settings screen, the password lock, the shaker tests, the logger and the error screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new activity is opened in setUp for each test, after the preferences have their defaults.
     */
    private NewSettingsActivity settings;

    @Before
    public void setUp() {
        Phone.ready();
        settings = Phone.open(NewSettingsActivity.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        // The cast is unchecked, so a key that names another preference type fails with
        // ClassCastException where the result is assigned. An unknown key gives null.
        return (T) settings.findPreference(key);
    }

    /** The user types a value into an edit preference and confirms it. */
    private String edit(String key, String value) {
        EditTextPreference pref = pref(key);
        // setText stores the value at once. Idling lets the listeners the activity registered run
        // before the summary is read.
        pref.setText(value);
        Phone.idle();
        return String.valueOf(pref.getSummary());
    }

    private static String stored(String key) {
        // Returns null for a missing key, where Phone.setting gives "".
        return PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString(key, null);
    }

    @Test
    public void editedValuesAreValidatedAndShownInTheSummary() {
        // The default of 99 comes from the preferences XML loaded in Phone.ready().
        assertEquals("Delete messages after 99 days", String.valueOf(pref("pref_message_age").getSummary()));
        assertEquals("Delete messages after 30 days", edit("pref_message_age", "30"));
        // 0 is refused: a toast names the value, and both the summary and the stored value stay at
        // 99.
        assertEquals("Delete messages after 99 days", edit("pref_message_age", "0"));
        assertEquals("Invalid entry: 0", ShadowToast.getTextOfLatestToast());
        assertEquals("99", stored("pref_message_age"));

        // The value 5 leaves the summary at its default of 999.
        assertEquals("Keep at most 999 messages", edit("pref_message_max_count", "5"));
        assertEquals("15 min", edit("pref_deadman_time_till_death", "15"));
        // Non-numeric input leaves the reminder at 3 minutes.
        assertEquals("Reminder 3 min before the end", edit("pref_deadman_reminder_time", "x"));
        // A negative delay leaves the delay at 2 seconds.
        assertEquals("Wait 2 s between repetitions", edit("pref_texttospeech_delay", "-3"));
        assertEquals("Repeat 4 times", edit("pref_texttospeech_number_repititions", "4"));
        // 0 leaves the repetition limit at 3.
        assertEquals("Play 3 times", edit("key_ringtone_limit_number", "0"));
        assertEquals("acc.example.org", edit("pref_tcp_primary_accserver_address", "acc.example.org"));
        // An empty address and an invalid address both show "not set" and store "".
        assertEquals("not set", edit("pref_tcp_primary_accserver_address", ""));
        assertEquals("not set", edit("pref_tcp_primary_accserver_address", "no address!"));
        assertEquals("", stored("pref_tcp_primary_accserver_address"));
        // A port above 65535 is refused with a toast that names the range, and the summary stays
        // at 100.
        assertEquals("100", edit("pref_tcp_primary_accserver_port", "70000"));
        assertEquals("Invalid port 70000: allowed are 0 to 65535", ShadowToast.getTextOfLatestToast());
        assertEquals("4000", edit("pref_tcp_secondary_accserver_port", "4000"));
        // The toast is cleared so that the null check below proves the empty port produced no
        // toast.
        ShadowToast.reset();
        assertEquals("", edit("pref_tcp_secondary_accserver_port", ""));
        assertNull(ShadowToast.getLatestToast());
        // After the empty value, a port out of range still shows 100.
        assertEquals("100", edit("pref_tcp_secondary_accserver_port", "70000"));
    }

    @Test
    public void validatorsAndNumberPreferencesKeepTheirBounds() {
        // The upper bound counts as in range, and one more does not.
        assertTrue(InputValidator.checkIfNumberInRange("65535", 0, 65535, settings));
        assertFalse(InputValidator.checkIfNumberInRange("65536", 0, 65535, settings));
        assertFalse(InputValidator.checkIfNumberInRange("-1", -5, 5, settings));
        assertTrue(InputValidator.checkIfNumberGreaterN("900000", 6, settings));
        assertFalse(InputValidator.checkIfNumberGreaterZero("0", settings));
        assertTrue(InputValidator.checkIfNumberGreaterZero("1", settings));
        // IPv4 and IPv6 literals and host names are accepted; text with a space and "!" is not.
        assertTrue(InputValidator.checkIfValidServerAddress("127.0.0.1", settings));
        assertTrue(InputValidator.checkIfValidServerAddress("::1", settings));
        assertTrue(InputValidator.checkIfValidServerAddress("acc.example.org", settings));
        assertFalse(InputValidator.checkIfValidServerAddress("no address!", settings));

        // The values are stored as strings, the way the settings screen stores them.
        Phone.prefs().putString("pref_message_age", "12").putString("pref_message_max_count", "lots").commit();
        // A numeric string is parsed into the long value.
        assertEquals(12L, NewSettingsActivity.getLongPref(settings, "pref_message_age", 99L));
        // Text that cannot be parsed gives back the default passed in.
        assertEquals(999, NewSettingsActivity.getIntPref(settings, "pref_message_max_count", 999));
        // A key with no stored value gives back the default too.
        assertEquals(-1, NewSettingsActivity.getIntPref(settings, "pref_tcp_secondary_accserver_port", -1));
    }

    @Test
    public void switchesEnableWhatDependsOnThem() {
        CheckBoxPreference tts = pref("pref_texttospeech_enable");
        // Text to speech is off by default, so the items that depend on it are disabled.
        assertFalse(pref("pref_texttospeech_delay").isEnabled());
        tts.setChecked(true);
        Phone.idle();
        assertTrue(pref("pref_texttospeech_delay").isEnabled() && pref("pref_texttospeech_speech_rate").isEnabled());

        ((CheckBoxPreference) pref("key_mute_ringtone_during_call")).setChecked(true);
        Phone.idle();
        // Muting during calls disables the choice of tone for calls.
        assertFalse(pref("pref_ringtone_during_call").isEnabled());

        // The ACC number stays disabled while SMS is off.
        assertFalse(pref("pref_acc_number").isEnabled());
        ((CheckBoxPreference) pref("pref_communication_service_sms")).setChecked(true);
        Phone.idle();
        assertTrue(pref("pref_acc_number").isEnabled());

        // The shake sensitivities are disabled until shaking is switched on.
        assertFalse(pref("pref_shake_sensitivity_direction_x").isEnabled());
        ((CheckBoxPreference) pref("pref_shake_enable")).setChecked(true);
        Phone.idle();
        assertTrue(pref("pref_shake_sensitivity_direction_x").isEnabled());
    }

    @Test
    public void tcpOnStartsTheConnectionAndTheStateItemsFollow() {
        // The server state item is disabled while TCP is off.
        assertFalse(pref("pref_tcp_primary_accserver_state").isEnabled());
        ((CheckBoxPreference) pref("pref_communication_service_tcp")).setChecked(true);
        // Switching TCP on asks for the handler service, so the services must run before started()
        // can see it.
        Phone.runServices();
        assertTrue(Phone.started(TCPCommunicationHandlerService.class));
        assertTrue(pref("pref_tcp_primary_accserver_state").isEnabled() && pref("pref_tcp_primary_accserver_address").isEnabled());
        assertTrue(pref("pref_app_number").isEnabled());

        ((CheckBoxPreference) pref("pref_communication_service_tcp")).setChecked(false);
        Phone.runServices();
        assertFalse(pref("pref_tcp_primary_accserver_state").isEnabled());
        // Switching TCP off disables the state item and leaves its summary at "disconnected".
        assertEquals("disconnected", String.valueOf(pref("pref_tcp_primary_accserver_state").getSummary()));
    }

    /**
     * The Hermes application writes its variation before the app starts, so the activity opened in
     * setUp already sees it.
     */
    @Test
    @Config(application = Phone.Hermes.class)
    public void theHermesBuildHidesTheOptionsAndTwoEventTones() {
        assertNull(settings.findPreference("pref_screen_options"));
        assertNull(settings.findPreference("pref_screen_acutic_signal_event_deadman"));
        assertNull(settings.findPreference("pref_screen_acutic_signal_event_subscriber_state"));
        // The standby tone screen is still present in this build.
        assertNotNull(settings.findPreference("pref_screen_acutic_signal_event_standby"));
    }

    /** Clicks a password item and confirms its dialog with the entered passwords. */
    private void password(String key, String existing, String fresh, String repeated) {
        Preference pref = pref(key);
        // Calls the click listener directly, which opens the password dialog.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogInputOldPassword)).setText(existing);
        ((EditText) dialog.findViewById(R.id.dialogInputNewPassword)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.dialogInputNewPasswordConfirmation)).setText(repeated);
        // Confirming presses the positive button and runs the main looper.
        Phone.confirm();
    }

    private static String passwordFile() throws Exception {
        // readString throws if the file is missing, so each call also checks that the file exists.
        return Files.readString(new File(Environment.getExternalStorageDirectory(), "ACC/ACCPasswordConfig.txt").toPath());
    }

    @Test
    public void thePasswordLocksUnlocksChangesAndIsRemoved() throws Exception {
        // Passwords that do not match are refused.
        password("pref_screen_password_lock", "", "abc", "abd");
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        // A password shorter than 3 characters is refused.
        password("pref_screen_password_lock", "", "ab", "ab");
        assertEquals("The password needs at least 3 characters.", ShadowToast.getTextOfLatestToast());
        // Neither refusal writes anything, so the file is still empty.
        assertEquals("", passwordFile());

        password("pref_screen_password_lock", "", "secret", "secret");
        assertEquals("Settings locked", ShadowToast.getTextOfLatestToast());
        // Locking writes the password text itself into the file.
        assertEquals("secret", passwordFile());
        // While the settings are locked, only unlocking is offered.
        assertTrue(pref("pref_screen_password_unlock").isEnabled() && !pref("pref_screen_password_lock").isEnabled());

        password("pref_screen_password_unlock", "wrong", "", "");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the settings locked.
        assertFalse(pref("pref_screen_password_lock").isEnabled());
        password("pref_screen_password_unlock", "secret", "", "");
        assertEquals("Settings unlocked", ShadowToast.getTextOfLatestToast());
        // Locking again with the existing password needs no new password.
        password("pref_screen_password_lock", "secret", "", "");
        assertEquals("Settings locked", ShadowToast.getTextOfLatestToast());

        password("pref_screen_password_change_password", "secret", "newer", "newer");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        // Changing the password replaces the file contents.
        assertEquals("newer", passwordFile());
        password("pref_screen_password_remove_password", "newer", "", "");
        assertEquals("Password removed", ShadowToast.getTextOfLatestToast());
        // Removing the password empties the file.
        assertEquals("", passwordFile());

        Preference remove = pref("pref_screen_password_remove_password");
        remove.getOnPreferenceClickListener().onPreferenceClick(remove);
        // With no password set, removal only shows a toast.
        assertEquals("No password is set.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shakerTestsShowTheDirectionAndStop() {
        // The sensitivity is stored as an int, not as a string.
        Phone.prefs().putInt("pref_shake_deadman_sensitivity", 20).commit();
        Preference deadman = pref("pref_shake_deadman_test_start");
        deadman.getOnPreferenceClickListener().onPreferenceClick(deadman);
        Phone.idle();
        // Starting the dead man test enables its stop item.
        assertTrue(pref("pref_shake_deadman_test_stop").isEnabled());
        Shake.y(20);
        assertEquals("Dead man shake detected", ShadowToast.getTextOfLatestToast());
        // A y shake of 20 at sensitivity 20 is detected, which ends the test and disables stop
        // again.
        assertFalse(pref("pref_shake_deadman_test_stop").isEnabled());

        Preference start = pref("pref_shake_test_start");
        start.getOnPreferenceClickListener().onPreferenceClick(start);
        Phone.idle();
        // The start item stays disabled while a test is running.
        assertFalse(start.isEnabled());
        Shake.x(60);
        assertEquals("x-shake detected: negative", ShadowToast.getTextOfLatestToast());
        // The x shake of 60 is reported as negative, and detection enables start again.
        assertTrue(start.isEnabled());
    }

    @Test
    public void theLoggerWritesAtTheChosenSeverityAndFourTurnsItOff() throws Exception {
        ListPreference level = pref("pref_logger");
        // Level "1" is stored right away; Phone.fresh() then drops the logger, so the next
        // GetInstance reads the new level.
        level.setValue("1");
        Phone.fresh();
        ACCLogger.GetInstance(Phone.app()).Log(eLogSeverity.INFO, "Probe", "test", "an info entry");
        ACCLogger.GetInstance(Phone.app()).Log(eLogSeverity.WARNING, "Probe", "test", "a warning entry");
        // ".0" is the first generation of the log file.
        String log = Files.readString(new File(Environment.getExternalStorageDirectory(), "ACC/ACCLog.log.0").toPath());
        assertTrue(log.contains("Probe-test: a warning entry"));
        // At level 1, warnings are written but info entries are not.
        assertFalse(log.contains("an info entry"));

        // An unparsable level is used to check forceLogging.
        Phone.prefs().putString("pref_logger", "not a level").commit();
        Phone.fresh();
        ACCLogger logger = ACCLogger.GetInstance(Phone.app());
        // The handler count is taken before forcing, so the check below shows that forcing adds no
        // second handler.
        int handlers = Logger.getLogger(ACCLogger.class.getName()).getHandlers().length;
        logger.forceLogging(Phone.app());
        ACCLogger.GetInstance(Phone.app()).Log(eLogSeverity.SEVERE, "Probe", "test", "after the forced start");
        assertEquals(handlers, Logger.getLogger(ACCLogger.class.getName()).getHandlers().length);

        level.setValue("3");
        Phone.idle();
        // Level "3" shows "4" as its summary and turns pref_logger_on off.
        assertEquals("4", String.valueOf(level.getSummary()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getBoolean("pref_logger_on", true));
        Phone.fresh();
        ACCLogger.GetInstance(Phone.app()).Log(eLogSeverity.SEVERE, "Probe", "test", "after switching off");
        log = Files.readString(new File(Environment.getExternalStorageDirectory(), "ACC/ACCLog.log.0").toPath());
        // After that, even a severe entry is not written.
        assertFalse(log.contains("after switching off"));
    }

    @Test
    public void theErrorAndDialogScreensTellWhatFailedAndClose() {
        MessageErrorActivity error = Phone.open(MessageErrorActivity.class);
        // Without extras, the error screen reports a failed send.
        assertEquals("The message could not be sent.", ((TextView) error.findViewById(R.id.messageErrorTextView)).getText().toString());
        error.findViewById(R.id.messageErrorButtonMenu).performClick();
        // The menu button starts MenuActivity.
        assertEquals(MenuActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        error.findViewById(R.id.messageErrorButtonBack).performClick();
        // The back button finishes the error screen.
        assertTrue(error.isFinishing());

        error = Phone.open(new Intent(Phone.app(), MessageErrorActivity.class).putExtra("LoggerStartError", true));
        // The LoggerStartError extra switches the screen to the logger text.
        assertEquals("The logger could not be started.", ((TextView) error.findViewById(R.id.messageErrorTextView)).getText().toString());

        DialogActivity dialog = Phone.open(new Intent(Phone.app(), DialogActivity.class)
                .putExtra(DialogActivity.BUNDLE_TITLE, "Sending failed").putExtra(DialogActivity.BUNDLE_MESSAGE, "No connection"));
        // The message extra is shown in the dialog, and OK finishes it.
        assertEquals("No connection", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        dialog.findViewById(R.id.dialogOK).performClick();
        assertTrue(dialog.isFinishing());
    }
}
