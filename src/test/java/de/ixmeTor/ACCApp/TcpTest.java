package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

import java.net.ServerSocket;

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
        assertTrue(acc.server.received.get(0).contains("<Type>Alive</Type><AdditionalData></AdditionalData>"));
        assertTrue(acc.server.received.get(0).contains("<SenderID>4711</SenderID>"));
        assertEquals("Primary ACC server: registered", shadowOf(Phone.notification(1009)).getContentText());
    }

    @Test
    public void aDeadServerGivesFailed() throws Exception {
        int port;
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
            assertFalse(secondary.received.isEmpty());
        }
    }

    @Test
    public void aJobIsStoredNotifiedAndSignalled() throws Exception {
        acc.connect();
        Message job = acc.receive("job Pump 3 failed");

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
        Message info = acc.receive("info Shift change at 6");

        assertEquals(eAcknowledgeState.noAcknowledgeRequired, info.getState());
        Intent speech = Phone.serviceStarts.stream()
                .filter(i -> i.getComponent().getClassName().equals(TextToSpeechService.class.getName()) && i.hasExtra("key_message_id"))
                .findFirst().get();
        assertEquals(info.getId(), speech.getLongExtra("key_message_id", -1));
    }

    @Test
    public void updatesChangeTheMessageAndAreNotified() throws Exception {
        acc.connect();
        acc.receive("job Boiler pressure low");
        acc.server.command("update 1 327429 Huber;+4989123");
        assertTrue(Phone.await(() -> Acc.messages().get(0).getState() == eAcknowledgeState.escalationSuccessful));
        assertEquals("Huber", Acc.messages().get(0).getWorker());
        assertEquals("+4989123", Acc.messages().get(0).getWorkerAddress());
        assertNotNull(Phone.notification(1001));

        acc.server.command("update 1 327664");
        assertTrue(Phone.await(() -> Acc.messages().get(0).getIsGone()));
        assertEquals(eAcknowledgeState.escalationSuccessful, Acc.messages().get(0).getState());
    }
}
