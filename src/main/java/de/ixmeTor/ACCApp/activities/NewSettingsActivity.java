/*
 * Shows and edits the app's settings, built from a preference XML resource. On each resume it
 * looks up the preference widgets, fills their summaries from the default shared preferences and
 * wires click handlers. While the screen is in front it listens to every shared-preference change:
 * it checks typed text values, puts defaults back for invalid ones, and switches dependent
 * settings on or off. A settings lock is a plain-text password file in an ACC folder on external
 * storage, and one dialog drives it, showing only the fields the chosen action needs. Shake test
 * buttons start and stop ShakerTester instances whose running state is read back from shared
 * preferences. Static helpers let other code read numbers and the language stored as strings, and
 * record whether a TCP message is being sent.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.ixmeTor.ACCApp.ACCApplication;
import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.enums.eAccVariation;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.ePasswordDialogType;
import de.ixmeTor.ACCApp.enums.eShakeInitiator;
import de.ixmeTor.ACCApp.enums.eTcpXmlMessageType;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.helper.InputValidator;
import de.ixmeTor.ACCApp.helper.ShakerTester;
import de.ixmeTor.ACCApp.uicomponents.SeekBarPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * The activity is its own shared-preference listener. It registers in onResume and unregisters in
 * onPause, so input checks and enable-state updates run only while this screen is in front.
 */
