package de.ixmeTor.ACCApp.communication.tcp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.common.CommunicationListenerManager;
import de.ixmeTor.ACCApp.communication.common.IACCCommunication;
import de.ixmeTor.ACCApp.enums.eDeadManResponse;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eStatusType;
import de.ixmeTor.ACCApp.enums.eTcpXmlMessageType;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.helper.XMLConverter;
import de.ixmeTor.ACCApp.helper.XMLDataSet;
import de.ixmeTor.ACCApp.manalone.ManAloneMessage;
import de.ixmeTor.ACCApp.message.Message;

import java.util.ArrayList;

/**
 * TCP implementation of IACCCommunication. Each request is built as an XMLDataSet, turned into an
 * XML string and handed to TCPCommunicationHandlerService. Refusals are reported as broadcasts
 * that TCPBroadcastReceiver handles.
 */
public class TCPCommunicator extends CommunicationListenerManager implements IACCCommunication {
	/**
	 * These action strings and extra keys are shared with TCPBroadcastReceiver and the services,
	 * so both sides must use the same values. The receiver also compares the send actions used
	 * below as string literals.
	 */
	public static final String ACTION_TCP_MESSAGE_RECEIVED = "ACC.MobileGUI.ACTION_TCP_MESSAGE_RECEIVED";
	public static final String ACTION_TCP_MESSAGE_SENT_FAIL = "ACC.MobileGUI.ACTION_TCP_MESSAGE_SENT_FAIL";
	public static final String ACTION_TCP_MESSAGE_SENT_FAIL_FATAL = "ACC.MobileGUI.ACTION_TCP_MESSAGE_SENT_FAIL_FATAL";
	public static final String ACTION_TCP_MESSAGE_SENT_SUCC = "ACC.MobileGUI.ACTION_TCP_MESSAGE_SENT_SUCC";
	public static final String BUNDLE_TCP_XML_STRING = "bundleTcpXmlString";
	public static final String BUNDLE_TCP_SEND_MESSAGE_JOB_ID = "bundleTcpSendMessageJobId";
	public static final String BUNDLE_TCP_SEND_ACTION = "bundleTcpSendMessageActionOnMsgAckn";
	public static final String BUNDLE_TCP_MESSAGE_PRIMARY = "bundleTcpMessagePrimary";
	public static final String BUNDLE_TCP_SEND_MESSAGE_STRING = "bundleTcpSendMessageString";
	public static final String BUNDLE_TCP_MESSAGE_SENT_FAIL_REASON = "bundleTcpSendFailReason";

	/**
	 * acknowledgeMessage compares a message's source address with this value; any other non-null
	 * source goes to the secondary address.
	 */
	public static final String TCP_DESTINATION_PRIMARY = "Primary";
	public static final String TCP_DESTINATION_SECONDARY = "Secondary";

	/**
	 * TAG for logging
	 */
	private final String TCPCOMMUNICATOR = "TCP Communicator";

	/**
	 * Value indicating, that a message was sent successfully
	 */
	private final int SEND_SUCCESS = 0;

	/**
	 * Value indicating, that a message could not be sent successfully
	 */
	private final int SEND_FAILED = 1;

	/**
	 * The int overloads map a result code to an eMessageEvent before notifying listeners: 0 gives
	 * messageSent, any other value gives messageSentFailed.
	 */
	@Override
	public void notifyMessageSend(long messageId, int result, Context context) {
		// Transform the results
		eMessageEvent event = transformSentResult(result);
		super.notifyMessageSend(messageId, event, context);
	}

	@Override
	public void notifyStandbySentEvent(int result, Context context) {
		// Transform the results
		eMessageEvent event = transformSentResult(result);
		super.notifyStandbySentEvent(event, context);
	}

	@Override
	public void notifySubscriberStatusSent(Context context, int result) {
		// Transform the results
		eMessageEvent event = transformSentResult(result);
		super.notifySubscriberStatusSent(context, event);
	}

	@Override
	public void notifyManAloneMessageSent(Context context, int result) {
		// Transform the results
		eMessageEvent event = transformSentResult(result);
		super.notifyManAloneMessageSent(context, event);
	}

	@Override
	public void notifyDeadManDataSent(Context context, int result) {
		// Transform the results
		eMessageEvent event = transformSentResult(result);
		super.notifyDeadManDataSent(context, event);
	}

