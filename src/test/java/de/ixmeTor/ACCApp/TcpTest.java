/*
 * Robolectric tests of the app's TCP link to the ACC server cover registration by an Alive
 * exchange, reconnecting after a setting changes, cutting a byte stream into messages, a port with
 * no listener, a second link for the redundant server, and the handling of Job, Info and Update
 * messages. Most tests connect through the Acc rule and push messages with its server's commands.
 * Two tests open their own ServerSocket, either to control the exact bytes the app reads or to
 * leave a port with nothing listening.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;

import de.ixmeTor.ACCApp.activities.MessageDetailActivity;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.notification.PlayNotificationSoundService;
import de.ixmeTor.ACCApp.notification.TextToSpeechService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubs.AccServer;

/** The connection to the ACC server and the messages it sends, with the stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class TcpTest {

    @Rule
    public final Acc acc = new Acc();

    @Test
    public void connectsAndRegistersByAlive() {
        NewSettingsActivity settings = Phone.open(NewSettingsActivity.class);
        acc.connect();
        assertEquals("registered", String.valueOf(settings.findPreference("pref_tcp_primary_accserver_state").getSummary()));
        // The first message the app sends is an Alive with empty AdditionalData and the app number
        // 4711 as SenderID.
        assertTrue(acc.server.received.get(0).contains("<Type>Alive</Type><AdditionalData></AdditionalData>"));
        assertTrue(acc.server.received.get(0).contains("<SenderID>4711</SenderID>"));
        assertEquals("Primary ACC server: registered", shadowOf(Phone.notification(1009)).getContentText());

        long start = System.nanoTime();
        Phone.prefs().putString("pref_app_number", "4712").commit();
        // 500_000_000 ns is half a second: committing a new app number may reconnect, but the
        // commit call must return within that time.
        assertTrue("a new setting reconnects without holding up the screen", System.nanoTime() - start < 500_000_000L);
    }

    /**
     * Builds one complete TCPMessage frame with a fixed timestamp and ACC as sender, for the test
     * that writes raw bytes.
     */
    private static String message(String type, String accMessageData) {
        return "<TCPMessage><Timestamp>01.02.2026 10:30:00</Timestamp><SenderID>ACC</SenderID><Type>" + type
                + "</Type><AdditionalData><ACCMessageData>" + accMessageData + "</ACCMessageData></AdditionalData></TCPMessage>";
    }

    @Test
    public void messagesReadTogetherAreEachHandledAndAPartWaitsForItsRest() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // Port 0 takes a free port, and the 10 s accept timeout makes accept throw instead of
            // hanging if the app never connects.
            server.setSoTimeout(10000);
            Phone.prefs().putString("pref_tcp_primary_accserver_port", String.valueOf(server.getLocalPort())).commit();
            CommunicationFactory.startTcpService(Phone.app(), true);
            Phone.runServices();
            try (Socket phone = server.accept()) {
                String data = message("Alive", "<SubscriberAddress>4711</SubscriberAddress>")
                        + message("Job", "<Message>Pump 3 failed</Message><AcknID>1</AcknID><JobID>0123456789abcdef0123456789abcdef</JobID>")
                        + message("Info", "<Message>Shift change</Message><JobID>fedcba9876543210fedcba9876543210</JobID>");
                // The closing tags of the Info message alone take 55 characters (</JobID> 8, two
                // closing data tags 17 each, </TCPMessage> 13), so cutting 40 characters from the
                // end leaves it unfinished. The first write then holds a whole Alive, a whole Job
                // and part of the Info, and since the data is ASCII the character split is also
                // the byte split.
                int split = data.length() - 40;
                phone.getOutputStream().write(data.substring(0, split).getBytes(StandardCharsets.UTF_8));
                // Only one message may be stored after the first write, so the unfinished Info
                // must not be handled until its rest arrives.
                assertTrue(Phone.await(() -> Acc.messages().size() == 1));
                phone.getOutputStream().write(data.substring(split).getBytes(StandardCharsets.UTF_8));
                assertTrue(Phone.await(() -> Acc.messages().size() == 2));
                assertEquals("registered", Phone.setting("pref_tcp_primary_accserver_state"));
            }
        }
    }

    @Test
    public void aDeadServerGivesFailed() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 yields a port number with nothing listening
        // on it once closed, so the app's connection attempt cannot succeed.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Phone.prefs().putString("pref_tcp_primary_accserver_port", String.valueOf(port)).commit();
        CommunicationFactory.startTcpService(Phone.app(), true);
        assertTrue(Phone.await(() -> Phone.setting("pref_tcp_primary_accserver_state").equals("failed")));
    }

    @Test
    public void theRedundantServerGetsItsOwnConnection() throws Exception {
        try (AccServer secondary = new AccServer(0).start()) {
            Phone.prefs().putBoolean("pref_use_redundant_acc", true).putString("pref_tcp_secondary_accserver_address", "127.0.0.1")
                    .putString("pref_tcp_secondary_accserver_port", String.valueOf(secondary.port())).commit();
            acc.connect();
            assertTrue(Phone.await(() -> Phone.setting("pref_tcp_secondary_accserver_state").equals("registered")));
            // It received at least one message, so the app talked to it over a connection of its
            // own.
            assertFalse(secondary.received.isEmpty());
        }
    }

    @Test
    public void aJobIsStoredNotifiedAndSignalled() throws Exception {
        acc.connect();
        Message job = acc.receive("job Pump 3 failed");
        // an empty ringtone, as read back from the settings file, means the default sound
        Phone.prefs().putString("pref_ringtone", new String("")).commit();
        assertNull(PlayNotificationSoundService.getRingtoneUri(Phone.app()));

        assertEquals("Pump 3 failed", job.getText());
        assertEquals(eAcknowledgeState.notAcknowledged, job.getState());
        assertEquals("Primary", job.getSrcAddress());
        assertEquals("Pump 3 failed", shadowOf(Phone.notification(1000)).getContentTitle());
        assertTrue(Phone.started(PlayNotificationSoundService.class));
    }

    @Test
    public void anInfoNeedsNoAcknowledgementAndIsSpokenWithTextToSpeech() throws Exception {
        Phone.prefs().putBoolean("pref_texttospeech_enable", true).commit();
        acc.connect();
        long clock = SystemClock.uptimeMillis();
        Message info = acc.receive("info Shift change at 6");
        acc.receive("info Shift change at 7");
        assertEquals("the delay before speaking holds up nothing", clock, SystemClock.uptimeMillis());
        assertEquals("one speaker for both", 1, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());

        assertEquals(eAcknowledgeState.noAcknowledgeRequired, info.getState());
        // Picks the first TextToSpeechService start that carries a message id; get() throws if
        // there is none, which fails the test.
        Intent speech = Phone.serviceStarts.stream()
                .filter(i -> i.getComponent().getClassName().equals(TextToSpeechService.class.getName()) && i.hasExtra("key_message_id"))
                .findFirst().get();
        // The id must be that of the first info, the one received before the second.
        assertEquals(info.getId(), speech.getLongExtra("key_message_id", -1));
    }

    @Test
    public void updatesChangeTheMessageAndAreNotified() throws Exception {
        acc.connect();
        acc.receive("job Boiler pressure low");
        // Reason 327429 for ackn id 1, with the worker text split at the semicolon into Huber and
        // +4989123; the test expects this to set escalationSuccessful and both worker fields.
        acc.server.command("update 1 327429 Huber;+4989123");
        assertTrue(Phone.await(() -> Acc.messages().get(0).getState() == eAcknowledgeState.escalationSuccessful));
        MessageDetailActivity detail = Phone.open(new Intent(Phone.app(), MessageDetailActivity.class).putExtra("MessageId", Acc.messages().get(0).getId()));
        assertEquals(R.drawable.eskalation_erfolgreich_gruen,
                shadowOf(((ImageView) detail.findViewById(R.id.imageViewAcknowledgeState)).getDrawable()).getCreatedFromResId());
        assertEquals("Huber", Acc.messages().get(0).getWorker());
        assertEquals("+4989123", Acc.messages().get(0).getWorkerAddress());
        assertNotNull(Phone.notification(1001));

        // A second update for the same job, with reason 327664 and no worker, must mark the
        // message gone while it keeps the state set by the first update.
        acc.server.command("update 1 327664");
        assertTrue(Phone.await(() -> Acc.messages().get(0).getIsGone()));
        assertEquals(eAcknowledgeState.escalationSuccessful, Acc.messages().get(0).getState());
    }
}
