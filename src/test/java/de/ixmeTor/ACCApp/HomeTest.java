/*
 * Tests of TcpConnectionWidgetProvider and of the start on boot, with TCP beginning switched off.
 * A widget is created through Robolectric's AppWidgetManager shadow, and its views are read for
 * the switch label and the connection state. Taps on its content layout toggle the TCP setting,
 * and boot broadcasts are checked by which services they start. The Acc rule supplies the server
 * the app registers with once TCP runs.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.sms.SMSReceiverService;
import de.ixmeTor.ACCApp.communication.tcp.TCPCommunicationHandlerService;
import de.ixmeTor.ACCApp.uicomponents.TcpConnectionWidgetProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TCP connection widget on the home screen and the start on boot. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final Acc acc = new Acc();

    @Before
    public void setUp() throws Exception {
        // Acc.before switched TCP on; turning it off here gives both tests a disconnected start.
        Phone.prefs().putBoolean("pref_communication_service_tcp", false).commit();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void theTcpWidgetShowsTheStateAndATapTogglesTheConnection() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(Phone.app());
        int id = shadowOf(widgets).createWidget(TcpConnectionWidgetProvider.class, R.layout.tcp_connection_widget_layout);
        // The label offers the opposite of the current state, so it reads Switch on while
        // disconnected.
        assertEquals("Switch on", text(shadowOf(widgets).getViewFor(id), R.id.tcp_connection_widget_activate_text));
        assertEquals("disconnected", text(shadowOf(widgets).getViewFor(id), R.id.tcp_connection_widget_status_text));

        shadowOf(widgets).getViewFor(id).findViewById(R.id.tcp_connection_widget_content_layout).performClick();
        // Idling runs the tap's handling so the setting is flipped before the check; registration
        // takes longer and is awaited.
        Phone.idle();
        assertTrue(CommunicationFactory.isTcpCommunicationEnabled(Phone.app()));
        assertTrue(Phone.await(() -> text(shadowOf(widgets).getViewFor(id), R.id.tcp_connection_widget_status_text).equals("registered")));
        assertEquals("Switch off", text(shadowOf(widgets).getViewFor(id), R.id.tcp_connection_widget_activate_text));

        shadowOf(widgets).getViewFor(id).findViewById(R.id.tcp_connection_widget_content_layout).performClick();
        // Switching off needs the service run to completion before the state reads disconnected.
        Phone.runServices();
        assertFalse(CommunicationFactory.isTcpCommunicationEnabled(Phone.app()));
        assertEquals("disconnected", text(shadowOf(widgets).getViewFor(id), R.id.tcp_connection_widget_status_text));
    }

    @Test
    public void bootStartsSmsAlwaysAndTcpWhenSwitchedOn() {
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.runServices();
        // SMS reception starts on boot whatever the TCP setting is.
        assertTrue(Phone.started(SMSReceiverService.class));
        assertFalse(Phone.started(TCPCommunicationHandlerService.class));

        Phone.prefs().putBoolean("pref_communication_service_tcp", true).commit();
        // With TCP on, the same broadcast goes all the way to registering at the server.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Phone.await(() -> Phone.setting("pref_tcp_primary_accserver_state").equals("registered")));
    }
}
