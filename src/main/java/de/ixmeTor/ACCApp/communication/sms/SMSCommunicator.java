/*
 * Sends this app's commands and acknowledgements as text SMS and turns the send results into
 * eMessageEvent notifications for the listeners held by CommunicationListenerManager. Commands go
 * to the number stored under "pref_acc_number" as "#DR<code>(<params>)" through sendSMS. Before
 * sending, sendSMS checks that SMS communication is enabled and that the number is set. Each send
 * attaches a PendingIntent whose action SMSBroadcastReceiver turns into a service intent carrying
 * the result code. The notify overrides map that code through transformSentResult. When sendSMS
 * does not hand a text over, the caller reports RESULT_ERROR_GENERIC_FAILURE at once, because no
 * sent broadcast will come.
 */
package de.ixmeTor.ACCApp.communication.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.common.CommunicationListenerManager;
import de.ixmeTor.ACCApp.communication.common.IACCCommunication;
import de.ixmeTor.ACCApp.enums.eDeadManResponse;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eStatusType;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.helper.XMLConverter;
import de.ixmeTor.ACCApp.helper.XMLDataSet;
import de.ixmeTor.ACCApp.manalone.ManAloneMessage;
import de.ixmeTor.ACCApp.message.Message;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Class to manage sms communication for ACC-Mobile app.
 * Provides methods to invoke ACTION_..._SENT events (by sending a broadcast via pending intent)
 * and notifies the registered listeners about the result of sending.
 */
public class SMSCommunicator extends CommunicationListenerManager implements IACCCommunication {

	/**
	 * Source name written into every log entry of this class.
	 */
	private static final String SMS_COMMUNICATOR = "SMSCommunicator";
	
	// Read singleton object from SMSManager class.
	private SmsManager smsManager = SmsManager.getDefault();
	
	/**
	 * Method to acknowledge a defined messageId with the given acknowledgeCode.
	 * @param context
	 * Context which should be used for the pending intent and logging.
	 * @param message
	 * Message which should be acknowledged.
	 * @param acknowledgeCode
	 * Code which should be send for current "message". 0 equals negative, any other value positive.
	 */
	@Override
	public void acknowledgeMessage(Context context, Message message, int acknowledgeCode) {
		// Create sendIntent with action to execute (SMS_POS_ACKNOWLEDGED_SENT or SMS_NEG_ACKNOWLEDGED_SENT) and context as parameter.
		Intent sendIntent;
		// Only 0 counts as negative. For example, 1 and -1 both send the positive action. The code
		// itself is also written into the text, e.g. "#AJ(<id>,1)". This method calls
		// sendTextMessage directly to the message's source address, so the enabled and number
		// checks of sendSMS do not apply here.
		if (acknowledgeCode == 0)  // Negative acknowledgement
			sendIntent = new Intent("ACC.MobileGUI.ACTION_SMS_NEG_ACKNOWLEDGED_SENT");
		else  // Positive acknowledgement
			sendIntent = new Intent("ACC.MobileGUI.ACTION_SMS_POS_ACKNOWLEDGED_SENT");
		
		// Add messageId to SendIntent as extra. This is needed to notify all listeners correctly.
		sendIntent.putExtra("MessageId", message.getId());
		// Create pendingIntent by changing sendIntent + current context into a pendingIntent.
		// The message id as request code keeps the pending intents of messages acknowledged one after
		// the other apart, each with its own id.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, (int) message.getId(), sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Build up message text, which should be send.
		// #AJ(<MessageAcknowledgeId>,<AcknowledgeCode>)
		String messageText = "#AJ(" + message.getAcknowledgeId() + "," + acknowledgeCode + ")";

		// Send message.
		smsManager.sendTextMessage(message.getSrcAddress(), null, messageText, sentPI, null);
		// Log Sent SMS.
		log(context, eLogSeverity.INFO, "acknowledgeMessage()", "sendSMS: " + messageText);
	}

