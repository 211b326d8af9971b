/*
 * End-to-end tests of dead man monitoring. Each test connects through the Acc rule, sets a
 * subscriber name and drives DeadmanActivity by clicks. It checks the DeadMan singleton's status
 * and remaining minutes, the operations the server received, and the screen's text, colours and
 * notification. Time moves only through minutesPass, which advances Robolectric's clock and fires
 * due alarms by hand, and the deadman package is instrumented so its clock calls see that shadowed
 * time.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import de.ixmeTor.ACCApp.activities.DeadmanActivity;
import de.ixmeTor.ACCApp.activities.DeadmanActivity.deadManActivityStatus;
import de.ixmeTor.ACCApp.activities.DialogActivity;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.deadman.DeadMan;
import de.ixmeTor.ACCApp.enums.eMessageEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** Dead man monitoring, with the stand-in as the server and Robolectric's clock and alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "de.ixmeTor.ACCApp.deadman")
public class DeadManTest {

    @Rule
    public final Acc acc = new Acc();
    /**
     * Set by open(); the helpers below read views from the most recently opened screen.
     */
    private DeadmanActivity screen;

    @Before
    public void setUp() throws Exception {
        acc.connect();
        // Start requires a non-empty subscriber; one test blanks it to check the refusal.
        Phone.prefs().putString("pref_subscriber", "Huber").commit();
    }

    private DeadmanActivity open() {
        screen = Phone.open(DeadmanActivity.class);
        return screen;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the colour of the outer layout's background; the casts assume the screen set a plain
     * ColorDrawable there.
     */
    private int background() {
        return ((ColorDrawable) screen.findViewById(R.id.deadManOuterRelativeLayout).getBackground()).getColor();
    }

    /**
     * The status is read from the DeadMan singleton rather than from the screen, so it reflects
     * the monitoring state whether or not the UI has refreshed.
     */
    private deadManActivityStatus status() {
        return DeadMan.GetInstance(Phone.app()).getCurrentStatus(Phone.app());
    }

    /**
     * Matches the operation element in any XML message the server received; for example,
     * sent("21") looks for <Operation>21</Operation>.
     */
    private boolean sent(String operation) {
        return acc.got("<Operation>" + operation + "</Operation>");
    }

    /**
     * Opens the location chooser and picks the item at the given index, then idles so the choice's
     * handlers have run before any assert.
     */
    private void chooseLocation(int index) {
        screen.findViewById(R.id.accSettingsButtonLocation).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        Phone.idle();
    }

    /** Starts the monitoring from the screen and waits for the server's answer. */
    private void started() {
        open();
        chooseLocation(0);
        screen.findViewById(R.id.deadmanStartButton).performClick();
        // Start is asynchronous: the status turns Started only after the server's answer arrives,
        // which is why this waits.
        assertTrue(Phone.await(() -> status() == deadManActivityStatus.Started));
    }

    /** The phone's clock moves on; due alarms fire. */
    private void minutesPass(double minutes) {
        // The time is truncated to whole seconds, so 7.5 minutes becomes 450 s. Moving the clock
        // does not fire any alarm by itself.
        ShadowSystemClock.advanceBy(Duration.ofSeconds((long) (minutes * 60)));
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        // Fires every alarm that is due at the new time; alarms set for later stay scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= ShadowSystem.currentTimeMillis()) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        // Runs the services the alarms started, so status changes are in place when this method
        // returns.
        Phone.runServices();
    }

    @Test
    public void locationsComeFromTheDefaultFileAndTheIntervalFromSettings() {
        open();
        // No test placed a locations file here, so opening the screen is expected to write the
        // default one.
        File config = new File(Environment.getExternalStorageDirectory(), "ACC/ACCAppDeadmanConfig.xml");
        assertTrue(config.isFile());
        // The 10-minute interval is the settings default, and the countdown figures in the other
        // tests rest on it.
        assertEquals("Interval: 10 min", text(R.id.accSettingsButtonTimeintervall));
        assertEquals("Location", text(R.id.accButtonSettingsTitle));
        assertEquals("No location chosen", text(R.id.accButtonSettingsSummary));

        // Index 1 of the default file is Hall 2; index 0, which started() uses, is Hall 1.
        chooseLocation(1);
        assertEquals("Hall 2", text(R.id.accButtonSettingsSummary));
        assertEquals("Hall 2", DeadMan.GetInstance(Phone.app()).getCurrentLocation(Phone.app()));

        screen.findViewById(R.id.accSettingsButtonTimeintervall).performClick();
        // The interval button only leads to the settings screen; the interval is not edited here.
        assertEquals(NewSettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBrokenFileIsReportedAndStartNeedsNameAndLocation() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ACC");
        dir.mkdirs();
        try (FileWriter broken = new FileWriter(new File(dir, "ACCAppDeadmanConfig.xml"))) {
            // The mismatched closing tag makes this XML unparsable.
            broken.write("<DeadmanConfig><Location>Hall</Place></DeadmanConfig>");
        }
        open();
        assertEquals("The dead man locations could not be loaded.", ShadowToast.getTextOfLatestToast());

        // With no location chosen, start is refused before the name is checked.
        screen.findViewById(R.id.deadmanStartButton).performClick();
        assertEquals("Please choose a location first.", ShadowToast.getTextOfLatestToast());
        // The location is set directly because the broken file offered none to choose.
        DeadMan.GetInstance(Phone.app()).setCurrentLocation(Phone.app(), "Hall 1");
        Phone.prefs().putString("pref_subscriber", "").commit();
        screen.findViewById(R.id.deadmanStartButton).performClick();
        assertEquals("The subscriber name is missing in the settings.", ShadowToast.getTextOfLatestToast());
        // Runs services so that any queued send would have reached the server before the check
        // that none did.
        Phone.runServices();
        assertFalse(sent("21"));
    }

    @Test
    public void startSendsTheRequestAndTheServersAnswerStartsTheCountdown() {
        open();
        chooseLocation(0);
        screen.findViewById(R.id.deadmanStartButton).performClick();
        // Idles once so the click's UI update is visible while the reply is still pending.
        Phone.idle();
        assertTrue(visible(R.id.progressBarMessageWait));
        assertEquals("Sending, please wait…", text(R.id.deadmanCountDownField));

        assertTrue(Phone.await(() -> sent("21")));
        // The parameters are subscriber, location and interval in minutes, in that order.
        assertTrue(acc.got("<Parameters>Huber</Parameters><Parameters>Hall 1</Parameters><Parameters>10</Parameters>"));
        assertTrue(Phone.await(() -> status() == deadManActivityStatus.Started));
        // Right after start the full 10 minutes remain, shown as an upper bound.
        assertEquals("< 10 min", text(R.id.deadmanCountDownField));
        assertEquals(Phone.app().getColor(R.color.LightGreen), background());
        assertTrue(visible(R.id.deadmanStopButton) && visible(R.id.deadmanRestart) && !visible(R.id.deadmanStartButton));
        assertNotNull(Phone.notification(DeadMan.DEADMAN_NOTIFICATION_ID));
    }

    @Test
    public void theCountdownRemindsAndTimesOut() {
        // A custom ringtone is set here; it must come back as the notification sound at the
        // reminder.
        Phone.prefs().putString("pref_ringtone", "content://media/internal/audio/media/1").commit();
        started();
        // After 7.5 of the 10 minutes the reminder is reached; 2.5 minutes remain, shown as "< 3
        // min".
        minutesPass(7.5);
        assertEquals(deadManActivityStatus.Reminder, status());
        assertEquals("< 3 min", text(R.id.deadmanCountDownField));
        assertEquals(Phone.app().getColor(R.color.LightRed), background());
        assertEquals("content://media/internal/audio/media/1", Phone.notification(DeadMan.DEADMAN_NOTIFICATION_ID).sound.toString());

        AudioManager audio = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);
        // Records the notification volume before the timeout so the test can check that reset
        // restores it.
        int volume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // Three more minutes make 10.5 in all, past the 10-minute interval.
        minutesPass(3);
        assertEquals(deadManActivityStatus.Timeout, status());
        assertEquals(Phone.app().getColor(R.color.Red), background());
        // The timeout raises the notification stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        shadowOf(screen).clickMenuItem(R.id.optionDeadManReset);
        Phone.confirm();
        // Reset returns the volume to the value saved before the timeout.
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void restartRenewsAndStopEndsAfterConfirming() {
        started();
        minutesPass(4);
        // 10 minutes minus the 4 that have passed leaves 6.
        assertEquals(6, DeadMan.GetInstance(Phone.app()).getCurrentTimeTillDeath(Phone.app()));
        screen.findViewById(R.id.deadmanRestart).performClick();
        // Restart sends operation 23, and the count returns to 10 only after that has gone
        // through, which is why both steps are awaited.
        assertTrue(Phone.await(() -> sent("23")));
        assertTrue(Phone.await(() -> DeadMan.GetInstance(Phone.app()).getCurrentTimeTillDeath(Phone.app()) == 10));
        // A stop called from elsewhere with a reason does not by itself change the remaining
        // minutes.
        DeadMan.GetInstance(Phone.app()).stopDeadManMonitoring(Phone.app(), "another monitoring");
        assertEquals(10, DeadMan.GetInstance(Phone.app()).getCurrentTimeTillDeath(Phone.app()));

        screen.findViewById(R.id.deadmanStopButton).performClick();
        // Stop asks for confirmation; operation 22 is sent and the status becomes Stopped only
        // after confirming.
        Phone.confirm();
        assertTrue(Phone.await(() -> status() == deadManActivityStatus.Stopped));
        assertTrue(sent("22"));
        assertTrue(visible(R.id.deadmanStartButton));
    }

    @Test
    public void resetStopsLocallyAndAFailedSendResets() {
        started();
        shadowOf(screen).clickMenuItem(R.id.optionDeadManReset);
        // Unlike stop, reset needs no server: the status is Stopped and the time is 0 right after
        // confirming, with no wait.
        Phone.confirm();
        assertEquals(deadManActivityStatus.Stopped, status());
        assertEquals(0, DeadMan.GetInstance(Phone.app()).getCurrentTimeTillDeath(Phone.app()));

        // With TCP off a new start cannot be sent; the failure opens DialogActivity and the status
        // stays Stopped.
        CommunicationFactory.startTcpService(Phone.app(), false);
        Phone.runServices();
        screen.findViewById(R.id.deadmanStartButton).performClick();
        assertTrue(Phone.await(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null));
        assertEquals(DialogActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(deadManActivityStatus.Stopped, status());
    }

    @Test
    public void aShakeWhileStartedRenewsAtTheReminderAndIsSpoken() {
        Phone.prefs().putBoolean("pref_shake_deadman_enable", true).putBoolean("pref_shake_deadman_shake_tts_enable", true).commit();
        started();
        // A shake on the y axis while Started does not send at once but marks the monitoring for
        // renewal.
        Shake.y(60);
        assertEquals(deadManActivityStatus.WillBeRenewed, status());
        assertEquals("Will be renewed at the reminder", text(R.id.deadmanCountDownField));

        // At the reminder time the marked renewal goes out as operation 23, and the count resets
        // to 10.
        minutesPass(7.5);
        assertTrue(Phone.await(() -> sent("23")));
        assertTrue(Phone.await(() -> DeadMan.GetInstance(Phone.app()).getCurrentTimeTillDeath(Phone.app()) == 10));
        // With shake TTS on, the renewal text is handed to a started service under
        // key_notification.
        assertTrue(Phone.serviceStarts.stream().anyMatch(i -> "Dead man monitoring renewed".equals(i.getStringExtra("key_notification"))));
    }

    @Test
    public void aShakeAtTheReminderRenewsAtOnce() {
        Phone.prefs().putBoolean("pref_shake_deadman_enable", true).commit();
        // as a stop answer leaves it when the app last ran
        Phone.app().getSharedPreferences(DeadMan.SHARED_DEADMAN_PREFERENCES, 0).edit()
                .putInt(DeadMan.KEY_CURRENT_DEADMAN_STATUS, deadManActivityStatus.Undefined.ordinal()).commit();
        started();
        // Exactly one DeadManShakerReceiver is registered after start, even with the stored
        // Undefined status.
        assertEquals(1, Phone.receivers("DeadManShakerReceiver"));
        minutesPass(7.5);
        // When the status is Reminder, a shake renews right away instead of marking the monitoring
        // for later.
        Shake.y(60);
        assertTrue(Phone.await(() -> sent("23")));
    }

    @Test
    public void theCountdownHoldsTheReminderBackWhileWaitingForAnAnswer() {
        started();
        // Fakes the send confirmation that puts the status into WaitForAnswer; the reminder alarm
        // then leaves it there.
        DeadMan.GetInstance(Phone.app()).onDeadManSent(Phone.app(), eMessageEvent.messageSent);
        minutesPass(7.5);
        assertEquals(deadManActivityStatus.WaitForAnswer, status());
        // The remaining time stays at 10 while the app waits for an answer, even though 7.5
        // minutes have passed.
        assertEquals(10, DeadMan.GetInstance(Phone.app()).getCurrentTimeTillDeath(Phone.app()));
    }

    @Test
    public void updateStatusKeepsSendingAndWaitForAnswerButNotAgainstTimeout() {
        started();
        DeadMan deadMan = DeadMan.GetInstance(Phone.app());
        deadMan.onDeadManSent(Phone.app(), eMessageEvent.messageSent);
        // A Reminder update cannot replace WaitForAnswer, but the Timeout update below can.
        deadMan.updateStatus(Phone.app(), deadManActivityStatus.Reminder, 2, "");
        assertEquals(deadManActivityStatus.WaitForAnswer, status());
        deadMan.updateStatus(Phone.app(), deadManActivityStatus.Timeout, 0, "");
        assertEquals(deadManActivityStatus.Timeout, status());

        // Both failure events, no service and TCP with SMS switched off, map to SendFailed.
        deadMan.onDeadManSent(Phone.app(), eMessageEvent.messageSentFailedNoService);
        assertEquals(deadManActivityStatus.SendFailed, status());
        deadMan.onDeadManSent(Phone.app(), eMessageEvent.messageSentFailedTcpConnectionAndSmsDeactivated);
        assertEquals(deadManActivityStatus.SendFailed, status());
    }
}
