/*
 * Handles the intents that arrive at this SMS service: texts the app receives and the results of
 * SMS it has sent. onStart sorts each intent by action. Received texts go by their smsType extra
 * to processMessage, processUpdate or processData, which pick fields out with regular expressions
 * and pass them to the inherited processJob, processUpdate and update helpers. Send results update
 * the stored Message through DataAccessFactory where needed, then go to the SMS communication
 * object's notify methods. The service can only be started, never bound.
 */
package de.ixmeTor.ACCApp.communication.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.common.MessageReceiverService;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageType;
import de.ixmeTor.ACCApp.enums.eSMSType;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.message.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiverService extends MessageReceiverService
{
	/**
	 * Passed to ACCLogger as the class name in every log entry this service writes.
	 */
	private static final String SMS_RECEIVER_SERVICE = "SMSReceiverService";
	
	@Override
	public void onCreate()
	{
		super.onCreate();		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId)
	{
		// The parent's onStart runs before any dispatch here, for every intent, including a null
		// one.
		super.onStart(intent, startId);
		
		if(intent != null && intent.getAction() != null)
		{
			if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")
			|| intent.getAction().equals("android.intent.action.DATA_SMS_RECEIVED"))
			{
				String smsMessage = intent.getStringExtra("Message");
				// The sender passes the type as an ordinal, so an index outside eSMSType.values()
				// becomes undefined instead of throwing. An undefined type is logged below and
				// then dropped.
				int smsTypeIndex = intent.getIntExtra("smsType", eSMSType.undefined.ordinal());
				eSMSType[] smsTypes = eSMSType.values();
				eSMSType smsType = (smsTypeIndex >= 0 && smsTypeIndex < smsTypes.length) ? smsTypes[smsTypeIndex] : eSMSType.undefined;
				String smsAddress = intent.getStringExtra("Address");
				log(eLogSeverity.INFO,"onStart()","Message was received: " +smsMessage + " \n Type: " + smsType + " \n From: " + smsAddress);
								
				
				
				//Fallunterscheidung, ob es eine Meldung ist oder nur ein Update
				if(smsType == eSMSType.message)
				{
					processMessage(smsMessage, smsAddress);	
				}
				else if(smsType == eSMSType.update)
				{						
					processUpdate(smsMessage);
				}
				else if(smsType == eSMSType.data)
				{
					processData(smsMessage);
				}
			}
			else if(intent.getAction().equals("ACC.MobileGUI.ACTION_SMS_POS_ACKNOWLEDGED_SENT"))
			{
				// A missing MessageId reads as -1, which is still looked up and still reported
				// through notifyMessageSend.
				long messageId = intent.getLongExtra("MessageId", -1);
				// The default of 1 is not Activity.RESULT_OK (-1), so an intent without a Result
				// counts as a failed send.
				int result = intent.getIntExtra("Result", 1);
				if(result == Activity.RESULT_OK)
				{
					// The acknowledgement is written to the stored message only after the SMS has
					// gone out. The UI is told about the changed message before the send result is
					// reported.
					Message message = DataAccessFactory.getDataAccess().getMessage(this, messageId);
					if(message != null)
					{
						message.setAcknowledgedPositiv(this);
						DataAccessFactory.getDataAccess().updateMessage(this, message);
						CommunicationFactory.getSmsCommunication().notifyNewMessageReceived(this.getApplicationContext());
					}
				}
				// Called whatever the result, so listeners hear about failed sends too.
				CommunicationFactory.getSmsCommunication().notifyMessageSend(messageId, result, this.getApplicationContext());
			}
			else if(intent.getAction().equals("ACC.MobileGUI.ACTION_SMS_NEG_ACKNOWLEDGED_SENT"))
			{
				long messageId = intent.getLongExtra("MessageId", -1);
				int result = intent.getIntExtra("Result", 1);
				if(result == Activity.RESULT_OK)
				{
					Message message = DataAccessFactory.getDataAccess().getMessage(this, messageId);
					if(message != null)
					{
						message.setAcknowledgedNegativ(this);
						DataAccessFactory.getDataAccess().updateMessage(this, message);
						CommunicationFactory.getSmsCommunication().notifyNewMessageReceived(this.getApplicationContext());
					}
				}
				CommunicationFactory.getSmsCommunication().notifyMessageSend(messageId, result, this.getApplicationContext());
			}
			else if(intent.getAction().equals("ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT"))
			{
				// Same default as above: with no Result extra, the standby send is reported as not
				// OK.
				int result = intent.getIntExtra("Result", 1);
				CommunicationFactory.getSmsCommunication().notifyStandbySentEvent(result, this);
			}
			else if(intent.getAction().equals("ACC.MobileGUI.ACTION_DEADMAN_MSG_SENT"))
			{
				int result = intent.getIntExtra("Result", 1);
				CommunicationFactory.getSmsCommunication().notifyDeadManDataSent(this, result);
			}
			else if(intent.getAction().equals("ACC.MobileGUI.ACTION_SUBSCRIBER_STATUS_MSG_SENT"))
			{
				int result = intent.getIntExtra("Result", 1);
				CommunicationFactory.getSmsCommunication().notifySubscriberStatusSent(this, result);
			}
			else if(intent.getAction().equals("ACC.MobileGUI.ACTION_MAN_ALONE_MSG_SENT"))
			{
				int result = intent.getIntExtra("Result", 1);
				CommunicationFactory.getSmsCommunication().notifyManAloneMessageSent(this, result);
			}
		}
		else
		{
			log(eLogSeverity.SEVERE,"onStart()","Intent or intent action is null in class SMSReceiverService");
		}
	}

	/**
	 * Parses a "#NJ" text with a 32-character guid and a 13-digit timestamp, optionally followed
	 * by an acknowledge number. It then creates or refreshes the matching stored Message and hands
	 * it on to processJob. Text that fits neither pattern is logged and dropped.
	 */
	private void processMessage(String smsMessage, String srcAddress)
	{
		String guid = "";
		Date messageComeTime = null;
		// Stays 0 for info messages, and that 0 is what the lookup and the new Message receive.
		int acknId = 0;
		String messageText = "";
		eAcknowledgeState acknState = eAcknowledgeState.undefined;
		boolean badNewMessage = false;
		int iconRessourceId = 0;
		//TODO Patterns sollten private static gespeichert werden, so muss nicht jedesmal ein neues Pattern-Objekt erzeugt werden
		Matcher alarmMessageMatcher  = Pattern.compile("#NJ([a-z|0-9]{32})([0-9]{13})([0-9]+)#(.*)").matcher(smsMessage);
		// find() searches the whole text, so a match may start after leading characters.
		Matcher infoMessageMatcher  = Pattern.compile("#NJ([a-z|0-9]{32})([0-9]{13})#(.*)").matcher(smsMessage);
		
		// The alarm form is tried first because it is the only one with an acknowledge number
		// between the timestamp and '#'. For "#NJ<guid><13 digits>7#Fire", acknId becomes 7 and
		// the text becomes "Fire".
		if(alarmMessageMatcher.find())
		{
			guid = alarmMessageMatcher.group(1);
			// The 13 digits are read as epoch milliseconds; 13 digits always fit in a long.
			messageComeTime = new Date(Long.valueOf(alarmMessageMatcher.group(2)));
			// Digit runs too large for an int throw NumberFormatException here, and this method
			// does not catch it.
			acknId = Integer.valueOf(alarmMessageMatcher.group(3));
			messageText = alarmMessageMatcher.group(4);		
			acknState=eAcknowledgeState.notAcknowledged;
			iconRessourceId = R.drawable.status_bar_meldung;
			log(eLogSeverity.INFO,"processMessage()","Message interpreted as alarm: " + messageText);
		}
		else if(infoMessageMatcher.find())
		{
			guid = infoMessageMatcher.group(1);
			messageComeTime = new Date(Long.valueOf(infoMessageMatcher.group(2)));
			messageText = infoMessageMatcher.group(3);		
			acknState=eAcknowledgeState.noAcknowledgeRequired;
			iconRessourceId = R.drawable.status_bar_infomeldung;
			log(eLogSeverity.INFO,"processMessage()","Message interpreted as info: " + messageText);
		}
		else
		{
			log(eLogSeverity.WARNING,"processMessage()","Message interpreted as bad message: " + smsMessage);
			badNewMessage = true;
		}
		
		if(!badNewMessage)
		{
			// Only the first match is used if the lookup returns several messages.
			ArrayList<Message> messages = DataAccessFactory.getDataAccess().getMessagesByGuidOrGuidAndAcknId(this,guid,acknId);			

			Message newMessage = null;
			if(!messages.isEmpty())
			{
				newMessage = messages.get(0);
			}

			if(newMessage==null)
			{
				// A new message takes the current time as its received time and the timestamp from
				// the SMS as its come time.
				newMessage = new Message(messageText, new Date(System.currentTimeMillis()),acknState);
				newMessage.setGuid(guid);
				newMessage.setMessageType(eMessageType.smsMessage);
				newMessage.setComeTime(messageComeTime); 
				newMessage.setAcknowledgeId(acknId);
				newMessage.setSrcAddress(srcAddress);			
				DataAccessFactory.getDataAccess().createMessage(this, newMessage);
				log(eLogSeverity.INFO,"processMessage()","No corresponding message found. Created new: " + smsMessage);
			}
			else
			{
				// For a known message only the received time and the type change. Text, guid and
				// acknowledge state stay as stored.
				newMessage.setReceivedTime(new Date(System.currentTimeMillis()));
				newMessage.setMessageType(eMessageType.smsMessage);
				DataAccessFactory.getDataAccess().updateMessage(this, newMessage);
				log(eLogSeverity.INFO,"processMessage()","Corresponding message found. Updated message: " + smsMessage);
			}
			// Runs for both new and refreshed messages, with the icon chosen by the pattern that
			// matched.
			super.processJob(newMessage, iconRessourceId);		
		}
	}

	/**
	 * Sorts an update text into one of three kinds, which are tried in this order. "#UJ" marks a
	 * message as gone and keeps its trailing text. "#AJ" is a positive acknowledgement with
	 * feedback. "#EJ" is a successful escalation and carries a subscriber and an address split at
	 * a ';'.
	 */
	private void processUpdate(String smsMessage)
	{
		Matcher messageGoneMatcher = Pattern.compile("#UJ([a-z|0-9]{32})([0-9]{13})([0-9]*)#(.*)").matcher(smsMessage);
		Matcher userAcknowledgedMatcher = Pattern.compile("#AJ([a-z|0-9]{32})([0-9]{13})([0-9]*)").matcher(smsMessage);
		// Both groups are greedy, so the last ';' splits the two. "a;b;c" gives subscriber "a;b"
		// and address "c".
		Matcher escalationSuccessfulMatcher = Pattern.compile("#EJ([a-z|0-9]{32})([0-9]{13})([0-9]*)#(.*);(.*)").matcher(smsMessage);
		
		boolean didMatch = false;
		String guid = "";
		Date timestamp = null;
		// Stays -1 if nothing matches; parseAcknId also returns -1 when the number is missing.
		int acknId = -1;
		String updateText = "";
		String subscriber = "";
		String subscriberAddress = "";
		// Stays null for a gone message, whose acknowledge state is left unset here.
		eAcknowledgeState state = null;
		boolean isGone = false;
		
		if(messageGoneMatcher.find())
		{
			guid = messageGoneMatcher.group(1);
			timestamp = new Date(Long.valueOf(messageGoneMatcher.group(2)));
			acknId = parseAcknId(messageGoneMatcher.group(3));
			updateText = messageGoneMatcher.group(4);
			isGone = true;
			didMatch = true;
		}
		else if(userAcknowledgedMatcher.find())
		{
			guid = userAcknowledgedMatcher.group(1);
			timestamp = new Date(Long.valueOf(userAcknowledgedMatcher.group(2)));
			acknId = parseAcknId(userAcknowledgedMatcher.group(3));
			state =  eAcknowledgeState.posAcknowledgedWithFeedback;
			didMatch = true;
		}
		else if(escalationSuccessfulMatcher.find())
		{
			guid = escalationSuccessfulMatcher.group(1);
			timestamp = new Date(Long.valueOf(escalationSuccessfulMatcher.group(2)));
			acknId = parseAcknId(escalationSuccessfulMatcher.group(3));
			subscriber = escalationSuccessfulMatcher.group(4);
			subscriberAddress = escalationSuccessfulMatcher.group(5);
			state =  eAcknowledgeState.escalationSuccessful;
			didMatch = true;
		}
		else
		{
			log(eLogSeverity.WARNING,"processUpdate()","New update received which does not match: " + smsMessage);
		}
		
		if(didMatch)
		{
			super.processUpdate(guid, timestamp, acknId, updateText, subscriber, subscriberAddress, state, isGone);
		}
	}
	
	/**
	 * Returns -1 when the text is not a valid int. The patterns allow an empty digit run, so
	 * "#AJ<guid><ts>" yields "" and then -1 instead of throwing.
	 */
	private int parseAcknId(String acknId)
	{
		int intValue = -1;
		try
		{
			intValue = Integer.valueOf(acknId);
		}
		catch(NumberFormatException ex)
		{
			log(eLogSeverity.INFO,"parseAcknId","Could not parse acknowledge id string to int: "+acknId); 
		}
		return intValue;
	}
	
	private void processData(String smsMessage)
	{
		// The identifier may be empty. In that case it matches none of the known identifiers, and
		// the text is ignored without a log entry.
		Matcher dataMatcher = Pattern.compile("#DA([a-z|0-9|A-Z]*)#(.*)").matcher(smsMessage);
		if(dataMatcher.find())
		{
			String identifier = dataMatcher.group(1);
			String data = dataMatcher.group(2);
			
			if(identifier.equals(MSG_IDENTIFIER_STANDBY))
			{
				log(eLogSeverity.INFO,"processData()","Received standby msg:"+data); 
				// split(";") drops trailing empty parts, so "a;" yields one part, not two.
				String[] dataParts = data.split(";");
				updateStandby(dataParts);
			}
			else if(identifier.equals(MSG_IDENTIFIER_DEADMAN))
			{
				log(eLogSeverity.INFO,"processData()","Received deadman msg:"+data);
				String[] dataParts = data.split(";");
				// The deadman form needs at least two parts; any beyond the second are ignored.
				if(dataParts.length >= 2)
				{
					ACCLogger logger = ACCLogger.GetInstance(this);
					updateDeadmanMonitoring(dataParts[0], dataParts[1], logger);
				}
				else
				{
					log(eLogSeverity.WARNING,"processData()","Deadman SMS received; Invalid data: "+data);
				}
			}
			else if(identifier.equals(MSG_IDENTIFIER_SUBSCRIBER_STATUS))
			{
				String[] dataParts = data.split(";");
				// The subscriber and man-alone forms need exactly two parts. Three or more parts
				// are rejected as invalid.
				if(dataParts.length == 2)
				{
					updateSubscriberState(dataParts[0], dataParts[1]);
				}
				else
				{
					log(eLogSeverity.WARNING,"processData()","Subscriber Status SMS received; Invalid data: "+data);
				}
			}
			else if(identifier.equals(MSG_IDENTIFIER_MAN_ALONE))
			{
				String[] dataParts = data.split(";");
				if(dataParts.length == 2)
				{
					updateManAloneStatus(dataParts[0], dataParts[1]);
				}
				else
				{
					log(eLogSeverity.WARNING,"processData()","Man Alone SMS received; Invalid data: "+data);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null makes the service start-only; clients cannot bind to it.
		return null;
	}
	
	/**
	 * Always logs at WARNING, whatever the caller intended, and adds the throwable to the entry.
	 */
	private void log(String methodName, String message, Throwable e)
	{
		ACCLogger logger = ACCLogger.GetInstance(this);
		logger.Log(eLogSeverity.WARNING, SMS_RECEIVER_SERVICE, methodName, message, e);
	}
	
	private void log(eLogSeverity severity, String methodName, String message)
	{
		// The logger instance is fetched on every call instead of being kept in a field.
		ACCLogger logger = ACCLogger.GetInstance(this);
		logger.Log(severity,SMS_RECEIVER_SERVICE, methodName, message);
	}
}