	@Override
	public void acknowledgeMessage(Context context, Message message,
			int acknowledgeCode) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);

		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.JobAckn);

		// add the acknowledge ID the message blongs to
		dataToSend.setAcknID(Integer.valueOf(message.getAcknowledgeId()));

		// Code 0 sends a negative acknowledgement, any other value a positive one. The chosen
		// action tells TCPBroadcastReceiver to report a failure instead of resending it.
		String actionOnMsgAckn;
		// 0: negative acknowledgement
		if (acknowledgeCode == 0) {
			dataToSend.setAcknString(false);
			actionOnMsgAckn = "ACC.MobileGUI.ACTION_SMS_NEG_ACKNOWLEDGED_SENT";
		} else {
			dataToSend.setAcknString(true);
			actionOnMsgAckn = "ACC.MobileGUI.ACTION_SMS_POS_ACKNOWLEDGED_SENT";
		}

		// Determine if the message should be send to the primary or secondary
		// location
		String srcServer = message.getSrcAddress();
		// equals is called on the constant, so a null source yields false rather than an
		// exception.
		boolean isPrimary = TCP_DESTINATION_PRIMARY.equals(srcServer);

		// send the acknowledgement if the source is known
		if (srcServer != null)
			try {
				// The message ID becomes the job ID, which lets the receiver load the message and
				// mark it acknowledged. A null source sends nothing and notifies no listener.
				sendMessage(context, dataToSend, actionOnMsgAckn,
						message.getId(), isPrimary);
				// debug code
				log("acknowledgeMessage", "Message sent", context);
			} catch (NumberFormatException e) {
				// debug code
				log("acknowledgeMessage",
						"Message not send: Port not a number " + srcServer,
						context);
			}
		else
			// debug code
			log("acknowledgeMessage",
					"Message not send: Source data missing " + srcServer,
					context);
	}

	@Override
	public void sendSetSubscriberStatus(Context context, eStatusType status,
			ArrayList<String> serviceUnitIDs, String subscriberID) {
		// read StringArray in to a string
		String serviceUnits = "";
		// Joins the IDs with ';': ["A","B","C"] gives "A;B;C", and an empty list gives "". An
		// empty first ID means no separator follows it: ["","B"] gives "B".
		for (String serviceUnitID : serviceUnitIDs) {			
			if (serviceUnits.equals(""))
				serviceUnits = serviceUnits + serviceUnitID;
			else
				serviceUnits = serviceUnits + ";" + serviceUnitID;
		}
		sendSetSubscriberStatus(context, status, serviceUnits, subscriberID);
	}

	/**
	 * Operation 12. The status is sent as its ordinal, so reordering eStatusType changes the value
	 * on the wire. This send action makes the receiver show a result dialog.
	 */
	@Override
	public void sendSetSubscriberStatus(Context context, eStatusType status,
			String serviceUnitID, String subscriberID) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);
		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.SessionControl);
		// Set the operation to change the subscriber status
		dataToSend.setSessionControlOperation("12");
		// Add parameters
		String[] params = { subscriberID, String.valueOf(status.ordinal()),serviceUnitID };
		// params[0] -- Subscriber ID  : subscriberID
		// params[1] -- Status			: Convert eStat into String integer value
		// params[2] -- ServiceUnitID	: String 
		dataToSend.setSessionControlParameters(params);

		// Send message
		sendMessage(context, dataToSend, "ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT", true);
	}



	/**
	 * Operation 11 takes no parameters. It shares the standby send action, so its result also
	 * opens the dialog.
	 */
	@Override
	public void updateServiceTeams(Context context) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);

		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.SessionControl);
		// set the operation
		dataToSend.setSessionControlOperation("11");

		// Send message
		sendMessage(context, dataToSend, "ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT", true);
	}

	/**
	 * Operation 21 with subscriber ID, location and time as a decimal string, in that order.
	 */
	@Override
	public void startDeadManMonitor(Context context, String subscriberID,
			String location, int time) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);

		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.SessionControl);
		// set the operation
		dataToSend.setSessionControlOperation("21");

		// add parameters for the control session
		String[] params = { subscriberID, location, String.valueOf(time) };
		dataToSend.setSessionControlParameters(params);

		// Send message
		sendMessage(context, dataToSend, "ACC.MobileGUI.ACTION_DEADMAN_MSG_SENT", true);
	}

	/**
	 * Stop maps to 22 and Restart to 23. Any other value leaves the operation unset, and the
	 * message is still sent.
	 */
	@Override
	public void controlDeadManMonitor(Context context, eDeadManResponse controlType) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);

		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.SessionControl);
		// set the operation
		switch (controlType){
		case Stop:
			dataToSend.setSessionControlOperation("22");
			break;
		case Restart:
			dataToSend.setSessionControlOperation("23");
			break;
		default:
			break;
		}

		// Without a stored monitoring ID, the single parameter is the empty string.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"DeadMan",
				Context.MODE_PRIVATE);
		// get the ID of the current monitoring
		String currentMonitoringID = sharedPreferences.getString(
				"DeadManMonitoringID", "");

		// add parameters for the control session
		String[] params = { currentMonitoringID };
		dataToSend.setSessionControlParameters(params);

		// Send message
		sendMessage(context, dataToSend, "ACC.MobileGUI.ACTION_DEADMAN_MSG_SENT", true);
	}

	/**
	 * Operation 31 sends one status string, and operation 32 below sends none. Both report through
	 * the subscriber status action.
	 */
	@Override
	public void sendSetSubscriberStatus(Context context, String status) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);

		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.SessionControl);
		// set the operation
		dataToSend.setSessionControlOperation("31");

		// add parameters for the control session
		String[] params = { status };
		dataToSend.setSessionControlParameters(params);

		// Send message
		sendMessage(context, dataToSend, "ACC.MobileGUI.ACTION_SUBSCRIBER_STATUS_MSG_SENT", true);
	}

	@Override
	public void sendGetSubscriberStatus(Context context) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);

		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.SessionControl);
		// set the operation
		dataToSend.setSessionControlOperation("32");

		// Send message
		sendMessage(context, dataToSend, "ACC.MobileGUI.ACTION_SUBSCRIBER_STATUS_MSG_SENT", true);
	}

	@Override
	public void updateServiceTeamsHermes(Context context) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);
		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.SessionControl);
		// set the operation
		dataToSend.setSessionControlOperation("41");

		// Send message
		sendMessage(context, dataToSend, "ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT", true);

	}

	/**
	 * Operation 42. The first parameter is "0" to sign in and "1" to sign out; the second is the
	 * team names joined with ';' as in sendSetSubscriberStatus.
	 */
	@Override
	public void sendSetSubscriberStatusHermes(Context context, Boolean signIn,
			ArrayList<String> serviceTeamNamesList,
			String subscriberName) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);

		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.SessionControl);
		// set the operation
		dataToSend.setSessionControlOperation("42");
		// 0: sign in,  1: sign out
		String sessionControlFunction; 
		if(signIn){
			sessionControlFunction = "0";
		}else{
			sessionControlFunction = "1";
		}

		String serviceTeamNames = "";
		for (String serviceUnitName : serviceTeamNamesList) {			
			if (serviceTeamNames.equals(""))
				serviceTeamNames = serviceTeamNames + serviceUnitName;
			else
				serviceTeamNames = serviceTeamNames + ";" + serviceUnitName;
		}
		
		// add parameters for the control session
		String[] params = { sessionControlFunction, serviceTeamNames};
		dataToSend.setSessionControlParameters(params);

		// Send message
		sendMessage(context, dataToSend, "ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT", true);
	}

	/**
	 * Operation 51. The parameter order is name, location, display text, message text, alarm
	 * group.
	 */
	@Override
	public void sendManAloneMessage(Context context, String subscriberName,
			String location, ManAloneMessage msg) {
		// Create a basic XMLDataSet
		XMLDataSet dataToSend = XMLDataSet.CreateBasicXMLDataSet(context);
		// Add message type of TCP message
		dataToSend.setMessageType(eTcpXmlMessageType.SessionControl);
		// set the operation
		dataToSend.setSessionControlOperation("51");

		// add parameters for the control session
		String[] params = { subscriberName,/* params[0]: subscriber name*/
				location, /*params[1]: position */
				msg.getDisplayText(),
				msg.getMessageText(), 
				msg.getAlarmgroup() };
		dataToSend.setSessionControlParameters(params);

		// Send message
		sendMessage(context, dataToSend, "ACC.MobileGUI.ACTION_MAN_ALONE_MSG_SENT", true);
	}

	/**
	 * Sends a message, cares about the acknowledging
	 * 
	 * @param context
	 *            context in which we are running
	 * @param dataToSend
	 *            object that should be send to the server
	 * @param sendAction
	 *            action to perform when an acknowledge
	 * @param primary
	 *            indicates if to send it to the primary or secondary location
	 */
	private void sendMessage(Context context, XMLDataSet dataToSend,
			String sendAction, Boolean primary) {
		// -1 means no job ID. The extra is then omitted, and the receiver reads -1 as its default.
		sendMessage(context, dataToSend, sendAction, -1, primary);
		// debug code
		log("sendMessage", "Message sent", context);
	}

	/**
	 * Sends a message, cares about the acknowledging
	 * 
	 * @param context
	 *            context in which we are running
	 * @param dataToSend
	 *            object that should be send to the server
	 * @param sendAction
	 *            action to perform when an acknowledge
	 * @param jobID
	 *            the job ID
	 * @param isPrimary
	 *            indicates if to send it to the primary or secondary location
	 */
	private void sendMessage(Context context, XMLDataSet dataToSend,
			String sendAction, long jobID, boolean isPrimary) {
		// Convert the XMLDataSet to an XML-String
		String dataToSendAsString = XMLConverter.XmlDataSetToString(dataToSend);

		// Check if there is something keeping from sending the message
		boolean canSend = canSendMessage(context, dataToSendAsString,
				sendAction, isPrimary, dataToSend.isSenderMissing());

		// The sending state is only set when every check passed; a refused message was already
		// reported by canSendMessage.
		if (canSend) {
			// notify activities that its sending
			NewSettingsActivity.setIsSending(context, true,
					dataToSend.getTCPMessageType());

			// After we checked every prerequisite for the message to send, send
			// it
			sendMessage(context, dataToSendAsString, sendAction, jobID,
					isPrimary);
		}
	}

	/**
	 * Checks if there are potential problems with sending the message
	 * 
	 * @param context
	 *            context in which we are running
	 * @param dataToSendAsString
	 *            object that should be send to the server as String
	 * @param sendAction
	 *            action to perform when an acknowledge
	 * @param isPrimary
	 *            indicates if to send it to the primary or secondary location
	 * @param isSenderMissing
	 *            indicates if the serial no - and name is missing in the XML
	 * @return indicates if the message can be send
	 */
	private boolean canSendMessage(Context context,
			String dataToSendAsString, String sendAction, boolean isPrimary,
			boolean isSenderMissing) {
		// are the communication types activated?
		boolean canSend = true;

		// The order sets the reported reason. Both channels off is fatal and is checked first; TCP
		// off alone or a missing sender is reported as a retryable failure. Each refusal has
		// already broadcast its reason when false is returned.
		if (!CommunicationFactory.isTcpCommunicationEnabled(context)
				&& !CommunicationFactory.isSmsCommunicationEnabled(context)) {
			unableToSendBroadcast(
					context,
					isPrimary,
					sendAction,
					dataToSendAsString,
					eMessageEvent.messageSentFailedTcpConnectionAndSmsDeactivated);

			canSend = false;
		}// Check if TCP is activated as communication type
		else if (!CommunicationFactory.isTcpCommunicationEnabled(context)) {
			unableToSendBroadcast(context, isPrimary, sendAction,
					dataToSendAsString,
					eMessageEvent.messageSentFailedTcpConnectionDeactivated);

			canSend = false;
		} else if (isSenderMissing) {
			unableToSendBroadcast(context, isPrimary, sendAction,
					dataToSendAsString,
					eMessageEvent.messageSentFailedInvalidXmlSenderMissing);

			canSend = false;
		}
		return canSend;
	}

	/**
	 * Sends a broadcast signalling that the message could not be send
	 * 
	 * @param context
	 *            context in which we are running
	 * @param isPrimary
	 *            is the message to send to the primary address?
	 * @param sendAction
	 *            action to perform when an acknowledge
	 * @param dataToSendAsString
	 *            message to send as String
	 * @param failReason
	 *            indicates what was the reason for the fail
	 */
	private void unableToSendBroadcast(Context context, boolean isPrimary,
			String sendAction, String dataToSendAsString, eMessageEvent failReason) {
		// debug code
		log("unableToSendBroadcast",
				"An error occurred while sending TCP message.", context);

		// Create a broadcast, stating the message was not sent we can use it
		// for resending the message
		Intent sendFailedIntent = new Intent();
		// Restricts delivery to receivers in this app's package.
		sendFailedIntent.setPackage(context.getPackageName());

		// The job ID is not included, so a retry or report of this failure has no job ID.
		sendFailedIntent.putExtra(BUNDLE_TCP_SEND_ACTION, sendAction);
		sendFailedIntent.putExtra(BUNDLE_TCP_MESSAGE_PRIMARY, isPrimary);
		sendFailedIntent.putExtra(BUNDLE_TCP_SEND_MESSAGE_STRING,
				dataToSendAsString);

		// Only the three reasons passed by canSendMessage get an action; any other reason leaves
		// the broadcast without one.
		switch (failReason) {
		case messageSentFailedTcpConnectionDeactivated:
			// it is possible to send over SMS if it was not an "ack message
			sendFailedIntent.setAction(ACTION_TCP_MESSAGE_SENT_FAIL);
			break;
		case messageSentFailedTcpConnectionAndSmsDeactivated:
			// there is nothing that could be done to resend this message
			sendFailedIntent.setAction(ACTION_TCP_MESSAGE_SENT_FAIL_FATAL);
			break;
		case messageSentFailedInvalidXmlSenderMissing:
			sendFailedIntent.setAction(ACTION_TCP_MESSAGE_SENT_FAIL);
			break;
		default:
			break;
		}

		// Stored as Serializable; notifyMessageSent reads it back and casts it to eMessageEvent.
		sendFailedIntent.putExtra(BUNDLE_TCP_MESSAGE_SENT_FAIL_REASON,
				failReason);

		context.sendBroadcast(sendFailedIntent);
	}

	/**
	 * Sends a message, cares about the acknowledging
	 * 
	 * @param context
	 *            context in which we are running
	 * @param dataToSendAsString
	 *            object that should be send to the server as a String
	 * @param sendAction
	 *            action to perform when an acknowledge
	 * @param jobId
	 *            the current job ID
	 * @param isPrimary
	 *            indicates if to send it to the primary or secondary location
	 */
	private void sendMessage(Context context, String dataToSendAsString,
			String sendAction, long jobId, boolean isPrimary) {
		Intent sendMessageIntent = new Intent(context,
				TCPCommunicationHandlerService.class);
		sendMessageIntent.putExtra(BUNDLE_TCP_SEND_ACTION, sendAction);

		if (jobId != -1)
			sendMessageIntent.putExtra(BUNDLE_TCP_SEND_MESSAGE_JOB_ID, jobId);

		sendMessageIntent.putExtra(BUNDLE_TCP_SEND_MESSAGE_STRING,
				dataToSendAsString);
		sendMessageIntent.putExtra(BUNDLE_TCP_MESSAGE_PRIMARY, isPrimary);

		// Send it
		context.startService(sendMessageIntent);
	}

	/**
	 * A retry always goes to the secondary address with no job ID, and the sender check is not
	 * repeated. If this is refused too, the broadcast carries isPrimary false and the receiver's
	 * next retry goes over SMS.
	 */
	@Override
	public void resendMessage(Context context, Intent intent) {
		// get the message as a String
		String dataToSend = intent
				.getStringExtra(BUNDLE_TCP_SEND_MESSAGE_STRING);
		String sendAction = intent.getStringExtra(BUNDLE_TCP_SEND_ACTION);

		// resend to the secondary address
		boolean isPrimary = false;

		// Check if there is something keeping from sending the message
		boolean canSend = canSendMessage(context, dataToSend, sendAction,
				isPrimary, false);

		if (canSend) {
			// send the message
			sendMessage(context, dataToSend, sendAction, -1, isPrimary);

		}
	}

	/**
	 * Transforms the int-sent result into an eMessageEvent
	 * 
	 * @param sendResult
	 *            send result as integer
	 * @return send result as an eMessageEvent
	 */
	private eMessageEvent transformSentResult(int sendResult) {
		eMessageEvent event;
		switch (sendResult) {
		case SEND_SUCCESS:
			event = eMessageEvent.messageSent;
			break;
		default:
			event = eMessageEvent.messageSentFailed;
			break;
		}
		return event;
	}

	/**
	 * Debugging
	 */
	private void log(String methodName, String message, Context context) {
		// debug code
		ACCLogger logger = ACCLogger.GetInstance(context);
		logger.Log(eLogSeverity.INFO, TCPCOMMUNICATOR, methodName, message);
	}

}