	/**
	 * Joins the IDs with ";" and delegates to the String overload. For example, ["A","B","C"]
	 * becomes "A;B;C", and an empty list gives "".
	 */
	@Override
	public void sendSetSubscriberStatus(Context context, eStatusType status, ArrayList<String> serviceUnitIDs, String subscriberID) {
		// Join the service unit IDs with ";".
		String serviceUnits = "";
		for(String serviceUnitID : serviceUnitIDs) {
			// The test is on the joined text, not on the index. So ["", "B"] gives "B" with no
			// leading ";", because the text is still empty when "B" arrives.
			if(serviceUnits.equals("")) {
				serviceUnits += serviceUnitID;
			} else {
				serviceUnits += ";" + serviceUnitID;
			}
		}
			
		sendSetSubscriberStatus(context, status, serviceUnits, subscriberID);
	}
	
	@Override
	public void sendSetSubscriberStatus(Context context, eStatusType status, String serviceUnitID, String subscriberID) {
		// Build up message text, which should be send.
		String messageText = "#DR";
		messageText += "12(";
		// The status is sent as its ordinal, so the enum order is part of the text. For example,
		// "#DR12(S1,1,A;B)".
		messageText += subscriberID + "," + status.ordinal() + "," + serviceUnitID + ")";
		
		// Create pending intent which is broadcast after sending the text message.
		Intent sendIntent = new Intent("ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT");
		// Request code 0 and the same action give back the same PendingIntent on every call.
		// FLAG_UPDATE_CURRENT keeps that PendingIntent and only replaces extras, which this intent
		// does not carry.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Boolean result = sendSMS(context, messageText, sentPI);
		
		// If the SMS could not be sent, notify the listeners about the failure.
		if(result == false) {
			// Through transformSentResult this code becomes messageSentFailed for the standby
			// listeners. The log line below still runs whether or not the SMS was handed over.
			notifyStandbySentEvent(SmsManager.RESULT_ERROR_GENERIC_FAILURE, context);
		}
		
		// Log Sent SMS.
		log(context, eLogSeverity.INFO, "sendSetSubscriberStatus()", "sendSMS: " + messageText);
	}

	@Override
	public void updateServiceTeams(Context context) {
		// Build up message text, which should be send.
		String messageText = "#DR";

		// Produces "#DR11()". It has no parameters and shares the standby action, so its result
		// reaches the same listeners as a subscriber-status change.
		messageText += "11(";
		messageText += ")";
		
		// Create pending intent which is broadcast after sending the text message.
		Intent sendIntent = new Intent("ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT");
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Boolean result = sendSMS(context, messageText, sentPI);
		
		// If the SMS could not be sent, notify the listeners about the failure.
		if(result == false) {
			notifyStandbySentEvent(SmsManager.RESULT_ERROR_GENERIC_FAILURE, context);
		}
		
		// Log Sent SMS.
		log(context, eLogSeverity.INFO, "updateServiceTeams()", "sendSMS: " + messageText);
	}

