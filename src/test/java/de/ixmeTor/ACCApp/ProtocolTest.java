/*
 * Tests the app's TCP protocol from three sides. XMLConverter writes and reads XMLDataSet objects.
 * Messages enter through the broadcast the connection sends, and their results are read back
 * through Acc.messages(). Sends are refused before anything leaves the app. Every test starts from
 * Phone.ready() with TCP on and app number "4711", so unless a test changes these settings,
 * incoming messages are accepted and outgoing ones carry that sender. deliver() broadcasts and
 * then runs the services, so the stored messages can be checked on the next line.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.common.MessageSendListener;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eTcpXmlMessageType;
import de.ixmeTor.ACCApp.helper.XMLConverter;
import de.ixmeTor.ACCApp.helper.XMLDataSet;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.subscriber.ISubscriberStateEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** The TCP protocol's rules: XML reading and writing, update reasons and the refused sends. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * job() and update() both use this id, so updates and repeated jobs refer to one stored
     * message.
     */
    private static final String JOB_ID = "0123456789abcdef0123456789abcdef";
    /**
     * JUnit creates a new test instance for each test, so this list always starts empty.
     */
    private final List<eMessageEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        Phone.ready();
        // commit() writes synchronously, so the app reads these values as soon as the test body
        // begins.
        Phone.prefs().putBoolean("pref_communication_service_tcp", true).putString("pref_app_number", "4711").commit();
    }

    /** Hands a message to the app as its connection does when it reads one from the server. */
    private static void deliver(String type, String accMessageData) {
        // The envelope has a fixed timestamp and sender, and the caller's elements go into
        // ACCMessageData unescaped. Callers must therefore pass well-formed XML.
        String xml = "<TCPMessage><Timestamp>01.02.2026 10:30:00</Timestamp><SenderID>ACC</SenderID><Type>" + type
                + "</Type><AdditionalData><ACCMessageData>" + accMessageData + "</ACCMessageData></AdditionalData></TCPMessage>";
        // Running the services after the broadcast lets the receiver's work, and any service it
        // starts, finish before the test reads results.
        Phone.app().sendBroadcast(new Intent("ACC.MobileGUI.ACTION_TCP_MESSAGE_RECEIVED").putExtra("bundleTcpXmlString", xml));
        Phone.runServices();
    }

    private static void job(String text) {
        // Sends a Job with acknowledgement id 7 under the shared job id.
        deliver("Job", "<Message>" + text + "</Message><AcknID>7</AcknID><JobID>" + JOB_ID + "</JobID>");
    }

    private static void update(String reason) {
        // Sends an Update for the shared job id with the given Reason text. The tests below check
        // which reasons change the stored message.
        deliver("Update", "<Message>update</Message><AcknID>7</AcknID><JobID>" + JOB_ID + "</JobID><Reason>" + reason + "</Reason>");
    }

    @Test
    public void writesOnlySetFieldsEscapedAndOneElementPerParameter() {
        XMLDataSet ackn = XMLDataSet.CreateBasicXMLDataSet(Phone.app());
        ackn.setMessageType(eTcpXmlMessageType.JobAckn);
        ackn.setAcknID(7);
        // The boolean is written as the text "true".
        ackn.setAcknString(true);
        String xml = XMLConverter.XmlDataSetToString(ackn);
        // Only fields that were set are written, in this order: the sender from pref_app_number,
        // the type, then AcknID before AcknString.
        assertTrue(xml.contains("<SenderID>4711</SenderID><Type>JobAckn</Type><AdditionalData><ACCMessageData><AcknID>7</AcknID><AcknString>true</AcknString></ACCMessageData></AdditionalData>"));
        // No job id was set, so no JobID element appears at all.
        assertFalse(xml.contains("JobID"));
        // The timestamp string and the Date agree under the pattern dd.MM.yyyy HH:mm:ss, both in
        // the default time zone.
        assertEquals(ackn.getTimeStamp(), new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(ackn.getTimeStampAsDate()));

        XMLDataSet control = XMLDataSet.CreateBasicXMLDataSet(Phone.app());
        control.setMessageType(eTcpXmlMessageType.SessionControl);
        control.setSessionControlOperation("51");
        // The empty parameter is left out, and the other two each get their own Parameters
        // element.
        control.setSessionControlParameters(new String[] { "Ann & Bob", "", "<Hall>" });
        // The ampersand and the angle brackets come out as entities.
        assertTrue(XMLConverter.XmlDataSetToString(control).contains(
                "<AdditionalData><SessionControlData><Operation>51</Operation><Parameters>Ann &amp; Bob</Parameters><Parameters>&lt;Hall&gt;</Parameters></SessionControlData>"));
    }

    @Test
    public void readsFieldsAndDataRowsAndRefusesBrokenMessages() {
        // The second argument is false here and true in the refusal checks below.
        XMLDataSet read = XMLConverter.StringToXmlDataSet("<TCPMessage><Type>SessionControl</Type><AdditionalData>"
                + "<SessionControlData><Operation>D</Operation><ResultCode>0</ResultCode><Data><DataRow sequence=\"0\" name=\"x\">0</DataRow>"
                + "<DataRow sequence=\"1\" name=\"y\">42</DataRow></Data></SessionControlData></AdditionalData></TCPMessage>", false);
        assertEquals(eTcpXmlMessageType.SessionControl, read.getTCPMessageType());
        assertEquals("D", read.getSessionControlOperation());
        // Elements missing from the XML read as 0 for the reason and -1 for the acknowledgement
        // id.
        assertEquals(0, read.getMessageReason());
        assertEquals(-1, read.getAcknID());
        // A DataRow's sequence and name attributes fill the row, and its text becomes the value.
        assertEquals(1, read.getSessionControlData().get(1).getSequence());
        assertEquals("42", read.getSessionControlData().get(1).getValue());
        assertFalse(read.getIsDestinationPrimary());
        // Writing the read set out and parsing it again keeps the row names and values.
        XMLDataSet again = XMLConverter.StringToXmlDataSet(XMLConverter.XmlDataSetToString(read), false);
        assertEquals("y", again.getSessionControlData().get(1).getName());
        assertEquals("42", again.getSessionControlData().get(1).getValue());

        // Truncated XML, an Update whose Reason is not a number, and a Job without AdditionalData
        // each give null rather than an exception.
        assertNull(XMLConverter.StringToXmlDataSet("<TCPMessage><Type>Job", true));
        assertNull(XMLConverter.StringToXmlDataSet("<TCPMessage><Type>Update</Type><AdditionalData><ACCMessageData>"
                + "<Reason>late</Reason></ACCMessageData></AdditionalData></TCPMessage>", true));
        assertNull(XMLConverter.StringToXmlDataSet("<TCPMessage><Type>Job</Type></TCPMessage>", true));
    }

    @Test
    public void aRepeatedJobUpdatesItsRowAndOldMessagesAreCleanedUp() {
        job("Pump 3 failed");
        // Keeps the row created by the first job, so its id can be compared after the repeat.
        Message first = Acc.messages().get(0);
        update("279053");
        job("Pump 3 failed again");
        // The repeated job does not add a row. The same row returns to notAcknowledged and keeps
        // its first text.
        assertEquals(1, Acc.messages().size());
        assertEquals(first.getId(), Acc.messages().get(0).getId());
        assertEquals(eAcknowledgeState.notAcknowledged, Acc.messages().get(0).getState());
        assertEquals("Pump 3 failed", Acc.messages().get(0).getText());

        // With a maximum of 1, storing the new Info message removes the older job, so only the new
        // message is left.
        Phone.prefs().putString("pref_message_max_count", "1").commit();
        deliver("Info", "<Message>Shift change</Message><JobID>fedcba9876543210fedcba9876543210</JobID>");
        assertEquals(1, Acc.messages().size());
        assertEquals("Shift change", Acc.messages().get(0).getText());
    }

    @Test
    public void updateReasonsDecideTheNewState() {
        job("Pump 3 failed");
        update("279053");
        // This reason moves the job to posAcknowledgedWithFeedback and records the feedback time.
        assertEquals(eAcknowledgeState.posAcknowledgedWithFeedback, Acc.messages().get(0).getState());
        assertNotNull(Acc.messages().get(0).getAcknowledgeFeedbackTime());

        // A reason the app does not act on leaves both the state and the gone flag as they were.
        update("12345");
        assertEquals(eAcknowledgeState.posAcknowledgedWithFeedback, Acc.messages().get(0).getState());
        assertFalse(Acc.messages().get(0).getIsGone());

        // This reason marks the message gone without changing its acknowledgement state.
        update("327665");
        assertTrue(Acc.messages().get(0).getIsGone());
        assertEquals(eAcknowledgeState.posAcknowledgedWithFeedback, Acc.messages().get(0).getState());
    }

    /** Collects the results the app reports for its subscriber status requests, over TCP and SMS. */
    static void listenToStatusSends(List<eMessageEvent> events) {
        // Only status results are collected; new subscriber information is ignored.
        ISubscriberStateEventListener listener = new ISubscriberStateEventListener() {
            @Override public void onSubscriberStatusSent(Context context, eMessageEvent status) { events.add(status); }
            @Override public void onNewSubscriberInformationReceived(String unit, String subscriber) { }
        };
        // The same listener goes on both channels, because a request that cannot go over TCP may
        // be sent by SMS.
        CommunicationFactory.getTcpCommunication().setOnSubscriberStatusEventListener(listener, Phone.app());
        CommunicationFactory.getSmsCommunication().setOnSubscriberStatusEventListener(listener, Phone.app());
    }

    @Test
    public void withTcpAndSmsOffNothingIsSent() {
        // SMS keeps its default value here, and the expected event shows that value is off.
        Phone.prefs().putBoolean("pref_communication_service_tcp", false).commit();
        listenToStatusSends(events);
        CommunicationFactory.getTcpCommunication().sendGetSubscriberStatus(Phone.app());
        Phone.runServices();
        // Exactly one event is reported, and it says both channels are off.
        assertEquals(List.of(eMessageEvent.messageSentFailedTcpConnectionAndSmsDeactivated), events);
    }

    @Test
    public void withTcpOffARequestFallsBackToSms() {
        // SMS is on but pref_acc_number has no value, so the SMS send fails.
        Phone.prefs().putBoolean("pref_communication_service_tcp", false).putBoolean("pref_communication_service_sms", true).commit();
        listenToStatusSends(events);
        CommunicationFactory.getTcpCommunication().sendGetSubscriberStatus(Phone.app());
        Phone.runServices();
        assertEquals("The ACC number is missing in the settings.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(eMessageEvent.messageSentFailed), events);
    }

    @Test
    public void anAcknowledgementWithoutAppNumberIsReportedNotResent() {
        job("Pump 3 failed");
        // The app number is emptied after the job has arrived, so the acknowledgement would have
        // no sender.
        Phone.prefs().putString("pref_app_number", "").commit();
        List<Long> ids = new ArrayList<>();
        CommunicationFactory.getTcpCommunication().setMessageSendListener(new MessageSendListener() {
            @Override public void onMessageSend(long id, eMessageEvent event) { ids.add(id); events.add(event); }
            @Override public void onMessageReceived() { }
        }, Phone.app());
        Acc.messages().get(0).tryAcknowledgePositiv(Phone.app());
        Phone.runServices();
        // The failure reaches the message listener once, as a missing sender.
        assertEquals(List.of(eMessageEvent.messageSentFailedInvalidXmlSenderMissing), events);
        // started() covers every start since setUp, so the handler service was not started at any
        // point in this test.
        assertFalse(Phone.started(de.ixmeTor.ACCApp.communication.tcp.TCPCommunicationHandlerService.class));
    }
}
