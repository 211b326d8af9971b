/*
 * Robolectric tests drive the subscriber status screen against a server on which sender 4711 is
 * named Huber, and check what the app stores, shows and puts on the home-screen widget. Each test
 * opens the screen itself and then reads its views through text(). widget() creates a widget
 * through the shadow AppWidgetManager and widgetText() reads its update line, so a widget made
 * before a reply shows how the app refreshes it later. choices() reads whatever AlertDialog was
 * shown last, so it must be called after the click that opens it.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.widget.ListView;
import android.widget.TextView;

import de.ixmeTor.ACCApp.activities.SubscriberStatusActivity;
import de.ixmeTor.ACCApp.uicomponents.SubscriberStateWidgetProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The subscriber status screen and its home-screen widget, with the stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    @Rule
    public final Acc acc = new Acc();
    private SubscriberStatusActivity screen;

    @Before
    public void setUp() throws Exception {
        // Registering the name before any request lets the status reply carry Huber, which the
        // first test checks on subscriberNameValue.
        acc.server.command("subscriber 4711 Huber");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int widget() {
        return shadowOf(AppWidgetManager.getInstance(Phone.app()))
                .createWidget(SubscriberStateWidgetProvider.class, R.layout.subscriber_state_widget_layout);
    }

    private static String widgetText(int widgetId) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(Phone.app())).getViewFor(widgetId)
                .findViewById(R.id.subscriber_state_widget_update)).getText().toString();
    }

    private List<String> choices() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        // String.valueOf turns each adapter item into its text, giving "null" for a null item
        // rather than throwing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    @Test
    public void getAndSetGoToTheServerAndItsReplyIsStoredShownAndOnTheWidget() {
        acc.connect();
        int widgetId = widget();
        assertEquals("unknown", widgetText(widgetId));
        screen = Phone.open(SubscriberStatusActivity.class);
        screen.findViewById(R.id.subscriberStatusGet).performClick();
        // Read at once after the click and before any reply, so it shows the text set while the
        // request is still out.
        assertEquals("Waiting for the answer…", text(R.id.subscriberStatusUpdateValue));
        assertTrue(Phone.await(() -> text(R.id.subscriberStatusValue).equals("Available")));
        assertEquals("Huber", text(R.id.subscriberNameValue));
        assertNotNull(Phone.notification(1004));

        screen.findViewById(R.id.subscriberStatusSet).performClick();
        // The status already held is not offered as a new choice; the item index is looked up by
        // its text, so a change in the list order does not break the click.
        assertFalse(choices().contains("Available"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choices().indexOf("In a meeting"));
        assertTrue(Phone.await(() -> acc.got("<Operation>31</Operation><Parameters>2</Parameters>")));
        assertTrue(Phone.await(() -> text(R.id.subscriberStatusValue).equals("In a meeting")));
        // The default of -1 makes the check fail if nothing was stored; 2 is the value sent as the
        // parameter of operation 31 above.
        assertEquals(2, Phone.app().getSharedPreferences("SusbcriberStatus", 0).getInt("CurrentSubscriberState", -1));
        assertEquals("In a meeting", widgetText(widgetId));
    }

    @Test
    public void aFailedRequestIsToldAndTheWidgetOpensTheScreen() {
        Phone.prefs().putBoolean("pref_communication_service_tcp", false).commit();
        screen = Phone.open(SubscriberStatusActivity.class);
        screen.findViewById(R.id.subscriberStatusGet).performClick();
        // Runs the started services so the send is tried and fails, because the TCP preference was
        // set to false before the screen opened.
        Phone.runServices();
        assertEquals("TCP communication is switched off.", ShadowToast.getTextOfLatestToast());
        assertEquals("Sending failed", text(R.id.subscriberStatusUpdateValue));

        int widgetId = widget();
        shadowOf(AppWidgetManager.getInstance(Phone.app())).getViewFor(widgetId)
                .findViewById(R.id.subscriber_state_widget_content_layout).performClick();
        assertEquals(SubscriberStatusActivity.class.getName(),
                shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(application = Phone.Hermes.class)
    public void theWidgetHasNoStatusInTheHermesBuild() {
        assertEquals("Not available in this version.", widgetText(widget()));
    }
}