	/**
	 * Method to start a DeadMan monitor request with subscriber, location and delay.
	 * @param context Context which should be used for starting the intent.
	 * @param subscriberID ID of the subscriber.
	 * @param locationID Location of the mobile.
	 * @param delay Delay of the monitor.
	 */
	@Override
	public void startDeadManMonitor (Context context, String subscriberID, String locationID, int delay) {
		// Build up message text, which should be send.
		String messageText = "#DR";

		messageText += "21(";
		// For example, subscriber "S1", location "L2" and delay 30 give "#DR21(S1,L2,30)".
		messageText += subscriberID + "," + locationID + "," + delay + ")";
		
		// Create pending intent which is broadcast after sending the text message.
		Intent sendIntent = new Intent("ACC.MobileGUI.ACTION_DEADMAN_MSG_SENT");
		// All dead-man texts share this action, so start, stop and restart results arrive as one
		// kind of event.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Boolean result = sendSMS(context, messageText, sentPI);
		
		// If the SMS could not be sent, notify the listeners about the failure.
		if(result == false) {
			notifyDeadManDataSent(context, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		}
		
		// Log Sent SMS.
		log(context, eLogSeverity.INFO, "startDeadManMonitor()", "sendSMS: " + messageText);
	}

	/**
	 * Method to stop a running DeadMan monitor request or restart an ongoing request of monitoring.
	 * @param context Context which should be used for starting the intent.
	 * @param controlCode eDeadManResponse the type of dead man action which should be done.
	 */
	@Override
	public void controlDeadManMonitor(Context context, eDeadManResponse controlCode) {
		// Build up message text, which should be send.
		String messageText = "#DR";

		// The current monitoring ID is read from the private "DeadMan" preferences. When no ID is
		// stored it is "", which gives "#DR22()" or "#DR23()".
		SharedPreferences pref = context.getSharedPreferences("DeadMan", Context.MODE_PRIVATE);
		String currentMonitoringID = pref.getString("DeadManMonitoringID","");
		
		switch(controlCode) {
			case Stop:
				messageText += "22(" + currentMonitoringID + ")";
				break;
			case Restart:
				messageText += "23(" + currentMonitoringID + ")";
				break;
			// For any other control code the text stays just "#DR", and that text is still passed
			// to sendSMS.
			default:
				break;
		}
		
		// Create pending intent which is broadcast after sending the text message.
		Intent sendIntent = new Intent("ACC.MobileGUI.ACTION_DEADMAN_MSG_SENT");
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Boolean result = sendSMS(context, messageText, sentPI);
		
		// If the SMS could not be sent, notify the listeners about the failure.
		if(result == false) {
			notifyDeadManDataSent(context, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		}
		
		// Log Sent SMS.
		log(context, eLogSeverity.INFO, "controlDeadManMonitor()", "sendSMS: " + messageText);
	}

	/**
	 * Method to set the subscriber status.
	 * @param context Context which should be used for starting the intent.
	 * @param statusCode Subscriber status code.
	 */
	@Override
	public void sendSetSubscriberStatus(Context context, String statusCode) {
		// Build up message text, which should be send.
		String messageText = "#DR";

		messageText += "31(";
		// The status code is inserted as given, e.g. "#DR31(<statusCode>)".
		messageText += statusCode + ")";
		
		// Create pending intent which is broadcast after sending the text message.
		Intent sendIntent = new Intent("ACC.MobileGUI.ACTION_SUBSCRIBER_STATUS_MSG_SENT");
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Boolean result = sendSMS(context, messageText, sentPI);
		
		// If the SMS could not be sent, notify the listeners about the failure.
		if(result == false) {
			notifySubscriberStatusSent(context, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		}
		
		// Log Sent SMS.
		log(context, eLogSeverity.INFO, "setSubscriberStatus()", "sendSMS: " + messageText);
	}

	/**
	 * Method to get the subscriber status.
	 * @param context Context which should be used for starting the intent.
	 */
	@Override
	public void sendGetSubscriberStatus(Context context) {
		// Build up message text, which should be send.
		String messageText = "#DR";

		// Produces "#DR32()". It shares the subscriber-status action with the set request above.
		messageText += "32(";
		messageText += ")";
		
		// Create pending intent which is broadcast after sending the text message.
		Intent sendIntent = new Intent("ACC.MobileGUI.ACTION_SUBSCRIBER_STATUS_MSG_SENT");
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Boolean result = sendSMS(context, messageText, sentPI);
		
		// If the SMS could not be sent, notify the listeners about the failure.
		if(result == false) {
			notifySubscriberStatusSent(context, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		}
		
		// Log Sent SMS.
		log(context, eLogSeverity.INFO, "getSubscriberStatus()", "sendSMS: " + messageText);
	}

	/**
	 * Method to send a man-alone message with subscriber name, location and message data.
	 * @param context Context which should be used for starting the intent.
	 * @param subscriberName Name of the subscriber.
	 * @param location Location of the mobile.
	 * @param manAloneMessage ManAloneMessage with additional data about the mobile.
	 */
	@Override
	public void sendManAloneMessage(Context context,	String subscriberName, String location, ManAloneMessage manAloneMessage) {
		// Build up message text, which should be send.
		String messageText = "#DR";

		messageText += "51(";
		// Five comma-separated fields in this fixed order. The values are inserted as they are.
		messageText += subscriberName + "," + location + "," + manAloneMessage.getDisplayText() + ","
				+ manAloneMessage.getMessageText() + "," + manAloneMessage.getAlarmgroup() + ")";
		
		// Create pending intent which is broadcast after sending the text message.
		Intent sendIntent = new Intent("ACC.MobileGUI.ACTION_MAN_ALONE_MSG_SENT");
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Boolean result = sendSMS(context, messageText, sentPI);
		
		// If the SMS could not be sent, notify the listeners about the failure.
		if(result == false) {
			notifyManAloneMessageSent(context, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		}
		
		// Log Sent SMS.
		log(context, eLogSeverity.INFO, "sendManAloneMessage()", "sendSMS: " + messageText);
	}
	
	/**
	 * Method to send a sms with a given text message.
	 * @param context Context which should be used for starting the intent.
	 * @param messageText The text which should be send via intent.
	 * @return Boolean value describing if the SMS was handed over for sending.
	 */
	private Boolean sendSMS(Context context, String messageText, PendingIntent pendingIntent) {
		// Stays false unless a send method of SmsManager is reached, so true means handed over,
		// not delivered.
		Boolean result = false;
		// Retrieve application preferences.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Two checks run in order: first the enabled check, then the number check. A failing check
		// shows a toast and logs, without sending.
		try {
			// Checks if SMS communication is enabled.
			if(!CommunicationFactory.isSmsCommunicationEnabled(context)) {
				// SMS communication is disabled, so nothing is sent.
				String toast = context.getResources().getString(R.string.communicationServiceSmsDeactivated);
				// Creates a toast with short duration, containing string above.
				Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
				// Log this event.
				log(context, eLogSeverity.INFO, "sendSMS()", "SMS communication is deactivated. Toast shown.");
			} else {
				// The default "" makes a missing key look the same as an empty value.
				if (settings.getString("pref_acc_number", "").isEmpty()) { // If element is not set (ignoring null value)
					// Get string from resource which should shown in toast activity. In this case: "ACC Number is missing in settings."
					String toast = context.getResources().getString(R.string.accNumberMissing);
					// Creates a toast with short duration, containing string above.
					Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
					// Log this event.
					log(context, eLogSeverity.INFO, "sendSMS()", "ACC Number missing. Toast shown.");
				} else {
					// A text longer than one SMS goes in several parts; the last part reports the result.
					if (SmsMessage.calculateLength(messageText, false)[0] > 1) {
						// The first element of calculateLength is the number of SMS the text
						// needs. Above 1, the text is split into parts.
						ArrayList<String> parts = smsManager.divideMessage(messageText);
						// One slot per part: null for every part but the last, which gets the
						// caller's PendingIntent. For example, 3 parts give [null, null, sentPI],
						// so exactly one sent broadcast comes back for the whole text.
						ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(Collections.nCopies(parts.size() - 1, (PendingIntent) null));
						sentIntents.add(pendingIntent);
						smsManager.sendMultipartTextMessage(settings.getString("pref_acc_number", ""), null, parts, sentIntents, null);
					} else {
						smsManager.sendTextMessage(settings.getString("pref_acc_number", ""),  // ACC number
								null,                                      // SMC number
								messageText,                               // Message text
								pendingIntent,                             // PendingIntent for SENT
								null);
					}
					result = true;
				}
			}
		} catch (NullPointerException e) {  // Element is not set
			/* Get string from resource which should shown in toast activity. In this case: "ACC Number is missing in settings." */
			String toast = context.getResources().getString(R.string.accNumberMissing);
			/* Creates a toast with short duration, containing string above. */
			Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
			/* Log this event. */
			log(context, eLogSeverity.INFO, "sendSMS()", "ACC Number missing. Toast shown." + e);
		}
		
		return result;
	}
	
	/**
	 * Method to transform the result of a sent-broadcast (by intent-callback) into a eMessageEvent.
	 * @param intentResultCode Intent result code retrieved from broadcast intent callback.
	 * @return eMessageEvent according to success of sending.
	 */
	private eMessageEvent transformSentResult(int intentResultCode) {
		eMessageEvent event;
		
		// Switch on resultCode.
		switch (intentResultCode)
		{
			// A successful send reports Activity.RESULT_OK as its result code.
			case Activity.RESULT_OK:
				// Message sent.
				event = eMessageEvent.messageSent;
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				// Failed because of unspecified error.
				event = eMessageEvent.messageSentFailed;
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				// Failed because no network service is available.
				event = eMessageEvent.messageSentFailedNoService;
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				// Failed because radio was explicitly turned off.
				event = eMessageEvent.messageSentFailedRadioOff;
				break;
			// Any code not listed, including ones such as RESULT_ERROR_NULL_PDU, ends as the same
			// event as a generic failure.
			default:
				// Default failure.
				event = eMessageEvent.messageSentFailed;
		}
		
		// Return the event.
		return event;
	}
	
	// Override of CommunicationListenerManager notify methods to transform resultCodes to eMessageEvent.
	/**
	 * Method to notify all standby listeners.
	 * @param intentResultCode Intent result code retrieved from broadcast intent callback.
	 * @param context Context which should be used for starting/stopping the service.
	 */
	@Override
	public void notifyStandbySentEvent(int intentResultCode, Context context) {
		// Transform the result code to a eMessageEvent.
		eMessageEvent event = transformSentResult(intentResultCode);
		
		// Call the call in the parent class and let him notify all listeners.
		super.notifyStandbySentEvent(event, context);
	}
	
	/**
	 * Method to notify all deadman listeners.
	 * @param context Context which should be used for starting/stopping the service.
	 * @param intentResultCode Intent result code retrieved from broadcast intent callback.
	 */
	@Override
	public void notifyDeadManDataSent(Context context, int intentResultCode) {
		// Transform the result code to a eMessageEvent.
		eMessageEvent event = transformSentResult(intentResultCode);
		
		// Call the call in the parent class and let him notify all listeners.
		super.notifyDeadManDataSent(context, event);
	}
	
	/**
	 * Method to notify all listeners which have registered a listener.
	 * @param context Context which should be used for starting/stopping the service.
	 * @param intentResultCode Intent result code retrieved from broadcast intent callback.
	 */
	@Override
	public void notifySubscriberStatusSent(Context context, int intentResultCode) {
		// Transform the result code to a eMessageEvent.
		eMessageEvent event = transformSentResult(intentResultCode);
		
		// Call the call in the parent class and let him notify all listeners.
		super.notifySubscriberStatusSent(context, event);
	}
	
	/**
	 * Method to notify all listeners which have registered a listener.
	 * @param context Context which should be used for starting/stopping the service.
	 * @param intentResultCode Intent result code retrieved from broadcast intent callback.
	 */
	@Override
	public void notifyManAloneMessageSent(Context context, int intentResultCode) {
		// Transform the result code to a eMessageEvent.
		eMessageEvent event = transformSentResult(intentResultCode);
		
		// Call the call in the parent class and let him notify all listeners.
		super.notifyManAloneMessageSent(context, event);
	}
	
	/**
	 * Method to notify all listeners which have registered a listener.
	 * @param context Context which should be used for starting/stopping the service.
	 * @param intentResultCode Intent result code retrieved from broadcast intent callback.
	 */
	@Override
	public void notifyMessageSend(long messageId, int intentResultCode, Context context) {
		// Transform the result code to a eMessageEvent.
		eMessageEvent event = transformSentResult(intentResultCode);
		
		// Call the call in the parent class and let him notify all listeners.
		super.notifyMessageSend(messageId, event, context);
	}

	/**
	 * Does nothing, so callers get no sent event and no log entry from this communicator.
	 */
	@Override
	public void sendSetSubscriberStatusHermes(Context context, Boolean signIn, ArrayList<String> serviceUnitNames, String subscriberName) {
		// This communicator doesn't support this operation.
	}

	/**
	 * Does nothing, so no listener is notified.
	 */
	@Override
	public void updateServiceTeamsHermes(Context context) {
		// This communicator doesn't support this operation.
		
	}
	
	/**
	 * Rebuilds a command that was meant for the TCP channel as an SMS. The operation and
	 * parameters come from the XML in "bundleTcpSendMessageString", and the sent action comes from
	 * "bundleTcpSendMessageActionOnMsgAckn".
	 */
	@Override
	public void resendMessage(Context context, Intent intent) {
		// Build up message text, which should be send.
		String messageText = "#DR";

		// Recreate XML data of the TCP message, deserialize operation and parameters and recreate plain text message.
        String xmlMessage = intent.getStringExtra("bundleTcpSendMessageString");
        XMLDataSet xmlSendMessage = XMLConverter.StringToXmlDataSet(xmlMessage, true);
		
        String operation = xmlSendMessage.getSessionControlOperation();
		String[] parameters = xmlSendMessage.getSessionControlParameters();
		
		// Append operation to message text.
		messageText += operation;
		
		// Append parameters to message text.
		messageText += "(";
		// Parameters are joined with "," and no trailing comma. For example, operation "21" with
		// ["S1","L2","30"] gives "#DR21(S1,L2,30)", and an empty array gives "#DR21()".
		for (int i = 0; i < parameters.length; i++) {
			if (i < parameters.length-1) {  // Join parameters with ","
				messageText += parameters[i] + ",";
			} else {
				messageText += parameters[i];
			}
		}
		messageText += ")";
		
		// Create pending intent which is broadcast after sending the text message.
		String actionOnResending = intent.getStringExtra("bundleTcpSendMessageActionOnMsgAckn");
		// Reusing the stored action sends the SMS result to the same receiver branch and listeners
		// as the original TCP command. SMSBroadcastReceiver only forwards the four dead-man,
		// standby, subscriber-status and man-alone actions.
		Intent sendIntent = new Intent(actionOnResending);
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Boolean result = sendSMS(context, messageText, sentPI);

		// If the SMS could not be sent, notify the listeners about the failure.
		if (result == false) {
		    // Find out which notify method to call and provide the context and as result which send-method failed.
		    if (actionOnResending.equals("ACC.MobileGUI.ACTION_MAN_ALONE_MSG_SENT")) {
		        notifyManAloneMessageSent(context, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            } else if (actionOnResending.equals("ACC.MobileGUI.ACTION_SUBSCRIBER_STATUS_MSG_SENT")) {
                notifySubscriberStatusSent(context, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            } else if (actionOnResending.equals("ACC.MobileGUI.ACTION_DEADMAN_MSG_SENT")) {
                notifyDeadManDataSent(context, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            } else if (actionOnResending.equals("ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT")) {
                notifyStandbySentEvent(SmsManager.RESULT_ERROR_GENERIC_FAILURE, context);
			} else {
                // For any other action only a warning is written, and no listener hears of the
                // failure.
                log(context, eLogSeverity.WARNING, "resendMessage", "No valid TCP message to be resent as SMS.");
            }
		}

		// Log message.
		log(context, eLogSeverity.INFO, "resendMessage()", "sendSMS: " + messageText);
	}

    /* Method for easier logging with this communicator. */
	private void log(Context context, String methodName, String message, Throwable e) {
		ACCLogger logger = ACCLogger.GetInstance(context);
		// This overload always logs at WARNING and attaches the throwable.
		logger.Log(eLogSeverity.WARNING, SMS_COMMUNICATOR, methodName, message, e);
	}

	/* Method for easier logging with this communicator. */
	private void log(Context context, eLogSeverity severity, String methodName, String message) {
		ACCLogger logger = ACCLogger.GetInstance(context);
		// The caller chooses the severity; all entries carry the same class name as source.
		logger.Log(severity, SMS_COMMUNICATOR, methodName, message);
	}
}