public class NewSettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    /**
     * Tag passed as the source name in every log entry this activity writes.
     */
    public static final String NEW_SETTINGS_ACTIVITY = "New Settings Activity";
    // Settings
    public static final int DEFAULT_DEADMAN_TIME_TILL_DEATH = 10;
    /**
     * The dead man reminder default is written as the reset value and shown in the summary when
     * the stored reminder interval is missing or not a number greater than zero.
     */
    public static final int DEFAULT_DEADMAN_REMINDER_INTERVALL = 3;
    /**
     * Upper bound of the message count check and also the value written back when a count is
     * rejected, so a rejected "3" becomes "999".
     */
    public static final int DEFAULT_MAX_NUMBER_MESSAGES = 999;
    /**
     * Lower bound of the message count check, so counts run from 6 to 999.
     */
    public static final int DEFAULT_MIN_NUMBER_MESSAGES = 6;
    /**
     * Upper bound of the message age check, and the value stored when an age is rejected. It is a
     * long to match the range check's arguments.
     */
    public static final long DEFAULT_MAX_MESSAGE_AGE = 99L;
    /**
     * Lower bound of the message age check, giving an allowed range of 1 to 99.
     */
    public static final long DEFAULT_MIN_MESSAGE_AGE = 1L;
    /**
     * Folder under the external storage root that holds the password file, giving <storage
     * root>/ACC/ACCPasswordConfig.txt.
     */
    public static final String DEFAULT_EXTERNAL_FOLDER = "ACC";
    public static final int DEFAULT_TEXTTOSPEECH_NUMBER_REPITITIONS = 10;
    public static final int DEFAULT_TEXTTOSPEECH_DELAY = 2;
    public static final float DEFAULT_TEXTTOSPEECH_SPEECH_RATE = 1;
    /**
     * Highest port the port checks accept. Ports are checked against the range 0 to 65535.
     */
    public static final int DEFAULT_PORT_MAX = 65535;
    /**
     * Port written back and shown when a primary or a non-empty secondary port entry is rejected.
     */
    public static final int DEFAULT_TCP_ACCSERVER_PORT = 100;
    /**
     * Value written back when the ringtone repetition count is not a number greater than zero.
     */
    public static final int DEFAULT_RINGTONE_NUMBER_REPITITIONS = 3;
    public static final String KEY_SHOW_ACKN_ALARM_MESSAGE = "pref_show_alarm_msg_ackn";
    public static final String KEY_SHOW_OPEN_ALARM_MESSAGE = "pref_show_alarm_msg_open";
    public static final String KEY_SHOW_GONE_MESSAGE = "pref_show_msg_gone";
    public static final String KEY_SHOW_INFO_MESSAGE = "pref_show_msg_info";
    // Key strings for preferences
    public static final String KEY_PREF_PASSWORD_SCREEN = "pref_screen_password";
    /**
     * Used both as the key of the lock preference and as a stored boolean. True means the lock
     * entry is enabled, which is the unlocked state. onResume reads it and the password dialog
     * writes it.
     */
    public static final String KEY_PREF_PASSWORD_LOCK = "pref_screen_password_lock";
    public static final String KEY_PREF_PASSWORD_UNLOCK = "pref_screen_password_unlock";
    public static final String KEY_PREF_PASSWORD_CHANGE_PASSWORD = "pref_screen_password_change_password";
    public static final String KEY_PREF_PASSWORD_REMOVE_PASSWORD = "pref_screen_password_remove_password";
    public static final String KEY_PREF_START_SCREEN = "pref_start_screen";
    public static final String KEY_PREF_SUBSCRIBER = "pref_subscriber";
    public static final String KEY_PREF_RINGTON = "pref_ringtone";
    public static final String KEY_PREF_COMMUNICATION_SERVICE_SMS = "pref_communication_service_sms";
    public static final String KEY_PREF_COMMUNICATION_SERVICE_TCP = "pref_communication_service_tcp";
    public static final String KEY_CATEGORY_OPTIONS = "pref_screen_options";
    // Detail options
    public static final String KEY_PREF_MESSAGE_AGE = "pref_message_age";
    public static final String KEY_PREF_MESSAGE_MAX_COUNT = "pref_message_max_count";
    public static final String KEY_PREF_LOGGER_ON = "pref_logger_on";
    public static final String KEY_PREF_LOGGER = "pref_logger";
    public static final String KEY_PREF_ACC_NUMBER = "pref_acc_number";
    public static final String KEY_PREF_APP_NUMBER = "pref_app_number";
    public static final String KEY_PREF_DEADMAN_TIME_TILL_DEATH = "pref_deadman_time_till_death";
    public static final String KEY_PREF_DEADMAN_REMINDER_TIME_INTERVALL = "pref_deadman_reminder_time";
    public static final String KEY_PREF_TEXTTOSPEECH_ENABLE = "pref_texttospeech_enable";
    public static final String KEY_PREF_TEXTTOSPEECH_NUMBER_REPITITIONS = "pref_texttospeech_number_repititions";
    public static final String KEY_PREF_TEXTTOSPEECH_NUMBER_REPETITIONS_ADJUSTABLE = "pref_texttospeech_number_repetitions_adjustable";
    public static final String KEY_PREF_TEXTTOSPEECH_DELAY = "pref_texttospeech_delay";
    public static final String KEY_PREF_TEXTTOSPEECH_LANGUAGE = "pref_texttospeech_language";
    /**
     * Holds the position of the chosen language in the Locale.getAvailableLocales() list. onResume
     * uses it to reselect the entry.
     */
    public static final String KEY_PREF_TEXTTOSPEECH_LANGUAGE_IDX = "pref_texttospeech_language_idx";
    public static final String KEY_PREF_TEXTTOSPEECH_SPEECH_RATE = "pref_texttospeech_speech_rate";
    public static final String KEY_PREF_TCP_PRIMARY_ACCSERVER_PORT = "pref_tcp_primary_accserver_port";
    /**
     * Boolean flag written by the change listener after each primary port check, true when the
     * typed port passed.
     */
    public static final String KEY_PREF_TCP_PRIMARY_ACCSERVER_PORT_VALID = "pref_tcp_primary_accserver_port_valid";
    public static final String KEY_PREF_TCP_PRIMARY_ACCSERVER_ADDRESS = "pref_tcp_primary_accserver_address";
    /**
     * Boolean flag written after each primary address check, true when the typed address passed.
     */
    public static final String KEY_PREF_PRIMARY_TCP_ACCSERVER_ADDRESS_VALID = "pref_primary_tcp_accserver_address_valid";
    /**
     * Connection state text kept under this key. The listener copies it into the state summary and
     * sends a widget update broadcast when it changes.
     */
    public static final String KEY_PREF_TCP_PRIMARY_ACCSERVER_STATE = "pref_tcp_primary_accserver_state";
    public static final String KEY_PREF_TCP_SECONDARY_ACCSERVER_PORT = "pref_tcp_secondary_accserver_port";
    public static final String KEY_PREF_TCP_SECONDARY_ACCSERVER_PORT_VALID = "pref_tcp_secondary_accserver_port_valid";
    public static final String KEY_PREF_TCP_SECONDARY_ACCSERVER_ADDRESS = "pref_tcp_secondary_accserver_address";
    /**
     * Set to false when the secondary address is empty, even though the empty entry itself is
     * kept.
     */
    public static final String KEY_PREF_SECONDARY_TCP_ACCSERVER_ADDRESS_VALID = "pref_secondary_tcp_accserver_address_valid";
    public static final String KEY_PREF_TCP_SECONDARY_ACCSERVER_STATE = "pref_tcp_secondary_accserver_state";
    public static final String KEY_PREF_TCP_PERMANENT_NOTIFICATION = "pref_tcp_permanent_notification";
    public static final String KEY_PREF_TCP_USE_REDUNDANT_ACC = "pref_use_redundant_acc";
    /**
     * Key of the ringtone repetition count text field. Its value must be a number greater than
     * zero or it is reset to 3.
     */
    public static final String KEY_PREF_RINGTON_NUMBER_REPETITIONS = "key_ringtone_limit_number";
    public static final String KEY_PREF_RINGTON_ADJUSTABLE = "key_ringtone_limit";
    public static final String KEY_PREF_VIBRATE_ON_NOTIFICATION = "pref_vibrate_on_notification";
    public static final String KEY_PREF_RINGTONE_MUTE_DURING_CALL = "key_mute_ringtone_during_call";
    public static final String KEY_PREF_RINGTONE_DURING_CALL = "pref_ringtone_during_call";
    public static final String KEY_PREF_RINGTONE_STREAM = "key_ringtone_stream";
    public static final String KEY_PREF_SHAKE_SENSITIVITY_DIRECTION_X = "pref_shake_sensitivity_direction_x";
    public static final String KEY_PREF_SHAKE_SENSITIVITY_DIRECTION_Y = "pref_shake_sensitivity_direction_y";
    public static final String KEY_PREF_SHAKE_DEADMAN_SHAKE_TTS_ENABLE = "pref_shake_deadman_shake_tts_enable";
    public static final String KEY_PREF_MAN_ALONE_ENABLED = "pref_man_alone_enabled";
    public static final String KEY_PREF_SHAKE_DEADMAN_ENABLE = "pref_shake_deadman_enable";
    public static final String KEY_PREF_SHAKE_DEADMAN_SENSITIVITY = "pref_shake_deadman_sensitivity";
    public static final String KEY_PREF_SHAKE_ACKNOWLEDGMENT_ENABLE = "pref_shake_enable";
    public static final String KEY_PREF_TCP_USER_INFORMATION = "pref_user_information";
    /**
     * When true, the server address, port and redundancy fields are disabled and an information
     * entry explains that the network settings came from a file.
     */
    public static final String KEY_PREF_TCP_CONFIG_LOADED_FROM_CONFIG = "pref_tcp_config_loaded_from_config";
    // Signal tones for events
    public static final String KEY_PREF_RINGTON_DEADMAN = "pref_screen_acutic_signal_event_deadman";
    public static final String KEY_PREF_RINGTON_SUBSCRIBER_STATE = "pref_screen_acutic_signal_event_subscriber_state";
    public static final String KEY_PREF_RINGTON_MGS_GONE = "pref_screen_acutic_signal_event_gone";
    public static final String KEY_PREF_RINGTON_STANDBY = "pref_screen_acutic_signal_event_standby";
    public static final String KEY_PREF_RINGTON_MSG_ALARM = "pref_screen_acutic_signal_event_alarm";
    public static final String KEY_PREF_RINGTON_EVENT_CATEGORY_OPTIONS = "pref_screen_acutic_signal_event_options";
    public static final String KEY_PREF_RINGTON_EVENT_INFO = "pref_screen_acutic_signal_event_info";
    // Detail options for sending tcp messages
    public static final String KEY_SENDING_TCP_MESSAGE = "pref_sending_tcp_message";
    public static final String KEY_SENDING_TCP_MESSAGE_TYPE = "pref_sending_tcp_message_type";
    // Key strings for test buttons
    public static final String KEY_BUTTON_SHAKE_SENSITIVITY_TEST_START = "pref_shake_test_start";
    public static final String KEY_BUTTON_SHAKE_SENSITIVITY_TEST_STOP = "pref_shake_test_stop";
    public static final String KEY_BUTTON_SHAKE_DEADMAN_SENSITIVITY_TEST_START = "pref_shake_deadman_test_start";
    public static final String KEY_BUTTON_SHAKE_DEADMAN_SENSITIVITY_TEST_STOP = "pref_shake_deadman_test_stop";
    /**
     * Set to true every time this activity is created.
     */
    public static final String KEY_SETTINGS_AVAILABLE = "key_settings_available";
    // Shaker boolean
    public static final String KEY_SHAKER_TEST_STARTED = "shaker_test_started";
    /**
     * Same running flag as above for the dead man shake test.
     */
    public static final String KEY_SHAKER_DEADMAN_TEST_STARTED = "shaker_deadman_test_started";
    // length in milliseconds of one day from ms to days.
    public static final long DAYS_MILLSECONDS_FACTOR = 86400000l;
    /**
     * Password file name inside the external ACC folder. The toasts for a missing file show it as
     * "ACC/" plus this name.
     */
    private final String PASSWORD_CONFIG_FILE = "ACCPasswordConfig.txt";
    /**
     * Side and bottom padding of the header bar and list, given in dp and turned into pixels with
     * the screen density.
     */
    public static final int paddingSidesAndBottomDp = 4;
    /**
     * Top padding of the header bar in dp. The list gets one and a half times this value so it
     * starts below the overlaid header.
     */
    public static final int paddingHeaderTopDp = 31;
    Preference passwordScreenPreference;
    private PreferenceScreen preferenceScreen;
    private View topbar;
    private ListView listView;
    private CheckBoxPreference textToSpeechEnable;
    private CheckBoxPreference textToSpeechNumberRepetitionsAdjustable;
    private CheckBoxPreference enableRingtoneStandby;
    private CheckBoxPreference enableRingtoneDeadman;
    private CheckBoxPreference enableRingtoneSubscriberState;
    private EditTextPreference accNumber;
    private EditTextPreference appNumber;
    private EditTextPreference textToSpeechDelay;
    private SeekBarPreference textToSpeechSpeechRate;
    private EditTextPreference textToSpeechNumberRepetitions;
    private ListPreference textToSpeechLanguage;
    private CheckBoxPreference communicationServiceSms;
    private CheckBoxPreference communicationServiceTcp;
    private CheckBoxPreference tcpPermanentNotification;
    private EditTextPreference tcpACCPrimaryServerAddress;
    private EditTextPreference tcpACCPrimaryServerPort;
    private EditTextPreference tcpACCSecondaryServerAddress;
    private EditTextPreference tcpACCSecondaryServerPort;
    private CheckBoxPreference tcpACCUseRedundantACC;
    private RingtonePreference ringToneDuringCall;
    private Preference tcpACCPrimaryServerState;
    private Preference tcpUserInformation;
    private Preference tcpACCSecondaryServerState;
    private Preference shakerTesterStart;
    private Preference shakerTesterStop;
    private Preference shakerDeadmanTesterStart;
    private Preference shakerDeadmanTesterStop;
    private CheckBoxPreference muteRingToneDuringCall;
    private ShakerTester shakerTester;
    private ShakerTester shakerDeadmanTester;
    private CheckBoxPreference deadmanShakeTtsEnable;
    private SeekBarPreference shakeSensitivityDirectionX;
    private SeekBarPreference shakeSensitivityDirectionY;
    private SeekBarPreference shakeDeadmanSensitivity;
    /**
     * True when the next change to a text preference is the echo of this listener's own reset
     * write. The listener then skips checking that one change and clears the flag.
     */
    private Boolean selfChanged;
    private Preference lockSettings;
    private Preference unlockSettings;
    private Preference changePassword;
    private Preference removePassword;
    /**
     * Last password dialog shown. promptPassword checks it so a second dialog is not opened over
     * one that is still visible.
     */
    private AlertDialog passwordDialog;

    /**
     * Loads the preference tree, adds the header view over the list, and marks in shared
     * preferences that settings are available. Widget lookups and listeners are set up later, in
     * onResume.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        this.listView = this.getListView();
        // The header view is added to the list's root view rather than to the list, so it sits
        // over the list. onResume gives the list a larger top padding to make room for it.
        ViewGroup rootView = (ViewGroup) listView.getRootView();

        topbar = this.getLayoutInflater().inflate(R.layout.new_settings, null);
        rootView.addView(topbar);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        // Converts dp to pixels, rounding to the nearest pixel: at density 2.0, 4 dp gives (int)(8
        // + 0.5) = 8 px and 31 dp gives (int)(62 + 0.5) = 62 px; at density 1.5, 31 dp gives
        // (int)(46.5 + 0.5) = 47 px.
        int paddingSidesAndBottom = (int) (paddingSidesAndBottomDp * logicalDensity + 0.5f);
        int paddingHeaderTop = (int) (paddingHeaderTopDp * logicalDensity + 0.5f);
        topbar.setPadding(paddingSidesAndBottom, paddingHeaderTop, paddingSidesAndBottom, paddingSidesAndBottom);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // apply() writes in the background, so the flag may reach storage a moment after creation.
        editor.putBoolean(KEY_SETTINGS_AVAILABLE, true);
        editor.apply();
    }

    /**
     * Runs on every return to the screen. It looks up all widgets again, refreshes summaries and
     * enable states from stored values, restores the lock state from the password file, wires
     * click handlers, registers the change listener and fixes the shake test buttons. Every lookup
     * must find a preference of the cast type in the XML, or the cast or a later call fails.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // Kept so onPause can unregister the listener from the same SharedPreferences this method
        // registers it on.
        this.preferenceScreen = this.getPreferenceScreen();

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        int paddingSidesAndBottom = (int) (paddingSidesAndBottomDp * logicalDensity + 0.5f);
        int paddingHeaderTop = (int) (paddingHeaderTopDp * logicalDensity + 0.5f);

        listView = this.getListView();
        // Top padding is half the header padding plus the full header padding: at density 2.0 that
        // is 62 / 2 + 62 = 93 px, so the first row starts below the header bar added in onCreate.
        listView.setPadding(paddingSidesAndBottom, paddingHeaderTop / 2 + paddingHeaderTop, paddingSidesAndBottom, paddingSidesAndBottom);

        textToSpeechEnable = (CheckBoxPreference) findPreference(KEY_PREF_TEXTTOSPEECH_ENABLE);
        textToSpeechNumberRepetitionsAdjustable = (CheckBoxPreference) findPreference(KEY_PREF_TEXTTOSPEECH_NUMBER_REPETITIONS_ADJUSTABLE);
        enableRingtoneStandby = (CheckBoxPreference) findPreference(KEY_PREF_RINGTON_STANDBY);
        enableRingtoneSubscriberState = (CheckBoxPreference) findPreference(KEY_PREF_RINGTON_SUBSCRIBER_STATE);
        enableRingtoneDeadman = (CheckBoxPreference) findPreference(KEY_PREF_RINGTON_DEADMAN);
        EditTextPreference messageAge = (EditTextPreference) findPreference(KEY_PREF_MESSAGE_AGE);
        EditTextPreference messageMaxCount = (EditTextPreference) findPreference(KEY_PREF_MESSAGE_MAX_COUNT);
        EditTextPreference deadmanTimeTillDeath =
                (EditTextPreference) findPreference(KEY_PREF_DEADMAN_TIME_TILL_DEATH);
        EditTextPreference deadmanReminder =
                (EditTextPreference) findPreference(KEY_PREF_DEADMAN_REMINDER_TIME_INTERVALL);

        accNumber = (EditTextPreference) findPreference(KEY_PREF_ACC_NUMBER);
        appNumber = (EditTextPreference) findPreference(KEY_PREF_APP_NUMBER);
        textToSpeechDelay = (EditTextPreference) findPreference(KEY_PREF_TEXTTOSPEECH_DELAY);
        textToSpeechSpeechRate = (SeekBarPreference) findPreference(KEY_PREF_TEXTTOSPEECH_SPEECH_RATE);
        textToSpeechNumberRepetitions =
                (EditTextPreference) findPreference(KEY_PREF_TEXTTOSPEECH_NUMBER_REPITITIONS);
        tcpPermanentNotification = (CheckBoxPreference) findPreference(KEY_PREF_TCP_PERMANENT_NOTIFICATION);

        tcpACCPrimaryServerState = findPreference(KEY_PREF_TCP_PRIMARY_ACCSERVER_STATE);
        tcpACCPrimaryServerAddress = (EditTextPreference) findPreference(KEY_PREF_TCP_PRIMARY_ACCSERVER_ADDRESS);
        tcpACCPrimaryServerPort = (EditTextPreference) findPreference(KEY_PREF_TCP_PRIMARY_ACCSERVER_PORT);

        tcpACCUseRedundantACC = (CheckBoxPreference) findPreference(KEY_PREF_TCP_USE_REDUNDANT_ACC);

        tcpACCSecondaryServerState = findPreference(KEY_PREF_TCP_SECONDARY_ACCSERVER_STATE);
        tcpACCSecondaryServerAddress = (EditTextPreference) findPreference(KEY_PREF_TCP_SECONDARY_ACCSERVER_ADDRESS);
        tcpACCSecondaryServerPort = (EditTextPreference) findPreference(KEY_PREF_TCP_SECONDARY_ACCSERVER_PORT);
        EditTextPreference subscriberName = (EditTextPreference) findPreference(KEY_PREF_SUBSCRIBER);

        ListPreference logging = (ListPreference) findPreference(KEY_PREF_LOGGER);
        ListPreference startScreen = (ListPreference) findPreference(KEY_PREF_START_SCREEN);
        textToSpeechLanguage = (ListPreference) findPreference(KEY_PREF_TEXTTOSPEECH_LANGUAGE);

        communicationServiceSms = (CheckBoxPreference) findPreference(KEY_PREF_COMMUNICATION_SERVICE_SMS);
        communicationServiceTcp = (CheckBoxPreference) findPreference(KEY_PREF_COMMUNICATION_SERVICE_TCP);
        RingtonePreference ringTone = (RingtonePreference) findPreference(KEY_PREF_RINGTON);

        muteRingToneDuringCall = (CheckBoxPreference) findPreference(KEY_PREF_RINGTONE_MUTE_DURING_CALL);
        ringToneDuringCall = (RingtonePreference) findPreference(KEY_PREF_RINGTONE_DURING_CALL);

        shakeSensitivityDirectionX = (SeekBarPreference) findPreference(KEY_PREF_SHAKE_SENSITIVITY_DIRECTION_X);
        shakeSensitivityDirectionY = (SeekBarPreference) findPreference(KEY_PREF_SHAKE_SENSITIVITY_DIRECTION_Y);
        deadmanShakeTtsEnable = (CheckBoxPreference) findPreference(KEY_PREF_SHAKE_DEADMAN_SHAKE_TTS_ENABLE);
        shakeDeadmanSensitivity = (SeekBarPreference) findPreference(KEY_PREF_SHAKE_DEADMAN_SENSITIVITY);

        tcpUserInformation = findPreference(KEY_PREF_TCP_USER_INFORMATION);

        passwordScreenPreference = findPreference(KEY_PREF_PASSWORD_SCREEN);
        lockSettings = findPreference(KEY_PREF_PASSWORD_LOCK);
        unlockSettings = findPreference(KEY_PREF_PASSWORD_UNLOCK);
        changePassword = findPreference(KEY_PREF_PASSWORD_CHANGE_PASSWORD);
        removePassword = findPreference(KEY_PREF_PASSWORD_REMOVE_PASSWORD);

        //getting an instance of preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        //set summaries
        PackageManager pm = this.getApplicationContext().getPackageManager();
        communicationServiceSms.setEnabled(pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)); // only Activate when telephony feature is available on this device
        // These defaults use the same constants that the summary lookups below pass as fallbacks
        // to getString.
        messageAge.setDefaultValue(DEFAULT_MAX_MESSAGE_AGE);
        messageMaxCount.setDefaultValue(DEFAULT_MAX_NUMBER_MESSAGES);
        textToSpeechNumberRepetitions.setDefaultValue(DEFAULT_TEXTTOSPEECH_NUMBER_REPITITIONS);
        textToSpeechDelay.setDefaultValue(DEFAULT_TEXTTOSPEECH_DELAY);
        textToSpeechSpeechRate.setDefaultValue(DEFAULT_TEXTTOSPEECH_SPEECH_RATE);
        //setting summary and default values
        messageAge.setSummary(
                MessageFormat.format(
                        getString(R.string.messageAgeSummary)
                        , prefs.getString(KEY_PREF_MESSAGE_AGE, String.valueOf(DEFAULT_MAX_MESSAGE_AGE))));
        messageMaxCount.setSummary(
                MessageFormat.format(
                        getString(R.string.messageCountSummary)
                        , prefs.getString(KEY_PREF_MESSAGE_MAX_COUNT, String.valueOf(DEFAULT_MAX_NUMBER_MESSAGES))));
        textToSpeechDelay.setSummary(
                MessageFormat.format(
                        getString(R.string.textToSpeechDelaySummary)
                        , prefs.getString(KEY_PREF_TEXTTOSPEECH_DELAY, String.valueOf(DEFAULT_TEXTTOSPEECH_DELAY))));
        textToSpeechNumberRepetitions.setSummary(
                MessageFormat.format(
                        getString(R.string.textToSpeechRepetitionsSummary)
                        , prefs.getString(KEY_PREF_TEXTTOSPEECH_NUMBER_REPITITIONS, String.valueOf(DEFAULT_TEXTTOSPEECH_NUMBER_REPITITIONS))));

        // set password lock state

        String password = readPasswordFromFile();

        // With no password, or an empty file, only locking is offered. Locking then goes through
        // the first-time dialog that sets a password.
        if (password == null || password.isEmpty()) {
            lockSettings.setEnabled(true);
            unlockSettings.setEnabled(false);
        } else {

            // A missing flag counts as true, which enables lock and disables unlock. The two
            // entries are always set to opposite states.
            boolean lockState = prefs.getBoolean(KEY_PREF_PASSWORD_LOCK, true);
            lockSettings.setEnabled(lockState);
            unlockSettings.setEnabled(!lockState);
        }

        // The password is read again at click time, so a password removed while the screen was
        // open sends the user to the first-time dialog.
        lockSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                String password = readPasswordFromFile();

                if (password == null || password.isEmpty()) {
                    promptPassword(ePasswordDialogType.lockFirstTime);
                } else {
                    promptPassword(ePasswordDialogType.lock);
                }
                return true;
            }
        });

        unlockSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                promptPassword(ePasswordDialogType.unlock);
                return true;
            }
        });

        changePassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                promptPassword(ePasswordDialogType.changePassword);
                return true;
            }
        });

        removePassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                promptPassword(ePasswordDialogType.removePassword);
                return true;
            }
        });

        // Summaries show the stored value, or a "not available" or "disconnected" text when the
        // key was never written.
        accNumber.setSummary(prefs.getString(KEY_PREF_ACC_NUMBER, getString(R.string.accNumberNotAvailable)));
        appNumber.setSummary(prefs.getString(KEY_PREF_APP_NUMBER, getString(R.string.accNumberNotAvailable)));
        communicationServiceTcp.setChecked(prefs.getBoolean(KEY_PREF_COMMUNICATION_SERVICE_TCP, true));
        tcpACCPrimaryServerState.setSummary(prefs.getString(KEY_PREF_TCP_PRIMARY_ACCSERVER_STATE, getString(R.string.tcpConnectionStateDisconnected)));
        tcpACCPrimaryServerAddress.setSummary(prefs.getString(KEY_PREF_TCP_PRIMARY_ACCSERVER_ADDRESS, getString(R.string.settingNotAvailable)));
        tcpACCPrimaryServerPort.setSummary(prefs.getString(KEY_PREF_TCP_PRIMARY_ACCSERVER_PORT, getString(R.string.settingNotAvailable)));
        tcpACCSecondaryServerState.setSummary(prefs.getString(KEY_PREF_TCP_SECONDARY_ACCSERVER_STATE, getString(R.string.tcpConnectionStateDisconnected)));
        tcpACCSecondaryServerAddress.setSummary(prefs.getString(KEY_PREF_TCP_SECONDARY_ACCSERVER_ADDRESS, getString(R.string.settingNotAvailable)));
        tcpACCSecondaryServerPort.setSummary(prefs.getString(KEY_PREF_TCP_SECONDARY_ACCSERVER_PORT, getString(R.string.settingNotAvailable)));
        subscriberName.setSummary(prefs.getString(KEY_PREF_SUBSCRIBER, ""));
        // The enable states of dependent settings come from the checkboxes as they are now. The
        // change listener calls the same two methods after every change.
        this.enableRingtoneDuringCallSettings();
        this.enableConnectionServiceSettings();

        // A list preference's summary is the visible text of its current entry, not its stored
        // value.
        logging.setSummary(logging.getEntry());
        startScreen.setSummary(startScreen.getEntry());

        // set summary for ringtone
        try {
            // When no ringtone is stored yet, the first entry from RingtoneManager is picked and
            // saved, so later reads of this key find a value.
            String uri = prefs.getString(KEY_PREF_RINGTON, null);
            log("onResume", "String uri found", this.getApplicationContext());
            if (uri == null) {
                try {
                    log("onResume", "String uri is null", this.getApplicationContext());
                    RingtoneManager ringtoneManager = new RingtoneManager(this);
                    log("onResume", "ringtone Manager found", this.getApplicationContext());
                    ringtoneManager.setType(RingtoneManager.TYPE_ALL);
                    Cursor alarmsCursor = ringtoneManager.getCursor();
                    // With an empty cursor moveToFirst returns false, so only the log line runs
                    // and uri stays null. Passing null to putString removes the key instead of
                    // storing a ringtone.
                    if (alarmsCursor.getCount() == 0) {
                        if (!alarmsCursor.moveToFirst()) {
                            log("onResume", "Cursor count is 0", this.getApplicationContext());
                        } else {
                            alarmsCursor.moveToFirst();
                            uri = ringtoneManager.getRingtoneUri(alarmsCursor.getPosition()).toString();
                        }
                    } else {
                        // With at least one ringtone, the position after moveToFirst is 0, so the
                        // URI of the first listed ringtone is used.
                        alarmsCursor.moveToFirst();
                        uri = ringtoneManager.getRingtoneUri(alarmsCursor.getPosition()).toString();
                    }
                    log("onResume", "got uri from ringtoneManager", this.getApplicationContext());
                    Editor edit = prefs.edit();
                    edit.putString(KEY_PREF_RINGTON, uri);
                    edit.apply();
                } catch (NullPointerException e) {
                    log("onResume", "No Ringtone found", e, this.getApplicationContext());
                }
            }

            log("onResume", "String uri found: " + uri, this.getApplicationContext());
            // A null uri or a null ringtone ends in the outer NullPointerException handler, which
            // leaves the summary unchanged and logs it.
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
            ringTone.setSummary(ringtone.getTitle(this));
        } catch (NullPointerException e) {
            log("onResume", "Problem with ringtone", e, this.getApplicationContext());
        }

        // set summary for ringtone during call
        try {
            // The in-call ringtone summary is only set once a URI has been stored. There is no
            // fallback pick as there is for the main ringtone.
            String uri = prefs.getString(KEY_PREF_RINGTONE_DURING_CALL, null);
            if (uri != null) {
                log("onResume", "String uri found for ringtone during call: " + uri, this.getApplicationContext());
                Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
                ringToneDuringCall.setSummary(ringtone.getTitle(this));
            }
        } catch (NullPointerException e) {
            log("onResume", "Problem with setting ringtone during call", e, this.getApplicationContext());
        }

        // Every text-to-speech setting follows the enable checkbox. The repetition count also
        // needs the "adjustable" checkbox, so it is editable only when both are checked.
        textToSpeechDelay.setEnabled(textToSpeechEnable.isChecked());
        textToSpeechSpeechRate.setEnabled(textToSpeechEnable.isChecked());
        textToSpeechLanguage.setEnabled(textToSpeechEnable.isChecked());
        textToSpeechNumberRepetitionsAdjustable.setEnabled(textToSpeechEnable.isChecked());
        textToSpeechNumberRepetitions.setEnabled(textToSpeechEnable.isChecked() && textToSpeechNumberRepetitionsAdjustable.isChecked());

        // Entries and values are both the locale display names, in the order of
        // getAvailableLocales(). getLanguage finds the stored value by that display name, and the
        // stored index points into this same array.
        Locale[] availableLanguages = Locale.getAvailableLocales();
        String[] availableLanguagesAsString = new String[availableLanguages.length];
        int i = 0;
        for (Locale availableLanguage : availableLanguages) {
            availableLanguagesAsString[i] = availableLanguage.getDisplayName();
            i = i + 1;
        }
        textToSpeechLanguage.setEntries(availableLanguagesAsString);
        textToSpeechLanguage.setEntryValues(availableLanguagesAsString);

        // A missing index selects entry 0. The summary shows only the language part of the matched
        // locale.
        int entryIdx = prefs.getInt(KEY_PREF_TEXTTOSPEECH_LANGUAGE_IDX, 0);
        textToSpeechLanguage.setValueIndex(entryIdx);
        textToSpeechLanguage.setSummary(getLanguage(this).getDisplayLanguage());

        eAccVariation accVariation = ((ACCApplication) this.getApplication()).getAccVariation();
        // Set up a listener whenever a key changes
        preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The Hermes variant hides the options screen and some event tones
        PreferenceScreen prefScreenOptions = (PreferenceScreen) this.findPreference(KEY_CATEGORY_OPTIONS);
        switch (accVariation) {
            case Hermes:
                // An empty parent key makes removePreference take the entry off the root screen.
                // The boolean is not used on that path.
                this.removePreference("", true, prefScreenOptions);
                // Here the parent is a category found by key, so false selects the
                // PreferenceCategory cast.
                this.removePreference(KEY_PREF_RINGTON_EVENT_CATEGORY_OPTIONS, false, enableRingtoneDeadman);
                this.removePreference(KEY_PREF_RINGTON_EVENT_CATEGORY_OPTIONS, false, enableRingtoneSubscriberState);
                break;
            default:
                break;
        }
        this.setDeadManSettings(deadmanTimeTillDeath, deadmanReminder, prefs);
        shakerTesterStart = findPreference(KEY_BUTTON_SHAKE_SENSITIVITY_TEST_START);
        shakerTesterStop = findPreference(KEY_BUTTON_SHAKE_SENSITIVITY_TEST_STOP);
        shakerDeadmanTesterStart = findPreference(KEY_BUTTON_SHAKE_DEADMAN_SENSITIVITY_TEST_START);
        shakerDeadmanTesterStop = findPreference(KEY_BUTTON_SHAKE_DEADMAN_SENSITIVITY_TEST_STOP);
        // Reset on every resume, so an echo flag left from an earlier visit cannot make the
        // listener skip a real user edit.
        selfChanged = false;

        // The tester is created on the first click and reused. Later clicks restart the same
        // instance, which onPause and the stop button can then reach.
        shakerTesterStart.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (shakerTester == null) {
                    shakerTester = new ShakerTester(getApplicationContext(), eShakeInitiator.test);
                }
                shakerTester.startShakerTest();
                return true;
            }
        });

        // Stop does nothing before the first start, since no tester exists yet.
        shakerTesterStop.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (shakerTester != null) {
                    shakerTester.stopShakerTest();
                }
                return true;
            }
        });

        // Same lazy creation for the dead man test. Its initiator is deadmanTest, so it is kept
        // separate from the acknowledgement tester.
        shakerDeadmanTesterStart.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                if (shakerDeadmanTester == null) {
                    shakerDeadmanTester = new ShakerTester(getApplicationContext(), eShakeInitiator.deadmanTest);
                }
                shakerDeadmanTester.startShakerTest();
                return true;
            }
        });

        shakerDeadmanTesterStop.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                if (shakerDeadmanTester != null) {
                    shakerDeadmanTester.stopShakerTest();
                }
                return true;
            }
        });

        // Button states come from the stored "test started" flags, not from these click handlers.
        // The listener refreshes them when those flags change.
        this.enableShakerSettings();

    }

    /**
     * Sets the two dead man summaries from stored strings, falling back to the defaults of 10 and
     * 3 when the keys are absent.
     */
    private void setDeadManSettings(EditTextPreference deadmanTimeTillDeath,
            EditTextPreference deadmanReminder, SharedPreferences prefs) {
        deadmanTimeTillDeath.setDefaultValue(DEFAULT_DEADMAN_TIME_TILL_DEATH);
        deadmanTimeTillDeath.setSummary(
                MessageFormat.format(
                        getString(R.string.deadmanTimeTillDeathSummary)
                        , prefs.getString(KEY_PREF_DEADMAN_TIME_TILL_DEATH, String.valueOf(DEFAULT_DEADMAN_TIME_TILL_DEATH))));
        deadmanReminder.setDefaultValue(DEFAULT_DEADMAN_REMINDER_INTERVALL);
        deadmanReminder.setSummary(
                MessageFormat.format(
                        getString(R.string.deadmanRemiderTimeIntervallSummary)
                        , prefs.getString(KEY_PREF_DEADMAN_REMINDER_TIME_INTERVALL, String.valueOf(DEFAULT_DEADMAN_REMINDER_INTERVALL))));
    }

    /**
     * Checks that the two entries match before checking length. "abc" and "abd" give the mismatch
     * toast; "ab" and "ab" give the too-short toast; "abc" and "abc" return true. Three characters
     * is the shortest accepted.
     */
    private boolean isNewPasswordValid(String newPassword, String newPassowrdConfirmation) {
        if (!newPassword.equals(newPassowrdConfirmation)) {
            Toast.makeText(
                    this.getApplicationContext(),
                    R.string.passwordDoesNotMatch, Toast.LENGTH_LONG)
                    .show();
        } else if (newPassword.length() < 3) {
            Toast.makeText(
                    this.getApplicationContext(),
                    R.string.passwordTooShort, Toast.LENGTH_LONG)
                    .show();
        } else {
            return true;
        }

        return false;
    }

    /**
     * Returns false with a "not set" toast when no password is stored, and false with an
     * "incorrect" toast on a mismatch. The check is exact, case-sensitive string equality with the
     * file content.
     */
    private boolean isPasswordValid(String readPassword, String enteredPassword) {

        if (isPasswordSet(readPassword)) {
            if (!readPassword.equals(enteredPassword)) {
                Toast.makeText(
                        this.getApplicationContext(),
                        R.string.passwordIncorrectEntry, Toast.LENGTH_LONG)
                        .show();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Null and the empty string both count as "no password". An emptied file therefore reads as
     * unset. Each false result also shows a toast.
     */
    private boolean isPasswordSet(String readPassword) {
        if (readPassword == null || readPassword.isEmpty()) {
            Toast.makeText(
                    this.getApplicationContext(),
                    R.string.passwordNotSet, Toast.LENGTH_LONG)
                    .show();
            return false;
        } else {
            return true;
        }

    }

    /**
     * Builds one dialog whose title and visible fields depend on the action: lock, first-time
     * lock, unlock, remove or change. The OK handler checks the entries, updates the password file
     * and the lock buttons, and then stores the lock state. No dialog opens if one is already
     * showing.
     */
    private void promptPassword(final ePasswordDialogType type) {

        // Nothing happens while a dialog from an earlier click is still showing.
        if (this.passwordDialog == null || (!this.passwordDialog.isShowing())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = "";
            View view = this.getLayoutInflater().inflate(R.layout.dialog_password, null);

            // Setup dialog
            final TextView inputExistingLabel = (TextView) view.findViewById(R.id.dialogInputExistingPasswordLabel);
            final TextView inputNewLabel = (TextView) view.findViewById(R.id.dialogInputNewPasswordLabel);
            final TextView inputNewConfirmationLabel = (TextView) view.findViewById(R.id.dialogInputNewPasswordConfirmationLabel);
            final EditText inputExisting = (EditText) view.findViewById(R.id.dialogInputOldPassword);
            final EditText inputNew = (EditText) view.findViewById(R.id.dialogInputNewPassword);
            final EditText inputNewConfirmation = (EditText) view.findViewById(R.id.dialogInputNewPasswordConfirmation);

            builder.setView(view);

            // The password is read once when the dialog is built. The OK handler compares entries
            // against this copy, not against the file as it is when OK is pressed.
            final String password = readPasswordFromFile();

            // Each case makes visible only the fields its OK branch reads. The OK handler reads
            // all three fields in every case.
            switch (type) {
                case lockFirstTime:
                    title = this.getResources().getString(R.string.prefPasswordLock);
                    inputNewLabel.setVisibility(View.VISIBLE);
                    inputNew.setVisibility(View.VISIBLE);
                    inputNewConfirmationLabel.setVisibility(View.VISIBLE);
                    inputNewConfirmation.setVisibility(View.VISIBLE);

                    break;
                case lock:
                    title = this.getResources().getString(R.string.prefPasswordLock);
                    inputExistingLabel.setVisibility(View.VISIBLE);
                    inputExisting.setVisibility(View.VISIBLE);
                    break;
                case unlock:
                    title = this.getResources().getString(R.string.prefPasswordUnLock);
                    inputExistingLabel.setVisibility(View.VISIBLE);
                    inputExisting.setVisibility(View.VISIBLE);
                    break;
                // Removing or changing a password needs one to exist. Otherwise isPasswordSet has
                // already shown a toast and the method returns without building a dialog.
                case removePassword:
                    if (this.isPasswordSet(password)) {
                        title = this.getResources().getString(R.string.prefPasswordRemovePassword);
                        inputExistingLabel.setVisibility(View.VISIBLE);
                        inputExisting.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                    break;
                case changePassword:
                    if (this.isPasswordSet(password)) {
                        title = this.getResources().getString(R.string.prefPasswordChangePassword);
                        inputExistingLabel.setVisibility(View.VISIBLE);
                        inputExisting.setVisibility(View.VISIBLE);
                        inputNewLabel.setVisibility(View.VISIBLE);
                        inputNew.setVisibility(View.VISIBLE);
                        inputNewConfirmationLabel.setVisibility(View.VISIBLE);
                        inputNewConfirmation.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                    break;
            }

            builder.setTitle(title);
            builder.setPositiveButton(this.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String enteredPasswordOld = inputExisting.getText().toString();
                    String enteredPasswordNew = inputNew.getText().toString();
                    String enteredPasswordConfirmationNew = inputNewConfirmation.getText().toString();

                    // Each branch changes the lock buttons only when its checks pass, so a wrong
                    // entry leaves the state as it was.
                    switch (type) {

                        case lockFirstTime:
                            // Because of short-circuit evaluation, the file is written only after
                            // both entries pass. The buttons flip to "locked" only if the write
                            // succeeded.
                            if (isNewPasswordValid(enteredPasswordNew, enteredPasswordConfirmationNew)
                                    && writePasswordToFile(enteredPasswordNew)) {
                                unlockSettings.setEnabled(true);
                                lockSettings.setEnabled(false);
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.settingsLocked, Toast.LENGTH_LONG)
                                        .show();

                            }
                            break;
                        // Locking again with an existing password requires entering it. The file
                        // is not changed.
                        case lock:
                            if (isPasswordValid(password, enteredPasswordOld)) {
                                unlockSettings.setEnabled(true);
                                lockSettings.setEnabled(false);
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.settingsLocked, Toast.LENGTH_LONG)
                                        .show();
                            }

                            break;
                        case unlock:
                            if (isPasswordValid(password, enteredPasswordOld)) {
                                unlockSettings.setEnabled(false);
                                lockSettings.setEnabled(true);
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.settingsUnlocked, Toast.LENGTH_LONG)
                                        .show();
                            }
                            break;

                        case removePassword:

                            // After removal the screen returns to the unlocked state with lock
                            // available. The next lock click then opens the first-time dialog,
                            // because the file reads empty.
                            if (isPasswordValid(password, enteredPasswordOld)) {
                                deletePassword();
                                unlockSettings.setEnabled(false);
                                lockSettings.setEnabled(true);
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.passwordRemoved, Toast.LENGTH_LONG)
                                        .show();
                            }

                            break;

                        case changePassword:

                            // Checked in order: old password, then the new pair, then the write.
                            // Any failure stops the later steps and shows its own toast. A
                            // successful change leaves the lock state as it was.
                            if (isPasswordValid(password, enteredPasswordOld) && isNewPasswordValid(enteredPasswordNew, enteredPasswordConfirmationNew)
                                    && writePasswordToFile(enteredPasswordNew)) {

                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.passwordChanged, Toast.LENGTH_LONG)
                                        .show();
                            }

                            break;
                        default:
                            break;
                    }
                    // Runs after every OK press, even one whose checks failed. It stores whether
                    // the lock entry is enabled, the same flag onResume reads. commit() writes it
                    // at once.
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    final Editor editor = prefs.edit();
                    editor.putBoolean(KEY_PREF_PASSWORD_LOCK, lockSettings.isEnabled());
                    editor.commit();

                }
            });
            builder.setNegativeButton(this.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // show() returns the created dialog, which is kept for the "already showing" check at
            // the top.
            this.passwordDialog = builder.show();

        }
    }

    /**
     * Returns null when storage or the folder is unavailable, or when reading fails. On first use
     * it creates an empty file and returns "". Lines are joined with no separator, so a file
     * holding "ab" and "cd" on two lines gives "abcd".
     */
    private String readPasswordFromFile() {

        String password = null;
        this.log(eLogSeverity.INFO, "readPasswordFromFile", "starting", this.getApplicationContext());

        File passwordConfigFile = this.getPasswordFile();

        // check if default config file exists
        if (passwordConfigFile != null && this.ensureFileExists(passwordConfigFile)) {

            // read content from config file
            StringBuilder text = new StringBuilder();
            String line;

            try (BufferedReader br = new BufferedReader(new FileReader(passwordConfigFile))) {
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }

                password = text.toString();

            } catch (Exception ex) {

                this.log("readPasswordFromFile", "File not found exception", ex, this.getApplicationContext());
                return null;

            }
        }
        return password;

    }

    /**
     * Replaces the whole file content with the input, since the append flag is false. It returns
     * true only after the write and flush succeed. It returns false when the file cannot be found,
     * created or written.
     */
    private boolean writePasswordToFile(String userInput) {

        File passwordConfigFile = this.getPasswordFile();

        // check if default config file exists
        if (passwordConfigFile != null && this.ensureFileExists(passwordConfigFile)) {

            try (FileWriter writer = new FileWriter(passwordConfigFile, false)) {
                writer.write(userInput);

                writer.flush();
                return true;
            } catch (IOException ex) {
                this.log("writePasswordToFile", "IO exception", ex, this.getApplicationContext());
            }

        }
        return false;

    }

    /**
     * Empties the file instead of deleting it. A later read then returns "", which every check
     * here treats as "no password".
     */
    private void deletePassword() {

        File passwordConfigFile = this.getPasswordFile();

        // check if default config file exists
        if (passwordConfigFile.exists() && passwordConfigFile.isFile()) {
            try (FileWriter writer = new FileWriter(passwordConfigFile, false)) {
                writer.write("");

                writer.flush();

            } catch (Exception ex) {
                this.log("writePasswordToFile", "Exception while writing password to file", ex, this.getApplicationContext());
            }
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.folderFileNotFound) + "ACC/" + PASSWORD_CONFIG_FILE, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns true when the file already exists or createNewFile did not throw. On an exception it
     * logs, shows a toast and returns false.
     */
    private boolean ensureFileExists(File passwordConfigFile) {

        if (!(passwordConfigFile.exists() && passwordConfigFile.isFile())) {
            try {
                passwordConfigFile.createNewFile();
            } catch (Exception e) {
                log("readPasswordFromFile", "Default config file for dead man could not be created.", e, getApplication());
                Toast.makeText(this, this.getResources().getString(R.string.folderFileNotFound) + "ACC/" + PASSWORD_CONFIG_FILE, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves <external storage root>/ACC/ACCPasswordConfig.txt. It shows a toast and returns
     * null when storage is not mounted or the folder cannot be made. Callers treat null as "no
     * file".
     */
    private File getPasswordFile() {

        File dir;

        // check if external storage is available
        if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            //Configuration file needs to be on the memory card
            Toast.makeText(this, this.getResources().getString(R.string.externalStorageNotAccessable), Toast.LENGTH_SHORT).show();
            return null;
        }

        this.log(eLogSeverity.INFO, "readPasswordFromFile", "external Storage mounted", this.getApplicationContext());

        // check if external folder exists
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The folder sits directly under the storage root with the fixed name ACC.
        dir = new File(path + "/" + DEFAULT_EXTERNAL_FOLDER);

        // A path that exists but is a plain file is not a usable folder. mkdir then fails, and the
        // method returns null.
        Boolean isValidDir = dir.exists() && dir.isDirectory();
        if (!isValidDir) {
            this.log(eLogSeverity.INFO, "readPasswordFromFile", "dir does not exist: " + dir, this.getApplicationContext());
            // mkdir creates only the last part of the path, and the storage root already exists,
            // so one level is enough. Its result decides whether the folder is usable.
            isValidDir |= dir.mkdir();
        }

        if (!isValidDir) {
            Toast.makeText(this, this.getResources().getString(R.string.folderFileNotFound) + "ACC/" + PASSWORD_CONFIG_FILE, Toast.LENGTH_SHORT).show();
            return null;
        }

        // finally return file
        return new File(dir.getPath()
               + "/" + PASSWORD_CONFIG_FILE);

    }

    /**
     * Ends the work started in onResume: it removes the change listener, stops any running shake
     * test, and refreshes the test buttons from the stored flags.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remove the listener for key changes
        preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // Testers are only stopped, not cleared. A later start click reuses the same instance.
        if (this.shakerTester != null) {
            this.shakerTester.stopShakerTest();
        }
        if (this.shakerDeadmanTester != null) {
            this.shakerDeadmanTester.stopShakerTest();
        }
        this.enableShakerSettings();

    }

    /**
     * A nested PreferenceScreen opens in its own dialog. This gives that dialog a copy of the
     * activity's background and a "settings - screen title" header. It returns false whatever the
     * base class did with the click.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference != null) {
            if (preference instanceof PreferenceScreen) {
                // newDrawable() gives the dialog its own drawable made from the shared constant
                // state, instead of the instance drawn by the activity window.
                if (((PreferenceScreen) preference).getDialog() != null) {
                    ((PreferenceScreen) preference).getDialog().getWindow().getDecorView()
                            .setBackgroundDrawable(
                                    this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
                    ((PreferenceScreen) preference).getDialog().setTitle(
                            this.getResources().getString(R.string.headerSettings)
                            + " - " + preference.getTitle());
                }
            }
        }
        return false;
    }

    /**
     * Runs for every key written while the screen is in front, including writes made by this class
     * and by other components. List changes update summaries and stored side values. Text changes
     * are checked unless they echo a reset. Then enable states, connection state summaries and the
     * shaker buttons are refreshed, and the TCP service is started or stopped to match the
     * checkbox.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Keys with no widget in the tree, such as flags written by sharedPreferencesPutBoolean,
        // give null. null fails both instanceof tests, so only the common steps at the end run for
        // them.
        Preference pref = findPreference(key);
        Editor editor;
        //listPreference
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());

            // If logger option changed, check if logger is still active!
            if (key.equals(KEY_PREF_LOGGER)) {

                // The visible entry text is parsed as a number. An entry of 4 stores false for
                // KEY_PREF_LOGGER_ON and any other number stores true. An entry that is not a
                // number throws, and the exception is swallowed, leaving the flag as it was.
                String selected = (String) listPref.getEntry();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                Editor loggerEditor = sharedPref.edit();

                try {
                    int integerSeleceted = Integer.parseInt(selected);
                    if (integerSeleceted == 4) {
                        loggerEditor.putBoolean(KEY_PREF_LOGGER_ON, false);
                    } else {

                        loggerEditor.putBoolean(KEY_PREF_LOGGER_ON, true);

                    }
                    loggerEditor.apply();
                } catch (Exception e) {
                }

            } // language listener
            else if (key.equals(KEY_PREF_TEXTTOSPEECH_LANGUAGE)) {

                // Entries and values are the same display names, so looking up the entry text as a
                // value gives the position of the chosen language. onResume reads that position
                // back.
                int entryIdx = listPref.findIndexOfValue(listPref.getEntry().toString());

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                editor = sharedPref.edit();
                editor.putInt(KEY_PREF_TEXTTOSPEECH_LANGUAGE_IDX, entryIdx);
                editor.apply();
            }

        }
        //editTextPreference
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref instanceof EditTextPreference) {
            EditTextPreference editPref = (EditTextPreference) pref;
            // The new text is read from the preference, which already holds the value that was
            // just stored.
            String userInput = editPref.getText().toString();
            // Reset values are only put into this editor. It is applied once, at the end, and only
            // when the input was rejected.
            editor = settings.edit();

            Boolean validInput = false;
            // A change made by this listener's own reset comes back here once. It is consumed
            // without checking, and the flag is cleared.
            if (selfChanged) {
                selfChanged = false;
            } else {
                // Default error text with the typed value in {0}. The port branches replace it
                // with a text that also shows the allowed range.
                String toastMessage = MessageFormat.format(
                        getResources().getString(R.string.settingInvalidEntry)
                        , userInput);

                if (key.equals(KEY_PREF_MESSAGE_AGE)) {
                    // Accepted range is 1 to 99 as passed to InputValidator. An entry of "0" is
                    // rejected, "99" is put into the editor and the summary shows 99.
                    validInput = InputValidator.checkIfNumberInRange(userInput, DEFAULT_MIN_MESSAGE_AGE, DEFAULT_MAX_MESSAGE_AGE, this);
                    if (!validInput) {
                        editor.putString(KEY_PREF_MESSAGE_AGE, String.valueOf(DEFAULT_MAX_MESSAGE_AGE));
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.messageAgeSummary)
                                        , DEFAULT_MAX_MESSAGE_AGE));
                    } else {
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.messageAgeSummary)
                                        , userInput));
                    }

                } else if (key.equals(KEY_PREF_MESSAGE_MAX_COUNT)) {
                    // Accepted range is 6 to 999. A rejected entry is replaced with 999, the upper
                    // bound, not the lower one.
                    validInput = InputValidator.checkIfNumberInRange(userInput, DEFAULT_MIN_NUMBER_MESSAGES, DEFAULT_MAX_NUMBER_MESSAGES, this);
                    if (!validInput) {
                        editor.putString(KEY_PREF_MESSAGE_MAX_COUNT, String.valueOf(DEFAULT_MAX_NUMBER_MESSAGES));
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.messageCountSummary)
                                        , DEFAULT_MAX_NUMBER_MESSAGES));
                    } else {
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.messageCountSummary)
                                        , userInput));
                    }
                } else if (key.equals(KEY_PREF_ACC_NUMBER)) {
                    editor.putString(KEY_PREF_ACC_NUMBER, "");
                    validInput = true;
                    pref.setSummary(userInput);
                } else if (key.equals(KEY_PREF_APP_NUMBER)) {
                    pref.setSummary(userInput);
                    validInput = true;
                } else if (key.equals(KEY_PREF_DEADMAN_TIME_TILL_DEATH)) {

                    // The same greater-than-zero rule covers the dead man time, the reminder, the
                    // speech delay, the speech repetitions and the ringtone repetitions. Each puts
                    // back its own default when rejected.
                    validInput = InputValidator.checkIfNumberGreaterZero(userInput, this);
                    if (!validInput) {
                        editor.putString(KEY_PREF_DEADMAN_TIME_TILL_DEATH,
                                String.valueOf(DEFAULT_DEADMAN_TIME_TILL_DEATH));
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.deadmanTimeTillDeathSummary)
                                        , DEFAULT_DEADMAN_TIME_TILL_DEATH));
                    } else {
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.deadmanTimeTillDeathSummary)
                                        , userInput));
                    }

                } else if (key.equals(KEY_PREF_DEADMAN_REMINDER_TIME_INTERVALL)) {

                    validInput = InputValidator.checkIfNumberGreaterZero(userInput, this);
                    if (!validInput) {
                        editor.putString(KEY_PREF_DEADMAN_REMINDER_TIME_INTERVALL,
                                String.valueOf(DEFAULT_DEADMAN_REMINDER_INTERVALL));
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.deadmanRemiderTimeIntervallSummary)
                                        , DEFAULT_DEADMAN_REMINDER_INTERVALL));
                    } else {
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.deadmanRemiderTimeIntervallSummary)
                                        , userInput));
                    }
                } else if (key.equals(KEY_PREF_TEXTTOSPEECH_DELAY)) {

                    validInput = InputValidator.checkIfNumberGreaterZero(userInput, this);
                    if (!validInput) {
                        editor.putString(KEY_PREF_TEXTTOSPEECH_DELAY,
                                String.valueOf(DEFAULT_TEXTTOSPEECH_DELAY));
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.textToSpeechDelaySummary)
                                        , DEFAULT_TEXTTOSPEECH_DELAY));
                        selfChanged = true;
                    } else {
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.textToSpeechDelaySummary)
                                        , userInput));
                    }

                } else if (key.equals(KEY_PREF_TEXTTOSPEECH_NUMBER_REPITITIONS)) {

                    validInput = InputValidator.checkIfNumberGreaterZero(userInput, this);
                    if (!validInput) {
                        editor.putString(KEY_PREF_TEXTTOSPEECH_NUMBER_REPITITIONS,
                                String.valueOf(DEFAULT_TEXTTOSPEECH_NUMBER_REPITITIONS));
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.textToSpeechRepetitionsSummary)
                                        , DEFAULT_TEXTTOSPEECH_NUMBER_REPITITIONS));
                    } else {
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.textToSpeechRepetitionsSummary)
                                        , userInput));
                    }

                } else if (key.equals(KEY_PREF_TCP_PRIMARY_ACCSERVER_ADDRESS)) {
                    // A rejected address is replaced with an empty string and the summary shows
                    // the "not available" text.
                    validInput = InputValidator.checkIfValidServerAddress(userInput, this);
                    if (!validInput) {
                        editor.putString(KEY_PREF_TCP_PRIMARY_ACCSERVER_ADDRESS, "");
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.settingNotAvailable)
                                        , ""));
                    } else {
                        pref.setSummary(userInput);
                    }
                    // The validity flag is written through its own editor and applied at once. It
                    // is saved whether the address passed or not, and separately from the reset.
                    this.sharedPreferencesPutBoolean(KEY_PREF_PRIMARY_TCP_ACCSERVER_ADDRESS_VALID, validInput);

                } else if (key.equals(KEY_PREF_TCP_PRIMARY_ACCSERVER_PORT)) {

                    // Ports from 0 to 65535 pass. A rejected port becomes 100. getString fills the
                    // range into the message first, and MessageFormat then adds the typed value.
                    validInput = InputValidator.checkIfNumberInRange(userInput, 0, DEFAULT_PORT_MAX, this);
                    if (!validInput) {
                        editor.putString(KEY_PREF_TCP_PRIMARY_ACCSERVER_PORT,
                                String.valueOf(DEFAULT_TCP_ACCSERVER_PORT));
                        pref.setSummary(String.valueOf(DEFAULT_TCP_ACCSERVER_PORT));
                        toastMessage = MessageFormat.format(getResources().getString(R.string.settingInvalidEntryAccPort,
                                String.valueOf(0),
                                String.valueOf(DEFAULT_PORT_MAX)),
                                userInput);
                    } else {
                        pref.setSummary(userInput);
                    }
                    this.sharedPreferencesPutBoolean(KEY_PREF_TCP_PRIMARY_ACCSERVER_PORT_VALID, validInput);

                } else if (key.equals(KEY_PREF_TCP_SECONDARY_ACCSERVER_ADDRESS)) {
                    validInput = InputValidator.checkIfValidServerAddress(userInput, this);
                    // The secondary server may be left blank. An empty entry is kept as it is and
                    // shown as an empty summary. Only non-empty invalid text is replaced.
                    if (!validInput && userInput.compareToIgnoreCase("") != 0) {
                        editor.putString(KEY_PREF_TCP_SECONDARY_ACCSERVER_ADDRESS, "");
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.settingNotAvailable)
                                        , ""));
                    } else {
                        pref.setSummary(userInput);
                    }
                    this.sharedPreferencesPutBoolean(KEY_PREF_SECONDARY_TCP_ACCSERVER_ADDRESS_VALID, validInput);
                    // the secondary server is optional: an empty entry is not an invalid one
                    validInput |= userInput.isEmpty();

                } else if (key.equals(KEY_PREF_TCP_SECONDARY_ACCSERVER_PORT)) {

                    // Same rules as the primary port, except that an empty entry is kept. Its
                    // valid flag is still stored as false.
                    validInput = InputValidator.checkIfNumberInRange(userInput, 0, DEFAULT_PORT_MAX, this);
                    if (!validInput && userInput.compareToIgnoreCase("") != 0) {
                        editor.putString(KEY_PREF_TCP_SECONDARY_ACCSERVER_PORT,
                                String.valueOf(DEFAULT_TCP_ACCSERVER_PORT));
                        pref.setSummary(String.valueOf(DEFAULT_TCP_ACCSERVER_PORT));
                        toastMessage = MessageFormat.format(getResources().getString(R.string.settingInvalidEntryAccPort,
                                String.valueOf(0),
                                String.valueOf(DEFAULT_PORT_MAX)),
                                userInput);
                    } else {
                        pref.setSummary(userInput);
                    }
                    this.sharedPreferencesPutBoolean(KEY_PREF_TCP_SECONDARY_ACCSERVER_PORT_VALID, validInput);
                    // Treats an empty port as accepted for the toast and reset step, after the
                    // false flag has been stored above.
                    validInput |= userInput.isEmpty();

                } else if (key.equals(KEY_PREF_RINGTON_NUMBER_REPETITIONS)) {

                    validInput = InputValidator.checkIfNumberGreaterZero(userInput, this);
                    if (!validInput) {
                        editor.putString(KEY_PREF_RINGTON_NUMBER_REPETITIONS,
                                String.valueOf(DEFAULT_RINGTONE_NUMBER_REPITITIONS));
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.prefRingToneLimitNumberSummary)
                                        , DEFAULT_RINGTONE_NUMBER_REPITITIONS));
                    } else {
                        pref.setSummary(
                                MessageFormat.format(
                                        getString(R.string.prefRingToneLimitNumberSummary)
                                        , userInput));
                    }

                } else if (key.equals(KEY_PREF_SUBSCRIBER)) {
                    // Any text is accepted as the subscriber name and shown as the summary.
                    validInput = true;
                    pref.setSummary(userInput);
                }

                // Applying the reset stores a new value and calls this listener again for the same
                // key. The flag set just before makes that call skip checking.
                if (!validInput) {
                    Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
                    selfChanged = true;
                    editor.apply();
                    // apply() calls this listener at once for a changed value; a reset to the value
                    // already stored changes nothing, so no call clears the flag
                    selfChanged = false;
                }
            }

        }
        // Runs after every key, so a toggle of the mute, SMS, TCP, redundancy or config-loaded
        // values updates the dependent settings straight away.
        this.enableRingtoneDuringCallSettings();
        this.enableConnectionServiceSettings();

        // The state text was written elsewhere and is copied into the summary here. Only a change
        // to the primary state sends the widget update broadcast.
        if (key.equals(KEY_PREF_TCP_PRIMARY_ACCSERVER_STATE)) {

            pref.setSummary(
                    settings.getString(KEY_PREF_TCP_PRIMARY_ACCSERVER_STATE, getString(R.string.tcpConnectionStateDisconnected)));
            // add sending of intent if state of connection changes
            Intent intent = new Intent();
            intent.setAction("ACC.MobileGUI.ACTION_TCP_CONNECTION_WIDGET_UPDATE");
            getApplicationContext().sendBroadcast(intent);
        } else if (key.equals(KEY_PREF_TCP_SECONDARY_ACCSERVER_STATE)) {
            pref.setSummary(
                    settings.getString(KEY_PREF_TCP_SECONDARY_ACCSERVER_STATE, getString(R.string.tcpConnectionStateDisconnected)));
        }

        // Same dependency rules as in onResume, applied again when the text-to-speech checkbox
        // changes.
        if (key.equals(KEY_PREF_TEXTTOSPEECH_ENABLE)) {
            textToSpeechDelay.setEnabled(textToSpeechEnable.isChecked());
            textToSpeechSpeechRate.setEnabled(textToSpeechEnable.isChecked());
            textToSpeechLanguage.setEnabled(textToSpeechEnable.isChecked());
            textToSpeechNumberRepetitionsAdjustable.setEnabled(textToSpeechEnable.isChecked());
            textToSpeechNumberRepetitions.setEnabled(textToSpeechEnable.isChecked() && textToSpeechNumberRepetitionsAdjustable.isChecked());
        }
        // When only the "adjustable" checkbox changes, the repetition field follows that checkbox
        // alone.
        if (key.equals(KEY_PREF_TEXTTOSPEECH_NUMBER_REPETITIONS_ADJUSTABLE)) {
            textToSpeechNumberRepetitions.setEnabled(textToSpeechNumberRepetitionsAdjustable.isChecked());
        }
        // The test-started flags are written when a ShakerTester starts or stops, so watching them
        // keeps the start and stop buttons in step with the test.
        if (key.equals(KEY_PREF_SHAKE_ACKNOWLEDGMENT_ENABLE)
            || key.equals(KEY_PREF_SHAKE_DEADMAN_ENABLE)
            || key.equals(KEY_SHAKER_TEST_STARTED)
            || key.equals(KEY_SHAKER_DEADMAN_TEST_STARTED)) {
            this.enableShakerSettings();
        }

        // Called on every change, whatever the key, with the current TCP checkbox state.
        CommunicationFactory.startTcpService(getApplicationContext(), communicationServiceTcp.isChecked());
    }

    /**
     * Writes a single boolean with its own editor and applies it at once, apart from any editor
     * the caller has open.
     */
    private void sharedPreferencesPutBoolean(String key, Boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Numeric settings are stored as strings by the text preferences. A missing or non-numeric
     * value gives the default: "12" gives 12, while "12a" or an absent key gives defaultValue.
     */
    public static int getIntPref(Context context, String pref, int defaultValue) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(pref, null);
        int returnValue = defaultValue;
        if (value != null) {
            try {
                returnValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return returnValue;
    }

    /**
     * Same as getIntPref for longs. Long.valueOf returns a Long that is unboxed into the result.
     */
    public static long getLongPref(Context context, String pref, long defaultValue) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(pref, null);
        long returnValue = defaultValue;
        if (value != null) {
            try {
                returnValue = Long.valueOf(value);
            } catch (NumberFormatException e) {
            }
        }

        return returnValue;
    }

    /**
     * Finds the stored language by comparing display names, which depend on the device's current
     * language. An empty value, or a name that matches no available locale, gives
     * Locale.getDefault().
     */
    public static Locale getLanguage(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREF_TEXTTOSPEECH_LANGUAGE, "");
        Locale returnValue = Locale.getDefault();
        if (!value.equals("")) {
            for (Locale lang : Locale.getAvailableLocales()) {
                if (lang.getDisplayName().equals(value)) {
                    returnValue = lang;
                    break;
                }
            }
        }
        return returnValue;
    }

    /**
     * Stores the sending flag and, when a type is given, its enum ordinal. The stored number
     * follows the enum's declaration order. A null type leaves the last stored type in place.
     */
    public static void setIsSending(Context context, Boolean isSendingState, eTcpXmlMessageType tcpMessageType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(KEY_SENDING_TCP_MESSAGE, isSendingState);
        if (tcpMessageType != null) {
            editor.putInt(KEY_SENDING_TCP_MESSAGE_TYPE, tcpMessageType.ordinal());
        }
        editor.apply();
    }

    /**
     * Returns false until setIsSending has stored a value.
     */
    public static boolean getIsSendingState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SENDING_TCP_MESSAGE, false);
    }

    /**
     * The in-call ringtone can be chosen only while muting during calls is off.
     */
    private void enableRingtoneDuringCallSettings() {
        ringToneDuringCall.setEnabled(!muteRingToneDuringCall.isChecked());
    }

    /**
     * Start and stop buttons are always opposite, driven by the stored "test started" flags, which
     * default to false. Each test's sensitivity settings follow its feature checkbox.
     */
    private void enableShakerSettings() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Boolean shakerTestStarted = prefs.getBoolean(KEY_SHAKER_TEST_STARTED, false);
        shakerTesterStart.setEnabled(!shakerTestStarted);
        shakerTesterStop.setEnabled(shakerTestStarted);
        Boolean enableAcknShake = prefs.getBoolean(KEY_PREF_SHAKE_ACKNOWLEDGMENT_ENABLE, false);
        shakeSensitivityDirectionX.setEnabled(enableAcknShake);
        shakeSensitivityDirectionY.setEnabled(enableAcknShake);

        Boolean shakerDeadManTestStarted = prefs.getBoolean(KEY_SHAKER_DEADMAN_TEST_STARTED, false);
        shakerDeadmanTesterStart.setEnabled(!shakerDeadManTestStarted);
        shakerDeadmanTesterStop.setEnabled(shakerDeadManTestStarted);
        Boolean enableDeadmanShake = prefs.getBoolean(KEY_PREF_SHAKE_DEADMAN_ENABLE, false);
        shakeDeadmanSensitivity.setEnabled(enableDeadmanShake);
        deadmanShakeTtsEnable.setEnabled(enableDeadmanShake);

    }


    /**
     * The ACC number follows the SMS checkbox. TCP settings follow the TCP checkbox. Address, port
     * and redundancy fields are also locked when the network configuration came from a file.
     * Secondary server fields also need redundancy to be on.
     */
    private void enableConnectionServiceSettings() {
        // activate/disable depending on if sms option is set
        accNumber.setEnabled(communicationServiceSms.isChecked());
        // activate/disable depending on if tcp option is set

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Boolean tcpEnabled = communicationServiceTcp.isChecked();
        Boolean configLoadedFromConfig = prefs.getBoolean(KEY_PREF_TCP_CONFIG_LOADED_FROM_CONFIG, false);
        String userInformation = "";
        String userInformationDetails = "";
        // When no config was loaded, the information entry's title and summary are blank.
        if (configLoadedFromConfig) {
            userInformation = this.getString(R.string.tcpNetworkConfigLoadedFromFile);
            userInformationDetails = this.getString(R.string.tcpNetworkConfigLoadedFromFileSummary);

        }
        tcpUserInformation.setTitle(userInformation);
        tcpUserInformation.setSummary(userInformationDetails);
        tcpPermanentNotification.setEnabled(tcpEnabled);

        tcpACCPrimaryServerState.setEnabled(tcpEnabled);
        tcpACCPrimaryServerAddress.setEnabled(tcpEnabled && !configLoadedFromConfig);
        tcpACCPrimaryServerPort.setEnabled(tcpEnabled && !configLoadedFromConfig);

        tcpACCUseRedundantACC.setEnabled(tcpEnabled && !configLoadedFromConfig);
        // The secondary state depends on the checkboxes only, so it stays enabled even when the
        // configuration came from a file.
        tcpACCSecondaryServerState.setEnabled(tcpEnabled && tcpACCUseRedundantACC.isChecked());
        tcpACCSecondaryServerAddress.setEnabled(tcpEnabled && tcpACCUseRedundantACC.isChecked() && !configLoadedFromConfig);
        tcpACCSecondaryServerPort.setEnabled(tcpEnabled && tcpACCUseRedundantACC.isChecked() && !configLoadedFromConfig);

        // The app number can be edited only when TCP is on and the configuration was not loaded
        // from a file. With TCP off, or a loaded config, it is disabled.
        appNumber.setEnabled(!tcpEnabled || configLoadedFromConfig ? false : true);
    }

    /**
     * Disables the preference, then takes it off its parent. An empty parent key means the root
     * screen; otherwise the boolean picks a PreferenceScreen or a PreferenceCategory found by key.
     * A null preference does nothing. Any exception, such as a wrong cast or a missing parent, is
     * logged and not rethrown.
     */
    private void removePreference(String preferenceParentKey, boolean preferenceScreen, Preference removablePreference) {

        try {
            if (removablePreference != null) {

                removablePreference.setEnabled(false);
                if (preferenceParentKey.equals("")) {
                    PreferenceScreen preferenceParent = this.getPreferenceScreen();
                    preferenceParent.removePreference(removablePreference);
                } else {
                    if (preferenceScreen) {
                        PreferenceScreen preferenceParent
                                = (PreferenceScreen) findPreference(preferenceParentKey);
                        preferenceParent.removePreference(removablePreference);
                    } else {
                        PreferenceCategory preferenceParent
                                = (PreferenceCategory) findPreference(preferenceParentKey);
                        preferenceParent.removePreference(removablePreference);
                    }

                    // Only removals from a keyed parent are logged. Removals from the root screen
                    // are not.
                    log("removePreference", "Remove preference: " + removablePreference.getKey(), this);
                }
            }

        } catch (Exception e) {
            log("removePreference", "Could not remove preference: ", e, this);
        }
    }

    /**
     * Logs at WARNING severity and includes the exception.
     */
    private void log(String methodName, String message, Throwable e, Context context) {

        ACCLogger logger = ACCLogger.GetInstance(context);
        logger.Log(eLogSeverity.WARNING, NEW_SETTINGS_ACTIVITY, methodName, message, e);
    }

    /**
     * Without an explicit severity, a message is logged as a WARNING.
     */
    private void log(String methodName, String message, Context context) {
        this.log(eLogSeverity.WARNING, methodName, message, context);
    }

    /**
     * All logging here goes through the ACCLogger instance for the given context, tagged with this
     * activity's name.
     */
    private void log(eLogSeverity severity, String methodName, String message, Context context) {
        ACCLogger logger = ACCLogger.GetInstance(context);
        logger.Log(severity, NEW_SETTINGS_ACTIVITY, methodName, message);
    }

    /**
     * Adds the shared option menu on top of whatever the base class adds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The menu item opens MenuActivity. Any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case R.id.optionMenuItemMenu:
                Intent intent = new Intent(this, MenuActivity.class);
                this.startActivity(intent);
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

}
