package de.ixmeTor.ACCApp.communication.tcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.activities.DialogActivity;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.message.Message;

/**
 * Routes the TCP broadcasts of this app. Received messages go to TCPReceiverService, failed sends
 * are retried or reported, and fatal failures and successes are reported to the listeners.
 */
public class TCPBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Handle a received TCP message
		if (action.equals(TCPCommunicator.ACTION_TCP_MESSAGE_RECEIVED)) {
			// Start an intent to handle this message
			Intent startTCPReceiverService = new Intent(context,
					TCPReceiverService.class);

			String xmlAsString = intent
					.getStringExtra(TCPCommunicator.BUNDLE_TCP_XML_STRING);
			// A missing flag counts as primary here, while the failure branch below defaults to
			// secondary.
			boolean isPrimary = intent.getBooleanExtra(
					TCPCommunicator.BUNDLE_TCP_MESSAGE_PRIMARY, true);

			startTCPReceiverService.putExtra(
					TCPCommunicator.BUNDLE_TCP_XML_STRING, xmlAsString);
			startTCPReceiverService.putExtra(
					TCPCommunicator.BUNDLE_TCP_MESSAGE_PRIMARY, isPrimary);
			startTCPReceiverService
					.setAction(TCPCommunicator.ACTION_TCP_MESSAGE_RECEIVED);

			// The XML string and flag are forwarded under the same action and keys, so
			// TCPReceiverService reads them as they were received.
			context.startService(startTCPReceiverService);
		}

		// A message could not be sent due to an error
		// -> Retry it, unless it was a message to acknowledge
		else if (action
				.equals(TCPCommunicator.ACTION_TCP_MESSAGE_SENT_FAIL)) {
			String sendAction = intent
					.getStringExtra(TCPCommunicator.BUNDLE_TCP_SEND_ACTION);
			// acknowledgement messages are not resent, only reported
			if (sendAction
					.equals("ACC.MobileGUI.ACTION_SMS_NEG_ACKNOWLEDGED_SENT")
					|| sendAction
							.equals("ACC.MobileGUI.ACTION_SMS_POS_ACKNOWLEDGED_SENT")) {
				// With the FAIL action, notifyMessageSent takes the result from the fail reason
				// extra, so the listener sees why the acknowledgement was not sent.
				notifyMessageSent(context, intent);
				return;
			}

			// Retry sending the message based on the desired destination
			boolean isPrimary = intent.getBooleanExtra(
					TCPCommunicator.BUNDLE_TCP_MESSAGE_PRIMARY, false);
			// If it should be sent to the primary TCP address ->
			// re-send Message
			if (isPrimary) {
				// TCPCommunicator.resendMessage always retries with isPrimary false, so a second
				// failure arrives here as secondary and goes to SMS.
				CommunicationFactory.getTcpCommunication().resendMessage(
						context, intent);
			}
			// Otherwise it should be send over SMS
			else if (!isPrimary) {
				CommunicationFactory.getSmsCommunication().resendMessage(
						context, intent);
			}
		}

		// A message could not be sent and there is no alternative way
		// to send it
		// -> Notify that message is not sent
		else if (action
				.equals(TCPCommunicator.ACTION_TCP_MESSAGE_SENT_FAIL_FATAL)) {
			notifyMessageSent(context, intent);
		} else if (action
				.equals(TCPCommunicator.ACTION_TCP_MESSAGE_SENT_SUCC)) {
			notifyMessageSent(context, intent);
		}
	}

	/**
	 * Notifies the upper layer, that a message was sent
	 * 
	 * @param context
	 *            context in which we are running
	 * @param intent
	 *            intent containing the data
	 */
	private void notifyMessageSent(Context context, Intent intent) {
		String action = intent.getAction();
		// onReceive only calls this with SUCC, FAIL or FAIL_FATAL, so the last branch is only a
		// fallback.
		eMessageEvent result;
		// get the sent result
		if (action.equals(TCPCommunicator.ACTION_TCP_MESSAGE_SENT_SUCC))
			result = eMessageEvent.messageSent;
		else if (action
				.equals(TCPCommunicator.ACTION_TCP_MESSAGE_SENT_FAIL)
				|| action
						.equals(TCPCommunicator.ACTION_TCP_MESSAGE_SENT_FAIL_FATAL))
			result = (eMessageEvent) intent
					.getSerializableExtra(TCPCommunicator.BUNDLE_TCP_MESSAGE_SENT_FAIL_REASON);
		else
			result = eMessageEvent.messageSentFailed;

		try{
		// get what kind of message was sent
		String sendAction = intent
				.getStringExtra(TCPCommunicator.BUNDLE_TCP_SEND_ACTION);
		// result is an eMessageEvent, so these calls reach the eMessageEvent overloads and skip
		// the int-to-event mapping in TCPCommunicator. An unmatched sendAction notifies no one.
		TCPCommunicator communication = CommunicationFactory
				.getTcpCommunication();
		// What kind of action was triggered
		if (sendAction.equals("ACC.MobileGUI.ACTION_DEADMAN_MSG_SENT")) {
			communication.notifyDeadManDataSent(context, result);
		} else if (sendAction
				.equals("ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT")) {
			communication.notifyStandbySentEvent(result, context);

			Intent startDialogIntent = new Intent(context,
					DialogActivity.class);
			String dialogTitle;
			String dialogMessage = "";
			if (result.equals(eMessageEvent.messageSent))
				dialogTitle = context.getResources().getString(
						R.string.messageSendSuccShortMessage);
			else
				dialogTitle = context.getResources().getString(
						R.string.messageSendFailedShortMessage);

			startDialogIntent.putExtra(DialogActivity.BUNDLE_TITLE, dialogTitle);
			startDialogIntent.putExtra(DialogActivity.BUNDLE_MESSAGE,
					dialogMessage);

			// This flag is required when starting an activity from a receiver context, which is
			// not an Activity.
			startDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startDialogIntent);
		} else if (sendAction
				.equals("ACC.MobileGUI.ACTION_SUBSCRIBER_STATUS_MSG_SENT")) {
			communication.notifySubscriberStatusSent(context, result);
		} else if (sendAction
				.equals("ACC.MobileGUI.ACTION_SMS_POS_ACKNOWLEDGED_SENT")) {
			// get the message id of the message to acknowledge
			long messageId = intent.getLongExtra(
					TCPCommunicator.BUNDLE_TCP_SEND_MESSAGE_JOB_ID, -1);

			// Failure broadcasts carry no job ID, so messageId is -1 in that case. The listener is
			// notified in every case, but the stored message changes only on messageSent.
			if (result.equals(eMessageEvent.messageSent)) {
				Message message = DataAccessFactory.getDataAccess()
						.getMessage(context, messageId);
				if (message != null) {
					// Mark message as acknowledged
					message.setAcknowledgedPositiv(context);
					// Update the message in the database
					DataAccessFactory.getDataAccess().updateMessage(context,
							message);
				}
			}
			communication.notifyMessageSend(messageId, result, context);
		} else if (sendAction
				.equals("ACC.MobileGUI.ACTION_SMS_NEG_ACKNOWLEDGED_SENT")) {
			// get the message id of the message to acknowledge
			long messageId = intent.getLongExtra(
					TCPCommunicator.BUNDLE_TCP_SEND_MESSAGE_JOB_ID, -1);

			if (result.equals(eMessageEvent.messageSent)) {
				Message message = DataAccessFactory.getDataAccess()
						.getMessage(context, messageId);
				if (message != null) {
					// Mark message as acknowledged
					message.setAcknowledgedNegativ(context);
					// Update the message in the database
					DataAccessFactory.getDataAccess().updateMessage(context,
							message);
				}
			}
			communication.notifyMessageSend(messageId, result, context);
		} else if (sendAction
				.equals("ACC.MobileGUI.ACTION_MAN_ALONE_MSG_SENT")) {
			communication.notifyManAloneMessageSent(context, result);
		}
		} catch (ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
	}
}
