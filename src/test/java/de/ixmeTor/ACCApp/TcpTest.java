package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.notification.PlayNotificationSoundService;
import de.ixmeTor.ACCApp.notification.TextToSpeechService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

import stubs.AccServer;

/** The connection to the ACC server and the messages it sends, with the stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class TcpTest {

    private AccServer server;

    @Before
    public void setUp() throws Exception {
        server = tcpOn();
    }

    /** A ready phone set up for TCP to a new stand-in server. */
    static AccServer tcpOn() throws Exception {
        Phone.ready();
        AccServer server = new AccServer(0).start();
        Phone.prefs().putBoolean("pref_communication_service_tcp", true).putString("pref_app_number", "4711")
                .putString("pref_tcp_primary_accserver_address", "127.0.0.1")
                .putString("pref_tcp_primary_accserver_port", String.valueOf(server.port())).commit();
        return server;
    }

    /** Starts the connection service and waits until the app is registered at the server. */
    static void connect() {
        CommunicationFactory.startTcpService(Phone.app(), true);
        assertTrue(Phone.await(() -> state("pref_tcp_primary_accserver_state").equals("registered")));
    }

    @After
    public void tearDown() throws Exception {
        CommunicationFactory.startTcpService(Phone.app(), false);
        Phone.runServices();
        server.close();
    }

    static String state(String key) {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString(key, "");
    }

    static List<Message> messages() {
        return DataAccessFactory.getDataAccess().getAllMessages(Phone.app());
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** Pushes a message from the server and waits until the app has stored it. */
    Message receive(String command) throws Exception {
        int before = messages().size();
        server.command(command);
        assertTrue(Phone.await(() -> messages().size() > before));
        return messages().get(0);
    }

    @Test
    public void connectsAndRegistersByAlive() {
        connect();
        assertTrue(server.received.get(0).contains("<Type>Alive</Type><AdditionalData></AdditionalData>"));
        assertTrue(server.received.get(0).contains("<SenderID>4711</SenderID>"));
        assertEquals("Primary ACC server: registered", shadowOf(notification(1009)).getContentText());
    }

    @Test
    public void aDeadServerGivesFailed() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Phone.prefs().putString("pref_tcp_primary_accserver_port", String.valueOf(port)).commit();
        CommunicationFactory.startTcpService(Phone.app(), true);
        assertTrue(Phone.await(() -> state("pref_tcp_primary_accserver_state").equals("failed")));
    }

    @Test
    public void theRedundantServerGetsItsOwnConnection() throws Exception {
        try (AccServer secondary = new AccServer(0).start()) {
            Phone.prefs().putBoolean("pref_use_redundant_acc", true).putString("pref_tcp_secondary_accserver_address", "127.0.0.1")
                    .putString("pref_tcp_secondary_accserver_port", String.valueOf(secondary.port())).commit();
            connect();
            assertTrue(Phone.await(() -> state("pref_tcp_secondary_accserver_state").equals("registered")));
            assertFalse(secondary.received.isEmpty());
        }
    }

    @Test
    public void aJobIsStoredNotifiedAndSignalled() throws Exception {
        connect();
        Message job = receive("job Pump 3 failed");

        assertEquals("Pump 3 failed", job.getText());
        assertEquals(eAcknowledgeState.notAcknowledged, job.getState());
        assertEquals("Primary", job.getSrcAddress());
        assertEquals("Pump 3 failed", shadowOf(notification(1000)).getContentTitle());
        assertTrue(Phone.started(PlayNotificationSoundService.class));
    }

    @Test
    public void anInfoNeedsNoAcknowledgementAndIsSpokenWithTextToSpeech() throws Exception {
        Phone.prefs().putBoolean("pref_texttospeech_enable", true).commit();
        connect();
        Message info = receive("info Shift change at 6");

        assertEquals(eAcknowledgeState.noAcknowledgeRequired, info.getState());
        Intent speech = Phone.serviceStarts.stream()
                .filter(i -> i.getComponent().getClassName().equals(TextToSpeechService.class.getName()) && i.hasExtra("key_message_id"))
                .findFirst().get();
        assertEquals(info.getId(), speech.getLongExtra("key_message_id", -1));
    }

    @Test
    public void updatesChangeTheMessageAndAreNotified() throws Exception {
        connect();
        receive("job Boiler pressure low");
        server.command("update 1 327429 Huber;+4989123");
        assertTrue(Phone.await(() -> messages().get(0).getState() == eAcknowledgeState.escalationSuccessful));
        assertEquals("Huber", messages().get(0).getWorker());
        assertEquals("+4989123", messages().get(0).getWorkerAddress());
        assertNotNull(notification(1001));

        server.command("update 1 327664");
        assertTrue(Phone.await(() -> messages().get(0).getIsGone()));
        assertEquals(eAcknowledgeState.escalationSuccessful, messages().get(0).getState());
    }
}
