/*
 * Tests of MessageListActivity, MessageDetailActivity and acknowledgement against the AccServer.
 * Each test connects and has the server push job or info commands, which the app stores. It then
 * opens the screens by intent and by clicks, and checks the list header counts, the
 * acknowledgement XML the server receives and the state stored back on the message. Acc.messages()
 * lists stored messages newest first, so index 0 is the latest one pushed.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import de.ixmeTor.ACCApp.activities.DialogActivity;
import de.ixmeTor.ACCApp.activities.MessageDetailActivity;
import de.ixmeTor.ACCApp.activities.MessageListActivity;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.message.Message;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The message list and detail screens, and acknowledging, with the stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    @Rule
    public final Acc acc = new Acc();

    @Before
    public void setUp() throws Exception {
        acc.connect();
    }

    private MessageDetailActivity detail(Message message) {
        // The detail screen finds its message through the MessageId extra, which holds the stored
        // id.
        return Phone.open(new Intent(Phone.app(), MessageDetailActivity.class).putExtra("MessageId", message.getId()));
    }

    @Test
    public void theListCountsFiltersOpensAndDeletes() throws Exception {
        acc.receive("job Pump 3 failed");
        Message info = acc.receive("info Shift change at 6");
        // The filters leave only info messages shown, hiding open, acknowledged and gone alarms.
        Phone.prefs().putBoolean("pref_show_msg_info", true).putBoolean("pref_show_alarm_msg_open", false)
                .putBoolean("pref_show_alarm_msg_ackn", false).putBoolean("pref_show_msg_gone", false).commit();

        MessageListActivity list = Phone.open(MessageListActivity.class);
        // The header reads shown over stored: one info message out of two.
        assertEquals("1/2 messages", ((TextView) list.findViewById(R.id.textHeader)).getText().toString());

        ListView view = list.getListView();
        // populateItems makes the shadow list build its rows so an item click can reach the
        // adapter.
        shadowOf(view).populateItems();
        shadowOf(view).performItemClick(0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        // Row 0 is the info message, the only one the filters leave.
        assertEquals(info.getId(), opened.getLongExtra("MessageId", -1));

        // A long click on row 0 asks before deleting; after confirming, the info message is gone,
        // leaving 0 shown of 1.
        list.onItemLongClick(view, null, 0, 0);
        Phone.confirm();
        assertEquals(1, Acc.messages().size());
        assertEquals("0/1 messages", ((TextView) list.findViewById(R.id.textHeader)).getText().toString());
    }

    @Test
    public void positiveAcknowledgementGoesToTheServerAndComesBackCounted() throws Exception {
        Message job = acc.receive("job Pump 3 failed");
        MessageDetailActivity detail = detail(job);
        assertEquals("Pump 3 failed", ((TextView) detail.findViewById(R.id.text_view_message_text_detail)).getText().toString());
        // Opening a job's detail starts a service that carries the job's id under
        // key_stop_message_id.
        assertEquals(job.getId(), shadowOf(Phone.app()).peekNextStartedService().getLongExtra("key_stop_message_id", -1));

        detail.findViewById(R.id.textViewPosAcknowledgeButton).performClick();
        assertTrue(Phone.await(() -> acc.got("<AcknString>true</AcknString>")));
        assertTrue(acc.got("<Type>JobAckn</Type>"));
        // The state becomes posAcknowledgedWithFeedback once the server's answer is stored, and
        // the worker me comes back with it.
        assertTrue(Phone.await(() -> Acc.messages().get(0).getState() == eAcknowledgeState.posAcknowledgedWithFeedback));
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertNotNull(Acc.messages().get(0).getPosAcknowledgedTime());
        assertEquals("me", Acc.messages().get(0).getWorker());
    }

    @Test
    public void negativeAcknowledgementMarksTheMessage() throws Exception {
        MessageDetailActivity detail = detail(acc.receive("job Pump 3 failed"));
        detail.findViewById(R.id.textViewNegAcknowledgeButton).performClick();
        assertTrue(Phone.await(() -> Acc.messages().get(0).getState() == eAcknowledgeState.negAcknowledged));
        assertTrue(acc.got("<AcknString>false</AcknString>"));
    }

    @Test
    public void aFailedAcknowledgementOpensTheDialogAndDeleteAsksFirst() throws Exception {
        MessageDetailActivity detail = detail(acc.receive("job Pump 3 failed"));
        // TCP is stopped so that the acknowledgement fails.
        CommunicationFactory.startTcpService(Phone.app(), false);
        Phone.runServices();

        detail.findViewById(R.id.textViewPosAcknowledgeButton).performClick();
        assertTrue(Phone.await(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null));
        // The failure is reported through DialogActivity with the title Sending failed, and the
        // message stays notAcknowledged.
        DialogActivity dialog = Phone.next();
        assertEquals("Sending failed", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals(eAcknowledgeState.notAcknowledged, Acc.messages().get(0).getState());

        // Delete asks first; confirming removes the message and finishes the detail screen.
        detail.findViewById(R.id.textViewDeleteMessageButton).performClick();
        Phone.confirm();
        assertTrue(Acc.messages().isEmpty());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aShakeInYAcknowledgesANewMessagePositively() throws Exception {
        Phone.prefs().putBoolean("pref_shake_enable", true).commit();
        acc.receive("job Pump 3 failed");
        acc.receive("job Pump 4 failed");
        // Even with two messages received, only one shake receiver is registered.
        assertEquals(1, Phone.receivers("MessageReceiverServiceReceiver"));
        // A shake on the y axis acknowledges positively, and the check looks at index 0, the
        // newest message.
        Shake.y(60);
        assertTrue(Phone.await(() -> acc.got("<AcknString>true</AcknString>")));
        assertTrue(Phone.await(() -> Acc.messages().get(0).getState() == eAcknowledgeState.posAcknowledgedWithFeedback));
    }
}
