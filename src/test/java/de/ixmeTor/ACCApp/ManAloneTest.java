/*
 * Tests of ManAloneActivity against the AccServer. With a subscriber name set and the connection
 * registered, each test opens the screen, clicks one of the message buttons built from the man
 * alone config, and confirms. It then checks the operation 51 message the server receives and the
 * notification the app keeps for each message. Server commands beginning with ma then change that
 * notification's text according to their status code.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.ixmeTor.ACCApp.activities.ManAloneActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** Man alone calls, with the stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class ManAloneTest {

    @Rule
    public final Acc acc = new Acc();
    private ManAloneActivity screen;

    @Before
    public void setUp() throws Exception {
        acc.connect();
        Phone.prefs().putString("pref_subscriber", "Huber").commit();
    }

    /**
     * The buttons are the children of the display text layout in config order; in the default
     * config, index 0 is Start of work alone and index 1 is Need help.
     */
    private Button button(int index) {
        return (Button) ((LinearLayout) screen.findViewById(R.id.man_alone_display_text_layout)).getChildAt(index);
    }

    @Test
    public void aConfirmedButtonSendsItsMessageAndTheReplyIsNotified() throws Exception {
        screen = Phone.open(ManAloneActivity.class);
        assertEquals("Man alone", ((TextView) screen.findViewById(R.id.textHeader)).getText().toString());
        assertEquals("Need help", button(1).getText().toString());
        // The default config offers two locations.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.man_alone_location_spinner)).getCount());

        button(1).performClick();
        // Each button asks for confirmation before anything is sent.
        Phone.confirm();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBarMessageWait).getVisibility());
        // The parameters, in order, are subscriber, location, display text, message text and alarm
        // group, which is 2 for Need help.
        assertTrue(Phone.await(() -> acc.server.received.stream().anyMatch(xml -> xml.contains("<Operation>51</Operation>"
                + "<Parameters>Huber</Parameters><Parameters>Hall 1</Parameters><Parameters>Need help</Parameters>"
                + "<Parameters>Worker alone needs help</Parameters><Parameters>2</Parameters>"))));
        // The notification id is the hash of the button's display text, so each button has one
        // notification that later replies update.
        assertTrue(Phone.await(() -> Phone.notification("Need help".hashCode()) != null));
        assertEquals("Transmitted", shadowOf(Phone.notification("Need help".hashCode())).getContentText());
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        // Once the send is confirmed, the wait indicator is hidden again, as INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBarMessageWait).getVisibility());

        // A reply with status 327429 changes the same notification's text to Escalation
        // successful.
        acc.server.command("ma 327429");
        assertTrue(Phone.await(() -> "Escalation successful".equals(
                String.valueOf(shadowOf(Phone.notification("Need help".hashCode())).getContentText()))));
    }

    @Test
    public void withoutNameNothingIsSentAndSwitchedOffDisablesTheButtons() {
        // With a blank subscriber, the confirmed click is refused with a toast.
        Phone.prefs().putString("pref_subscriber", "").commit();
        screen = Phone.open(ManAloneActivity.class);
        button(0).performClick();
        Phone.confirm();
        assertEquals("The subscriber name is missing in the settings.", ShadowToast.getTextOfLatestToast());
        // Services are run first so that the absence of operation 51 at the server means
        // something.
        Phone.runServices();
        assertFalse(acc.got("<Operation>51</Operation>"));

        // With man alone switched off, the header says so and the buttons are disabled; the screen
        // is reopened so it picks up the setting.
        Phone.prefs().putBoolean("pref_man_alone_enabled", false).commit();
        screen = Phone.open(ManAloneActivity.class);
        assertEquals("Man alone (switched off)", ((TextView) screen.findViewById(R.id.textHeader)).getText().toString());
        assertFalse(button(0).isEnabled());
    }

    @Test
    public void withoutLocationsTheSpinnerIsHiddenAndEmptyIsSent() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ACC");
        dir.mkdirs();
        // This file, with one message and no location elements, replaces the default config for
        // this test.
        try (FileWriter config = new FileWriter(new File(dir, "ACCAppManAloneConfig.xml"))) {
            config.write("<ManAloneConfig><Message><DisplayText>Alone</DisplayText><MsgText>Alone now</MsgText>"
                    + "<Alarmgroup>1</Alarmgroup></Message></ManAloneConfig>");
        }
        screen = Phone.open(ManAloneActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.man_alone_location_layout).getVisibility());
        button(0).performClick();
        Phone.confirm();
        // Without locations, the literal EMPTY is sent in the location slot, right before the
        // display text.
        assertTrue(Phone.await(() -> acc.got("<Parameters>EMPTY</Parameters><Parameters>Alone</Parameters>")));
    }

    @Test
    public void theReplysStatusDecidesTheNotifiedText() throws Exception {
        screen = Phone.open(ManAloneActivity.class);
        button(0).performClick();
        Phone.confirm();
        // Each pair maps a status code to the expected notification text; an unknown code such as
        // 99 gives empty text.
        String[][] statuses = { { "327427", "Escalation running" }, { "0", "Transmitted" }, { "99", "" } };
        // Button 0's display text is Start of work alone, and its hash is that notification's id.
        int id = "Start of work alone".hashCode();
        assertTrue(Phone.await(() -> Phone.notification(id) != null));
        for (String[] status : statuses) {
            // Each command is awaited before the next, so the texts are checked in order on the
            // one notification.
            acc.server.command("ma " + status[0]);
            assertTrue(Phone.await(() -> status[1].equals(String.valueOf(shadowOf(Phone.notification(id)).getContentText()))));
        }
    }
}
