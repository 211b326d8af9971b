package de.ixmeTor.ACCApp.communication.common;

import android.content.Context;
import android.content.Intent;

import de.ixmeTor.ACCApp.deadman.IDeadManEventListener;
import de.ixmeTor.ACCApp.enums.eDeadManResponse;
import de.ixmeTor.ACCApp.enums.eStatusType;
import de.ixmeTor.ACCApp.manalone.IManAloneMessageSentEventListener;
import de.ixmeTor.ACCApp.manalone.ManAloneMessage;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.subscriber.ISubscriberStateEventListener;

import java.util.ArrayList;

/**
 * implement this interface to add new communication type
 * a new communication must have an own message type in {@link de.ixmeTor.ACCApp.enums.eMessageType}
 */
public interface IACCCommunication
{

	/**
	 * If you register here, you get the new changed standby state
	 *
	 * @param listener
	 */
	void setOnStandbyEventListener(IStandbyEventListener listener, Context context);

	/**
	 * Remove Event from OnStandbyEvent
	 *
	 * @param listener
	 * @param context
	 */
	void removeOnStandbyEventListener(IStandbyEventListener listener, Context context);

    /**
	 * Method to get all service team data
	 */
	void updateServiceTeams(Context context);
	
	/**
	 * Method to get all service team data
	 */
	void updateServiceTeamsHermes(Context context);

	/**
	 * register to receive a message when it sent
	 *
	 * @param listener
	 */
	void setMessageSendListener(MessageSendListener listener, Context context);

	/**
	 * Remove Event from MessageSendListener
	 *
	 * @param listener
	 * @param context
	 */
	void removeMessageSendListener(MessageSendListener listener, Context context);

	/**
	 * Notify that deadman state was changed
	 *
	 * @param listener
	 * @param context
	 */
	void setOnDeadmanEventListener(IDeadManEventListener listener, Context context);

	/**
	 * Remove Event from OnDeadmanEvent
	 *
	 * @param listener
	 * @param context
	 */
	void removeOnDeadmanEventListener(IDeadManEventListener listener, Context context);

	/**
	 * Event is called, when a subscriber status message is received
	 *
	 * @param listener
	 * @param context
	 */
	void setOnSubscriberStatusEventListener(ISubscriberStateEventListener listener, Context context);
	
	/**
	 * Remove setOnSubscriberStatusEventListener
	 *
	 * @param listener
	 * @param context
	 */
	void removeOnSubscriberStatusEventListener(ISubscriberStateEventListener listener, Context context);

	/**
	 * This event is called, when a MAN-ALONE Message is sent
	 *
	 * @param listener
	 * @param context
	 */
	void setOnManAloneMessageSentEventListener(IManAloneMessageSentEventListener listener, Context context);

	/**
	 * Remove setOnManAloneMessageSentEventListener
	 *
	 * @param listener
	 * @param context
	 */
	void removeOnManAloneMessageSentEventListener(IManAloneMessageSentEventListener listener, Context context);

	/**
	 * Send method to set the users standby state
	 *
	 * @param context
	 * @param status
	 * @param serviceUnitID
	 * @param subscriberID
	 */
	void sendSetSubscriberStatus(Context context, eStatusType status, String serviceUnitID, String subscriberID);

	/**
	 * Send method to set the users standby state
	 *
	 * @param context
	 * @param status
	 */
	void sendSetSubscriberStatus(Context context, eStatusType status, ArrayList<String> serviceUnitIDs, String subscriberID);

	/**
	 * Method to send state of a single user
	 *
	 * @param context
	 */
	void sendSetSubscriberStatus(Context context, String status);
	
	/**
	 * Method to send subscriber state to the given recipients
	 *
	 * @param context
	 */
	void sendSetSubscriberStatusHermes(Context context, Boolean signIn, ArrayList<String> serviceTeamNames, String subscriberName);

	/**
	 * Method to get all subscriber stati
	 *
	 * @param context
	 */
	void sendGetSubscriberStatus(Context context);

	/**
	 * Start dead man monitor
	 *
	 * @param context
	 */
	void startDeadManMonitor(Context context, String subscriberID, String location, int time);

	/**
	 * Controls the DeadMan monitor
	 *
	 * @param context
	 * @param deadManResponse
	 */
	void controlDeadManMonitor(Context context, eDeadManResponse deadManResponse);

	/**
	 * Acknowledge message
	 *
	 * @param context
	 * @param message
	 * @param acknowledgeState
	 */
	void acknowledgeMessage(final Context context, Message message, int acknowledgeState);

	/**
	 * This method notifies, if some standby was sent
	 *
	 * @param result
	 */
	void notifyStandbySentEvent(int result, Context context);

	/**
	 * Notify listeners about new message
	 *
	 * @param context
	 */
	void notifyNewMessageReceived(Context context);
	
	/**
	 * notify listeners that deadman data was sent
	 *
	 * @param result
	 */
	void notifyDeadManDataSent(Context context, int result);

	/**
	 * Notify that service team data has been changed
	 *
	 * @param context
	 */
	void notifyNewServiceTeamDataEvent(Context context);

	/**
	 * notify changed subscriber stati
	 *
	 * @param context
	 * @param newStatus
	 * @param subscriberName
	 */
	void notifyNewSubscriberStatusDataEvent(Context context, String newStatus, String subscriberName);

	/**
	 * notify change subscribers stati when send
	 *
	 * @param context
	 * @param messageEvent
	 */
	void notifySubscriberStatusSent(Context context, int messageEvent);
	
	/**
	 * notify man alone was sent
	 *
	 * @param context
	 * @param messageEvent
	 */
	void notifyManAloneMessageSent(final Context context, int messageEvent);
	
	/**
	 * Resend message to service
	 *
	 * @param context
	 * @param intent
	 */
	void resendMessage(Context context, Intent intent);

	/**
	 * Send an MAN-ALONE message
	 *
	 * @param context
	 * @param subscriberName
	 * @param location
	 * @param manAloneMessage
	 */
	void sendManAloneMessage(Context context, String subscriberName,String location, ManAloneMessage manAloneMessage);

	/**
	 * notify about new message state
	 *
	 * @param messageId
	 * @param event
	 * @param context
	 */
	void notifyMessageSend(long messageId, int event, Context context);
}
