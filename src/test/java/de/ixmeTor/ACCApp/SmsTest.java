/*
 * Tests the SMS channel end to end under Robolectric. Incoming texts are built as GSM SMS-DELIVER
 * PDUs, wrapped in the SMS_RECEIVED broadcast and handed to the app, then checked through the
 * stored messages, preferences, notifications and toasts. Outgoing texts are read back from
 * ShadowSmsManager's last sent message. The sent report is played back by firing that message's
 * PendingIntent with a result code. Each test starts from Phone.ready with SMS switched on and the
 * ACC number set, and Phone.runServices is called after each broadcast or report, before the
 * results are checked.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import de.ixmeTor.ACCApp.activities.MessageDetailActivity;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.sms.SMSCommunicator;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.deadman.DeadMan;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.enums.eDeadManResponse;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eStatusType;
import de.ixmeTor.ACCApp.manalone.ManAloneMessage;
import de.ixmeTor.ACCApp.message.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The SMS channel, with Robolectric's telephony as the phone's. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * Sender number the app treats as the ACC: setUp stores it as pref_acc_number, and requests
     * are sent to it.
     */
    static final String ACC = "+4989555";
    /**
     * Message header made of "#NJ", a 32-character hex id and 13 digits; tests append the
     * acknowledge id and "#text", so JOB + "7#Pump 3" arrives as a message with acknowledge id 7
     * and text "Pump 3".
     */
    static final String JOB = "#NJ0123456789abcdef0123456789abcdef1767225600000";
    /**
     * Same layout with a different hex id, so a message built from it is stored apart from JOB's.
     */
    static final String OTHER_JOB = "#NJ00112233445566778899aabbccddeeff1767225600000";
    /**
     * Filled by ProtocolTest.listenToStatusSends in the tests that call it, then compared in full
     * and in order against the expected events.
     */
    private final List<eMessageEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        Phone.ready();
        // Every test starts with SMS enabled and ACC as the ACC number; tests that need SMS off or
        // no number override these prefs afterwards.
        Phone.prefs().putBoolean("pref_communication_service_sms", true).putString("pref_acc_number", ACC).commit();
    }

    /** A GSM SMS-DELIVER PDU from the number, with the body in UCS-2. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: "+4989555" gives 7.
        pdu.write(digits.length());
        // 0x91 is the GSM type of address for an international number, which is why the plus sign
        // was stripped above.
        pdu.write(0x91);
        // Digits are packed two to a byte, so an odd count gets an F filler: "4989555" becomes
        // "4989555F".
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each byte holds its pair in swapped order: "49" is written as 0x94, and "5F" as
            // 0xF5.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        // These seven bytes fill the service-centre time stamp field that follows the coding byte
        // in an SMS-DELIVER PDU.
        pdu.writeBytes(new byte[] { 0x62, 0x10, 0x51, 0x01, 0x00, 0x00, 0x00 });
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length is in octets, two per character, so "Pump 3" gives 12; write keeps
        // only the low eight bits, so each segment must stay below 256 bytes of UTF-16.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    /** An SMS arrives, as the phone's telephony hands it to the apps: a long one in several segments. */
    static void sms(String from, String... segments) {
        Object[] pdus = new Object[segments.length];
        for (int i = 0; i < segments.length; i++) {
            pdus[i] = pdu(from, segments[i]);
        }
        // One PDU per segment goes under "pdus", and "format" names the 3GPP encoding, the same
        // extras the platform's SMS_RECEIVED broadcast carries.
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp");
        // A null permission means any receiver registered for SMS_RECEIVED gets the broadcast.
        Phone.app().sendOrderedBroadcast(received, null);
        Phone.runServices();
    }

    static ShadowSmsManager.TextSmsParams lastSms() {
        // Returns null while nothing has been sent, which
        // smsOffOrNoAccNumberRefusesWithToastAndFailedEvent relies on.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The phone reports the SMS as sent with the result code. */
    static void sent(int resultCode) throws Exception {
        // Fires the PendingIntent the app attached to its last SMS with the given result code,
        // such as Activity.RESULT_OK or SmsManager.RESULT_ERROR_NO_SERVICE, the way the phone
        // reports a send.
        lastSms().getSentIntent().send(Phone.app(), resultCode, null);
        Phone.runServices();
    }

    private static Message latest() {
        // Element 0 is taken as the newest message, so the assertions after each sms() depend on
        // getAllMessages listing the latest one first.
        return DataAccessFactory.getDataAccess().getAllMessages(Phone.app()).get(0);
    }

    @Test
    public void alarmsAndInfosArriveBySms() {
        // JOB plus "7#Pump 3" yields acknowledge id 7, text "Pump 3" and the not-acknowledged
        // state, with the sender kept as the source address.
        sms(ACC, JOB + "7#Pump 3");
        assertEquals("Pump 3", latest().getText());
        assertEquals(eAcknowledgeState.notAcknowledged, latest().getState());
        assertEquals(7, latest().getAcknowledgeId());
        assertEquals(ACC, latest().getSrcAddress());

        // With no digit between the header and "#", the message needs no acknowledgement.
        sms(ACC, "#NJfedcba9876543210fedcba98765432101767225600000#Shift");
        assertEquals(eAcknowledgeState.noAcknowledgeRequired, latest().getState());
        assertEquals(2, Acc.messages().size());

        // The two segments are joined in order into one text, with the comma and space kept.
        sms(ACC, OTHER_JOB + "8#Pump 4 failed, ", "hall 2 is flooded");
        assertEquals("Pump 4 failed, hall 2 is flooded", latest().getText());
    }

    @Test
    public void updatesArriveBySms() {
        sms(ACC, JOB + "7#Pump 3");
        // Update for JOB's id: the header is followed by 13 digits and then the acknowledge id 7,
        // which matches the message created above.
        sms(ACC, "#AJ0123456789abcdef0123456789abcdef17672256600007");
        assertEquals(eAcknowledgeState.posAcknowledgedWithFeedback, latest().getState());
        // After "#" come a name and, behind the semicolon, the number that becomes the worker
        // address.
        sms(ACC, "#EJ0123456789abcdef0123456789abcdef17672256700007#Huber;+4989123");
        assertEquals(eAcknowledgeState.escalationSuccessful, latest().getState());
        assertEquals("+4989123", latest().getWorkerAddress());
        sms(ACC, "#UJ0123456789abcdef0123456789abcdef17672256800007#done");
        assertTrue(latest().getIsGone());
    }

    @Test
    public void dataArrivesBySmsAndReachesItsHandling() {
        // The part after "#" sets the subscriber state to 3 in the SusbcriberStatus preferences.
        sms(ACC, "#DAST#3;Huber");
        assertEquals(3, Phone.app().getSharedPreferences("SusbcriberStatus", 0).getInt("CurrentSubscriberState", -1));
        // Each semicolon-separated group counts as one standby subscriber entry, so "0,4,5;1,6"
        // stores 2.
        sms(ACC, "#DAS#0,4,5;1,6");
        assertEquals(2, DataAccessFactory.getDataAccess().getStandbySubscribers(Phone.app()).size());
        sms(ACC, "#DAD#0;17");
        assertEquals("17", Phone.app().getSharedPreferences(DeadMan.SHARED_DEADMAN_PREFERENCES, 0).getString(DeadMan.KEY_DEADMAN_MONITORING_ID, ""));
        // The notification is looked up by "Need help".hashCode(), the text before the semicolon.
        sms(ACC, "#DAMA#Need help;327427");
        assertEquals("Escalation running", shadowOf(Phone.notification("Need help".hashCode())).getContentText());
    }

    @Test
    public void withSmsOffAnIncomingSmsIsDropped() {
        // Switching SMS off after setUp makes the incoming text be dropped with a toast instead of
        // stored.
        Phone.prefs().putBoolean("pref_communication_service_sms", false).commit();
        sms(ACC, JOB + "7#Pump 3");
        assertTrue(Acc.messages().isEmpty());
        assertEquals("Incoming SMS dropped: SMS communication is switched off.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anSmsMessageIsAcknowledgedBySmsToItsSender() throws Exception {
        sms("+4917012345", JOB + "7#Pump 3");
        Message first = latest();
        MessageDetailActivity detail = Phone.open(new Intent(Phone.app(), MessageDetailActivity.class).putExtra("MessageId", first.getId()));
        // Acknowledging from the detail screen answers the number the message came from, not the
        // ACC number, as "#AJ(7,1)" with the acknowledge id first.
        detail.findViewById(R.id.textViewPosAcknowledgeButton).performClick();
        assertEquals("+4917012345", lastSms().getDestinationAddress());
        assertEquals("#AJ(7,1)", lastSms().getText());
        // Only this first report is fired below; the second message's acknowledgement stays
        // unreported, which shows that a report changes only the message it belongs to.
        PendingIntent firstSent = lastSms().getSentIntent();
        sms("+4917012345", OTHER_JOB + "8#Pump 4");
        Message second = latest();
        CommunicationFactory.getSmsCommunication().acknowledgeMessage(Phone.app(), second, 1);

        firstSent.send(Phone.app(), Activity.RESULT_OK, null);
        Phone.runServices();
        assertEquals(eAcknowledgeState.posAcknowledgedWithoutFeedback, DataAccessFactory.getDataAccess().getMessage(Phone.app(), first.getId()).getState());
        assertEquals(eAcknowledgeState.notAcknowledged, latest().getState());
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        // The open detail screen shows the acknowledgement time after the report, without being
        // reopened.
        assertFalse(((TextView) detail.findViewById(R.id.text_view_message_pos_acknowledged_time)).getText().toString().isEmpty());
    }

    @Test
    public void requestsGoOutInTheirSmsForms() {
        SMSCommunicator sms = CommunicationFactory.getSmsCommunication();
        Context c = Phone.app();
        // The dead-man monitoring id stored here is what the stop and restart requests carry:
        // "#DR22(17)" and "#DR23(17)".
        c.getSharedPreferences(DeadMan.SHARED_DEADMAN_PREFERENCES, 0).edit().putString(DeadMan.KEY_DEADMAN_MONITORING_ID, "17").commit();
        List<String> texts = new ArrayList<>();
        sms.updateServiceTeams(c);
        texts.add(lastSms().getText());
        // The arguments are reordered in the text: Deputy, "2" and "a" go out as "#DR12(a,1,2)".
        sms.sendSetSubscriberStatus(c, eStatusType.Deputy, "2", "a");
        texts.add(lastSms().getText());
        sms.startDeadManMonitor(c, "Huber", "Hall 1", 10);
        texts.add(lastSms().getText());
        sms.controlDeadManMonitor(c, eDeadManResponse.Stop);
        texts.add(lastSms().getText());
        sms.controlDeadManMonitor(c, eDeadManResponse.Restart);
        texts.add(lastSms().getText());
        sms.sendSetSubscriberStatus(c, "3");
        texts.add(lastSms().getText());
        sms.sendGetSubscriberStatus(c);
        texts.add(lastSms().getText());
        sms.sendManAloneMessage(c, "Huber", "Hall 1", new ManAloneMessage("Help", "Need help", "2"));
        texts.add(lastSms().getText());
        assertEquals(List.of("#DR11()", "#DR12(a,1,2)", "#DR21(Huber,Hall 1,10)", "#DR22(17)", "#DR23(17)", "#DR31(3)",
                "#DR32()", "#DR51(Huber,Hall 1,Help,Need help,2)"), texts);
        // lastSms holds only the final #DR51 request, so only its destination is checked against
        // ACC.
        assertEquals(ACC, lastSms().getDestinationAddress());
    }

    @Test
    public void smsOffOrNoAccNumberRefusesWithToastAndFailedEvent() {
        ProtocolTest.listenToStatusSends(events);
        // An empty ACC number with SMS still on gives the missing-number toast; each refusal adds
        // one messageSentFailed and sends nothing.
        Phone.prefs().putString("pref_acc_number", "").commit();
        CommunicationFactory.getSmsCommunication().sendGetSubscriberStatus(Phone.app());
        assertEquals("The ACC number is missing in the settings.", ShadowToast.getTextOfLatestToast());
        // The number is still empty, yet the toast now names SMS being off.
        Phone.prefs().putBoolean("pref_communication_service_sms", false).commit();
        CommunicationFactory.getSmsCommunication().sendGetSubscriberStatus(Phone.app());
        assertEquals("SMS communication is switched off.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(eMessageEvent.messageSentFailed, eMessageEvent.messageSentFailed), events);
        assertNull(lastSms());
    }

    @Test
    public void aTcpRequestFallsBackToTheSecondaryThenToSms() throws Exception {
        ProtocolTest.listenToStatusSends(events);
        // With TCP enabled the request takes the TCP channel first, and the SMS appears only after
        // both TCP attempts.
        Phone.prefs().putBoolean("pref_communication_service_tcp", true).putString("pref_app_number", "4711").commit();
        CommunicationFactory.getTcpCommunication().sendSetSubscriberStatus(Phone.app(), "2");
        Phone.runServices();
        Phone.runServices();
        List<Boolean> destinations = new ArrayList<>();
        // Only starts that carry a TCP message string count; their bundleTcpMessagePrimary flag,
        // read with true as the default, shows primary then secondary.
        for (Intent start : Phone.serviceStarts) {
            if (start.hasExtra("bundleTcpSendMessageString")) {
                destinations.add(start.getBooleanExtra("bundleTcpMessagePrimary", true));
            }
        }
        assertEquals(List.of(true, false), destinations);
        assertEquals("#DR31(2)", lastSms().getText());

        // A no-service report for the fallback SMS becomes messageSentFailedNoService, the only
        // event recorded in this test.
        sent(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(List.of(eMessageEvent.messageSentFailedNoService), events);
    }
}
