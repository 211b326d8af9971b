package de.ixmeTor.ACCApp.communication.tcp;

import android.content.Intent;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.MessageReceiverService;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageType;
import de.ixmeTor.ACCApp.enums.eTcpXmlMessageType;
import de.ixmeTor.ACCApp.helper.ACCErrorCodes;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.helper.XMLConverter;
import de.ixmeTor.ACCApp.helper.XMLDataSet;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.message.SessionControlData;

import java.util.ArrayList;
import java.util.Date;

/**
 * Receives XML messages delivered by intent and routes them by TCP message type to job,
 * session-control or update handling. Display and state changes are left to
 * MessageReceiverService.
 */
public class TCPReceiverService extends MessageReceiverService {

	private static final String TCP_RECEIVER_SERVICE = "TCPReceiverService";

	public void onStart(Intent receivedIntent, int startId) {
		super.onStart(receivedIntent, startId);

		if (receivedIntent == null) {
			log(eLogSeverity.SEVERE, "onStart()", "Intent is null in class TCPReceiverService");
			
		} else {

			if (receivedIntent.getAction().equalsIgnoreCase(
					"ACC.MobileGUI.ACTION_TCP_MESSAGE_RECEIVED")) {
				
				String xmlString = receivedIntent
						.getStringExtra("bundleTcpXmlString");
				// A missing primary flag counts as primary. The stored source address is therefore
				// "Primary" unless the sender passes false.
				boolean isPrimary = receivedIntent.getBooleanExtra("bundleTcpMessagePrimary", true);
				
				XMLDataSet xmlDataSet = XMLConverter.StringToXmlDataSet(xmlString, isPrimary);
				
				// A string that does not convert yields no dataset, and the intent is then dropped
				// without a log entry.
				if (xmlDataSet != null) {

					eTcpXmlMessageType messageType = xmlDataSet.getTCPMessageType();					
					// Job and Info share one path. Any other type reaching this switch is ignored.
					switch (messageType) {
					case Job:
					case Info:
						processJob(xmlDataSet);
						break;
					case SessionControl:
						processData(xmlDataSet);
						break;
					case Update:
						processUpdate(xmlDataSet);
						break;
					}
				}
			}
		}
	}

	private void processJob(XMLDataSet xmlDataSet) {
		// Wird aus onStart() aufgerufen, falls der Eingang einer neuen
		// Nachricht signalisiert wird

		// Entscheide, ob eAlarm (Job) oder Info

		boolean badMessage = false;

		int iconRessourceId = 0;
		eAcknowledgeState acknState = eAcknowledgeState.undefined;

		// Job messages need acknowledgement and Info messages are marked as not needing one. Each
		// type gets its own status-bar icon, which is passed on to super.processJob.
		if (xmlDataSet.getTCPMessageType().equals(eTcpXmlMessageType.Job)) {
			iconRessourceId = R.drawable.status_bar_meldung;

			// Setze aktuelle Meldung auf "nicht quittiert"
			acknState = eAcknowledgeState.notAcknowledged;
		} else if (xmlDataSet.getTCPMessageType().equals(
				eTcpXmlMessageType.Info)) {
			iconRessourceId = R.drawable.status_bar_infomeldung;

			// Setze aktuelle Meldung auf "keine Pflichtquittierung
			// noetig"
			acknState = eAcknowledgeState.noAcknowledgeRequired;
		} else {
			// Ohne gueltige TCP message type macht es keinen Sinn
			// weiterzumachen.
			badMessage = true;
		}

		// Rows are looked up by GUID, or by GUID and acknowledgement ID. Only the first match is
		// reused, so a repeat of a known job updates that row instead of adding a second one.
		if (!badMessage) {

			// Update Datensatz fuer diese Nachricht, falls dieser
			// bereits existiert.

			// Lese Datensatz/Datensaetze der gegebenen GUID und
			// Acknowledgement ID.

			ArrayList<Message> messages = DataAccessFactory.getDataAccess()
					.getMessagesByGuidOrGuidAndAcknId(this, xmlDataSet.getJobID(),
							xmlDataSet.getAcknID());

			Message newMessage = null;
			if (!messages.isEmpty()) {
				newMessage = messages.get(0);
			}

			// A new row takes its text and acknowledgement state from this message. Its receive
			// time is now, while its come time comes from the message timestamp.
			if (newMessage == null) {
				// Messages table does not yet contain an entry

				newMessage = new Message(xmlDataSet.getMessageText(),
						new Date(System.currentTimeMillis()), acknState);

				newMessage.setGuid(xmlDataSet.getJobID());
				newMessage.setMessageType(eMessageType.tcpMessage);
				newMessage.setComeTime(xmlDataSet.getTimeStampAsDate());
				newMessage.setAcknowledgeId(xmlDataSet.getAcknID());

				boolean isPrimary = xmlDataSet.getIsDestinationPrimary();
				if (isPrimary) {
					newMessage.setSrcAddress("Primary");
				} else {
					newMessage.setSrcAddress("Secondary");
				}

				DataAccessFactory.getDataAccess().createMessage(this, newMessage);

			} else {

				// Update the existing message
				newMessage.setReceivedTime(new Date(System.currentTimeMillis()));
				newMessage.setMessageType(eMessageType.tcpMessage);
				// An existing row keeps its text and come time and takes the state of its type again:
				// not acknowledged for a Job, no acknowledgement required for an Info.
				newMessage.setState(acknState);

				DataAccessFactory.getDataAccess().updateMessage(this, newMessage);
			}
			
			// Process the message for viewing
			super.processJob(newMessage, iconRessourceId);
		}
	}

