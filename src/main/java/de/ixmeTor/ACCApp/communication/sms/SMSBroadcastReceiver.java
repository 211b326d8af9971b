/*
 * Receives incoming SMS and the sent-result broadcasts of this app's own outgoing SMS, and passes
 * both on to SMSReceiverService as a new service intent. For an incoming SMS it first checks that
 * SMS communication is enabled. It then joins the PDU segments into one body and sorts the body by
 * its leading tag into message, update or data. Only when a type is found does it forward the SMS
 * and abort the ordered broadcast. For the sent-result actions, which are the ones SMSCommunicator
 * puts on its PendingIntents, it copies the broadcast result code, and for acknowledgements the
 * message id, into the service intent.
 */
package de.ixmeTor.ACCApp.communication.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eSMSType;
import de.ixmeTor.ACCApp.helper.ACCLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSBroadcastReceiver extends BroadcastReceiver {
	// The strings which are filled into the data parameter of the received intent.
	public static final String MESSAGE_KEY = "Message";
	/**
	 * Extra keys of the intent started for SMSReceiverService. SMS_TYPE_KEY carries the eSMSType
	 * ordinal, so reordering that enum changes what a stored number means.
	 */
	public static final String ADDRESS_KEY = "Address";
	public static final String SMS_TYPE_KEY = "smsType";

	/**
	 * Handles three groups of actions: incoming SMS, acknowledge sent-results, and the other
	 * sent-results. Any other action is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Check for received sms messages.
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") || intent.getAction().equals("android.intent.action.DATA_SMS_RECEIVED")) {
			// Create new instance of ACC Logger.
			ACCLogger logger = ACCLogger.GetInstance(context);
			// Checks if incoming SMS are accepted.
			if(!CommunicationFactory.isSmsCommunicationEnabled(context)) {
				// SMS communication is disabled, so the incoming SMS is discarded.
				String toast = context.getResources().getString(R.string.communicationServiceSmsDeactivatedIncoming);
				// Creates a toast with long duration, containing string above.
				Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
				// Returning here skips abortBroadcast, so the discarded SMS still reaches any
				// other receiver of the broadcast.
				logger.Log(eLogSeverity.WARNING, "SMSBroadcastReceiver", "onReceive", "Incoming SMS is discarded, because SMS communication is disabled.");
				// Nothing more to do.
				return;
			}
			// SMS communication is enabled.
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			
			// Retrieve sms content.
			Object[] pdus = (Object[]) bundle.get("pdus");
			// Initialize array of SmsMessage with incoming data.
			msgs = new SmsMessage[pdus.length];
			
			// The segments of a long SMS arrive together: their texts are joined, and the whole text
			// is matched once, after the last segment.
			String messageBody = null;
			// Each array entry is one PDU, meaning one segment of a possibly long SMS. All
			// segments are decoded, but classification runs once, on the last pass, when the body
			// is complete.
			for (int i = 0; i < msgs.length; i++) {
				// Create SMS message from PDU.
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				
				// Retrieve content of message.
				String segmentBody = msgs[i].getMessageBody();
				if (segmentBody != null) {
					// A null segment body is skipped without turning the result into "null...".
					// For example, segments "#DAab" and "c#x" join to "#DAabc#x". The body stays
					// null only if every segment has no text.
					messageBody = (messageBody == null ? "" : messageBody) + segmentBody;
				}
				// Every pass except the last stops here. This leaves msgs[i] pointing at the last
				// segment, whose originating address is later forwarded.
				if (i < msgs.length - 1) {
					continue;
				}
				
				//check if messageBody is null
				if(messageBody == null) {
					// Messagebody is null so this is probably a binary sms. Log warning and skip further processing.
					logger.Log(eLogSeverity.WARNING, "SMSBroadcastReceiver", "onReceive", "Message body of received SMS is null. Probably a binary SMS. Skipping SMS.");
				} else {
					//check which kind of messageBody is present
					//possible message bodies:
					//#NJ<MessageAcknowledgeID><SendTime><MobileID>#<Message> = Alarm
					//#NJ<MessageAcknowledgeID><SendTime>#<Message> = Info
					//#UJ<MessageAcknowledgeID> = Status update
					//#AJ<MessageAcknowledgeID> = Acknowledge status update
					
					// Create the required pattern.
					Pattern pattern_alarm_msg = Pattern.compile("#NJ([a-z|0-9]{32})([0-9]{13})([0-9]+)#(.*)");
					// Same prefix as the alarm pattern but without the trailing digits. It is only
					// tried when the alarm pattern did not match, and both give eSMSType.message.
					Pattern pattern_info_msg = Pattern.compile("#NJ([a-z|0-9]{32})([0-9]{13})#(.*)");
					
					// Requires "#UJ", 32 characters, 13 digits, optional digits, then "#" and any
					// text.
					Pattern pattern_status_update = Pattern.compile("#UJ([a-z|0-9]{32})([0-9]{13})([0-9]*)#(.*)");
					// Requires "#AJ", 32 characters, 13 digits and optional digits. It has no "#"
					// text part.
					Pattern pattern_acknowledge_status_update = Pattern.compile("#AJ([a-z|0-9]{32})([0-9]{13})([0-9]*)");
					
					// Like the update pattern, but with a tag "#EJ" and a tail of two texts
					// separated by ";".
					Pattern pattern_escalation_successful_msg = Pattern.compile("#EJ([a-z|0-9]{32})([0-9]{13})([0-9]*)#(.*);(.*)");
					
					// The weakest check, tried last: "#DA", letters or digits, then "#" and any
					// text.
					Pattern pattern_data_msg = Pattern.compile("#DA([a-z|0-9|A-Z]*)#(.*)");
					
					// Perform matching on content of message to figure out the message type.
					// Create Message-Matcher.
					Matcher matcherMsg = pattern_alarm_msg.matcher(messageBody);
					// Create Info-Matcher.
					Matcher matcherInfo = pattern_info_msg.matcher(messageBody);
					
					// Create Messageupdate-Matcher.
					Matcher matcherUpdate = pattern_status_update.matcher(messageBody);
					// Create Messageacknowledge-Matcher.
					Matcher matcherAcknowledge = pattern_acknowledge_status_update.matcher(messageBody);
					// Create Escalationstep-Matcher.
					Matcher matcherEscalation= pattern_escalation_successful_msg.matcher(messageBody);
					
					// Create Data-Matcher.
					Matcher matcherData = pattern_data_msg.matcher(messageBody);
					
					// Assume messagebody contains undefined data.
					eSMSType smsType = eSMSType.undefined;
					
					// Check the result of the matchers. If match, then kind of message is figured out.
					if(matcherMsg.find() || matcherInfo.find()) {
						// find() searches anywhere in the body, and || stops at the first match,
						// so message tags win over update and data tags. A body such as "#UJ..."
						// fails both NJ patterns and falls through to the update check.
						smsType = eSMSType.message;
					} else if(matcherUpdate.find() || matcherAcknowledge.find() || matcherEscalation.find()) {
						smsType = eSMSType.update;
					} else if(matcherData.find()) {
						// Anything that matches none of the patterns stays undefined. It is then
						// neither forwarded nor aborted, so other receivers still get it.
						smsType = eSMSType.data;
					}
					
					// Check if we could determine the SMS type.
					if(smsType != eSMSType.undefined) {
						// Create intent to start SMSReceiverService.
						Intent newIntent = new Intent(context, SMSReceiverService.class);
						// Set action of intent to action received from current sms intent.
						newIntent.setAction(intent.getAction());
						// Add the message text to the intent data.
						newIntent.putExtra(MESSAGE_KEY, messageBody);
						// Add address of the sender to the intent data.
						newIntent.putExtra(ADDRESS_KEY, msgs[i].getOriginatingAddress());
						// Add type of the SMS to the intent data.
						newIntent.putExtra(SMS_TYPE_KEY, smsType.ordinal());
						// Starts the SMSReceiverService with the above generated intent.
						context.startService(newIntent);
						// Stop broadcast chain.
						abortBroadcast();
					}
				}
			}
		} else if(intent.getAction().equals("ACC.MobileGUI.ACTION_SMS_POS_ACKNOWLEDGED_SENT") || intent.getAction().equals("ACC.MobileGUI.ACTION_SMS_NEG_ACKNOWLEDGED_SENT")) {
			// SMS positive or negative acknowledge.

			// Create intent to start SMSReceiverService.
			Intent newIntent = new Intent(context, SMSReceiverService.class);
			// Set action of intent to action received from current sms intent.
			newIntent.setAction(intent.getAction());
			// Add result code from broadcast as extra to the new intent
			newIntent.putExtra("Result", getResultCode());
			// Add MessageId as extra to the new intent
			newIntent.putExtra("MessageId", intent.getLongExtra("MessageId", -1));
			// Starts the SMSReceiverService with the above generated intent.
			context.startService(newIntent);
		} else if(intent.getAction().equals("ACC.MobileGUI.ACTION_DEADMAN_MSG_SENT") || intent.getAction().equals("ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT") ||
				intent.getAction().equals("ACC.MobileGUI.ACTION_SUBSCRIBER_STATUS_MSG_SENT") || intent.getAction().equals("ACC.MobileGUI.ACTION_MAN_ALONE_MSG_SENT")) {
			// SMS for standby state, subscriber status, man-alone or deadman message.

			// Create intent to start SMSReceiverService.
			Intent newIntent = new Intent(context, SMSReceiverService.class);
			// Set action of intent to action received from current sms intent.
			newIntent.setAction(intent.getAction());
			// Add result code from broadcast as extra to the new intent
			newIntent.putExtra("Result", getResultCode());
			// Starts the SMSReceiverService with the above generated intent.
			context.startService(newIntent);
		}
	}
}
