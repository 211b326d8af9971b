/*
 * JUnit rule that wraps one AccServer per test. before() readies the phone, starts the server and
 * points the TCP settings at it. Tests then call connect() to register and receive() to push
 * commands, and after() switches TCP off before the server is closed. The server's received list
 * and the app's stored messages are the two places tests check.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.assertTrue;

import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.message.Message;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.List;

import stubs.AccServer;

/**
 * The stand-in ACC server for one test: a ready phone whose settings point TCP at it; the
 * connection is switched off and the server closed afterwards.
 */
public class Acc extends ExternalResource {

    public AccServer server;

    @Override
    protected void before() throws IOException {
        Phone.ready();
        // The port setting is taken from server.port() rather than a fixed number.
        server = new AccServer(0).start();
        // TCP is switched on here but not started; connect() is what starts it.
        Phone.prefs().putBoolean("pref_communication_service_tcp", true).putString("pref_app_number", "4711")
                .putString("pref_tcp_primary_accserver_address", "127.0.0.1")
                .putString("pref_tcp_primary_accserver_port", String.valueOf(server.port())).commit();
    }

    @Override
    protected void after() {
        // The service is stopped, and runServices lets the stop take effect, before the server
        // socket is closed.
        CommunicationFactory.startTcpService(Phone.app(), false);
        Phone.runServices();
        try {
            server.close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the connection service and waits until the app is registered at the server. */
    public void connect() {
        CommunicationFactory.startTcpService(Phone.app(), true);
        assertTrue(Phone.await(() -> Phone.setting("pref_tcp_primary_accserver_state").equals("registered")));
    }

    /** Whether the server received a message containing the text. */
    public boolean got(String part) {
        return server.received.stream().anyMatch(xml -> xml.contains(part));
    }

    /** Pushes a message from the server and waits until the app has stored it. */
    public Message receive(String command) throws IOException {
        // Counting first lets the wait notice the new message even when older ones are already
        // stored.
        int before = messages().size();
        server.command(command);
        assertTrue(Phone.await(() -> messages().size() > before));
        // The list is ordered newest first, so index 0 is the message that was just pushed.
        return messages().get(0);
    }

    /** The messages the app has stored, newest first. */
    public static List<Message> messages() {
        return DataAccessFactory.getDataAccess().getAllMessages(Phone.app());
    }
}