	private void processData(XMLDataSet xmlDataSet) {
		log(eLogSeverity.INFO, "processData()", "started");

		if (xmlDataSet.getSessionControlOperation().equals(
				MSG_IDENTIFIER_SUBSCRIBER_STATUS)) {
			// Information about subscriber has been received

			String subscriberStatus = "";
			String subscriber = "";

			// Sequence 0 carries the status and any other sequence carries the subscriber. If
			// several non-zero entries arrive, the last one wins. A missing entry leaves an empty
			// string.
			for (SessionControlData sessionControlDataObj : xmlDataSet
					.getSessionControlData()) {

				if (sessionControlDataObj.getSequence() == 0) {
					subscriberStatus = sessionControlDataObj.getValue();
				} else {
					subscriber = sessionControlDataObj.getValue();
				}
			}

			updateSubscriberState(subscriberStatus, subscriber);

		} else if (xmlDataSet.getSessionControlOperation().equals(
				MSG_IDENTIFIER_STANDBY)) {
			// Information about subscribers currently on standby has been
			// received

			String[] subscribersStandby = new String[xmlDataSet
					.getSessionControlData().size()];

			// Each value goes to the slot given by its sequence, in an array sized to the entry
			// count. For example, three entries with sequences 0, 1 and 2 fill every slot. An
			// out-of-range sequence is logged and its slot stays null.
			for (SessionControlData sessionControlDataObj : xmlDataSet
					.getSessionControlData()) {

				int sequence = sessionControlDataObj.getSequence();
				if (sequence >= 0 && sequence < subscribersStandby.length) {
					subscribersStandby[sequence] = sessionControlDataObj
							.getValue();
				} else {
					log(eLogSeverity.WARNING, "processData()", "Received standby information with invalid sequence.");
				}
			}

			updateStandby(subscribersStandby);

		} else if (xmlDataSet.getSessionControlOperation().equals(
				MSG_IDENTIFIER_DEADMAN)) {
			// Information about deadman has been received

			String answerStatus = "";
			String monitoringID = "";

			// Same layout as the subscriber status: sequence 0 is the answer status and any other
			// sequence is the monitoring ID.
			for (SessionControlData sessionControlDataObj : xmlDataSet
					.getSessionControlData()) {

				if (sessionControlDataObj.getSequence() == 0) {
					answerStatus = sessionControlDataObj.getValue();
				} else {
					monitoringID = sessionControlDataObj.getValue();
				}
			}

			ACCLogger logger = ACCLogger.GetInstance(this);
			updateDeadmanMonitoring(answerStatus, monitoringID, logger);

		} else if (xmlDataSet.getSessionControlOperation().equals(
				MSG_IDENTIFIER_STANDBY_HERMES)) {
			updateStandbyHermes(xmlDataSet.getSessionControlData());

		} else if (xmlDataSet.getSessionControlOperation().equals(
				MSG_IDENTIFIER_MAN_ALONE)) {
			// Information about man alone states has been received
			ArrayList<SessionControlData> sessionControlData = xmlDataSet.getSessionControlData();
			
			// Exactly two entries are required. They are passed in list order, not by sequence.
			if(!sessionControlData.isEmpty() && sessionControlData.size() == 2){
				
				updateManAloneStatus(sessionControlData.get(0).getValue(), sessionControlData.get(1).getValue());
			
			} else {
				log(eLogSeverity.WARNING, TCP_RECEIVER_SERVICE, "Received man alone status information faulty.");
			}
		}
	}

	private void processUpdate(XMLDataSet xmlDataSet) {

		boolean removeAlarm = false;

		eAcknowledgeState acknowledgeState = null;

		// Any exception from reading the dataset or from the base update is caught and logged as a
		// warning, so one bad update does not end onStart.
		try {
			// Update application data...
			int updateReason = xmlDataSet.getMessageReason();
			String guid = xmlDataSet.getJobID();
			Date timeStamp = xmlDataSet.getTimeStampAsDate();
			int acknowledgementID = xmlDataSet.getAcknID();
			String updateText = xmlDataSet.getMessageText();
			String subscriber = xmlDataSet.getSubscriber();
			String subscriberAddress = xmlDataSet.getSubscriberAddress();

			// Reasons 279053 and 327429 set an acknowledgement state and keep the alarm. Reasons
			// 327664 and 327665 request removal with a null state. Any other reason passes null
			// and false.
			switch (updateReason) {
			case ACCErrorCodes.ESCRT_S_USER_ACK_COUNTED: // Job-take off
				// pos Quittierung
				acknowledgeState = eAcknowledgeState.posAcknowledgedWithFeedback;
				break;

			case ACCErrorCodes.JOB_S_FINISHEDOK: // Job-geschaeft abgeschlossen

				// Escalation successful
				acknowledgeState = eAcknowledgeState.escalationSuccessful;
				break;

			case ACCErrorCodes.JOB_S_CANCEL: // Job timeout, done by internal timer of escalation
				// service
			case ACCErrorCodes.JOB_S_USERCANCEL: // Job escalation successful, done by internal timer of
				// escalation service
				removeAlarm = true;
				break;
			}

			super.processUpdate(guid, timeStamp, acknowledgementID, updateText, subscriber, 
					subscriberAddress, acknowledgeState, removeAlarm);
			

		} catch (Exception e) {
			// Fehler im Zuge des Update
			log(eLogSeverity.WARNING, "processUpdate()", "Update failed: " + e);
		}
	}
	
private void log(eLogSeverity severity, String methodName, String message) {
		
		ACCLogger logger = ACCLogger.GetInstance(this);
		logger.Log(severity, TCP_RECEIVER_SERVICE, methodName, message);
	}


}
