/*
 * Keeps one registry per kind of communication event and fans each event out to the listeners
 * registered for it. Each kind has a set method, a remove method and one or more notify methods
 * over the same list. A set method adds a listener only if the list does not already contain it. A
 * notify method walks its list in registration order and calls the callback on every entry,
 * writing one INFO log entry per listener through ACCLogger. Because the for-each loops use
 * ArrayList's fail-fast iterator, a callback must not register or remove listeners on this manager
 * while a notification is running.
 */
package de.ixmeTor.ACCApp.communication.common;

import android.content.Context;

import de.ixmeTor.ACCApp.deadman.IDeadManEventListener;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.manalone.IManAloneMessageSentEventListener;
import de.ixmeTor.ACCApp.subscriber.ISubscriberStateEventListener;

import java.util.ArrayList;

public class CommunicationListenerManager
{
	/**
	 * Listeners for received messages and per-message send state. Both notifyNewMessageReceived
	 * and notifyMessageSend iterate this list.
	 */
	protected ArrayList<MessageSendListener> messageEventListener = new ArrayList<MessageSendListener>();
	/**
	 * Standby listeners. notifyStandbySentEvent, notifyNewStandbyDataEvent and
	 * notifyNewServiceTeamDataEvent all dispatch through this list.
	 */
	protected ArrayList<IStandbyEventListener> standbyEventListener = new ArrayList<IStandbyEventListener>();
	protected ArrayList<IDeadManEventListener> deadmanEventListener = new ArrayList<IDeadManEventListener>();
	protected ArrayList<ISubscriberStateEventListener> subscriberStatusEventListener = new ArrayList<ISubscriberStateEventListener>();
	protected ArrayList<IManAloneMessageSentEventListener> manAloneMessageSentEventListeners = new ArrayList<IManAloneMessageSentEventListener>();
	/**
	 * Reassigned from ACCLogger.GetInstance on every log call, so it always holds the instance for
	 * the most recent context passed in.
	 */
	private ACCLogger logger;

    /**
     * Category string passed with every log entry this manager writes.
     */
    private static final String COMMUNICATOR = "Communicator";
	
	// Intents
    public static final String ACTION_SMS_POS_ACKNOWLEDGED_SENT = "ACC.MobileGUI.ACTION_SMS_POS_ACKNOWLEDGED_SENT";
    public static final String ACTION_SMS_NEG_ACKNOWLEDGED_SENT = "ACC.MobileGUI.ACTION_SMS_NEG_ACKNOWLEDGED_SENT";
    public static final String ACTION_DEADMAN_MSG_SENT = "ACC.MobileGUI.ACTION_DEADMAN_MSG_SENT";
    public static final String ACTION_SUBSCRIBER_STATUS_MSG_SENT = "ACC.MobileGUI.ACTION_SUBSCRIBER_STATUS_MSG_SENT";
    public static final String ACTION_CHANGE_STANDBY_STATE_SENT = "ACC.MobileGUI.ACTION_CHANGE_STANDBY_STATE_SENT";
    public static final String ACTION_MAN_ALONE_MSG_SENT = "ACC.MobileGUI.ACTION_MAN_ALONE_MSG_SENT";
	
	/**
	 * Set MessageSendListener
	 * 
	 * @param listener
	 * @param context
	 */
	public void setMessageSendListener(final MessageSendListener listener, Context context)
	{
		// contains compares with equals, so registering an equal listener a second time is ignored
		// and produces no log entry.
		if(!messageEventListener.contains(listener))
		{
			this.messageEventListener.add(listener);

            log("setMessageSendListener()", "", context);
		}
	}
	
	/**
	 * Remove MessageSendListener
	 * 
	 * @param listener
	 * @param context
	 */
	public void removeMessageSendListener(final MessageSendListener listener, Context context)
	{
		// Removing a listener that was never registered leaves the list unchanged but still writes
		// the log entry.
		this.messageEventListener.remove(listener);

        log("removeMessageSendListener()", "", context);
	}

	/**
	 * Set OnStandbyEventListener
	 * 
	 * @param listener
	 * @param context
	 */
	public void setOnStandbyEventListener(IStandbyEventListener listener,
			Context context)
	{
		// Same duplicate check as for message listeners, so a standby listener receives each event
		// once.
		if(!standbyEventListener.contains(listener))
		{
			this.standbyEventListener.add(listener);

            log("setOnStandbyEventListener()", "", context);
		}
	}

	/**
	 * Remove OnStandbyEventListener
	 * 
	 * @param listener
	 * @param context
	 */
	public void removeOnStandbyEventListener(IStandbyEventListener listener,
			Context context)
	{
		this.standbyEventListener.remove(listener);

        log("removeOnStandbyEventListener()", "", context);
	}

	public void setOnDeadmanEventListener(IDeadManEventListener listener,
		Context context)
	{
		// A repeat registration of the same dead man listener is skipped, which avoids double
		// notifications.
		if (!deadmanEventListener.contains(listener))
		{
			this.deadmanEventListener.add(listener);

            log("setOnDeadmanEventListener()", "", context);
		}
	}

	public void removeOnDeadmanEventListener(IDeadManEventListener listener,
		Context context)
	{
		this.deadmanEventListener.remove(listener);

        log("removeOnDeadmanEventListener()", "", context);
	}
	
	/**
	 * Set OnSubscriberStatusEventListener
	 * 
	 * @param listener
	 * @param context
	 */
	public void setOnSubscriberStatusEventListener(
			ISubscriberStateEventListener listener, Context context)
	{
		// Duplicate subscriber listeners are ignored here.
		if(!subscriberStatusEventListener.contains(listener))
		{
			this.subscriberStatusEventListener.add(listener);

            log("setOnSubscriberStatusEventListener()", "", context);
		}
	}
	
	/**
	 * Remove OnSubscriberStatusEventListener
	 * 
	 * @param listener
	 * @param context
	 */
	public void removeOnSubscriberStatusEventListener(
			ISubscriberStateEventListener listener, Context context)
	{
		this.subscriberStatusEventListener.remove(listener);

        log("removeOnSubscriberInformationEventListener()", "", context);
	}
	
	/**
	 * This event is called, when a MAN-ALONE Message is sent
	 * 
	 * @param listener
	 * @param context
	 */
	public void setOnManAloneMessageSentEventListener(
		IManAloneMessageSentEventListener listener, Context context)
	{

		// A repeat registration is skipped, so each man alone listener sees one callback per sent
		// message.
		if (!manAloneMessageSentEventListeners.contains(listener))
		{
			this.manAloneMessageSentEventListeners.add(listener);

            log("setOnManAloneMessageSentEventListener()", "", context);
		}
	}
	
	/**
	 * Remove OnManAloneMessageSentEventListener
	 * 
	 * @param listener
	 * @param context
	 */
	public void removeOnManAloneMessageSentEventListener(
		IManAloneMessageSentEventListener listener, Context context)
	{
		this.manAloneMessageSentEventListeners.remove(listener);

        log("RemoveOnManAloneMessageSentEventListener()", "", context);
	}

	/**
	 * Notify listeners about new message
	 * 
	 * @param context
	 */
	public void notifyNewMessageReceived(Context context)
	{
		// With no listeners registered nothing is called and nothing is logged. With three
		// listeners the loop makes three callbacks and writes three log entries.
		for (MessageSendListener messageSend : messageEventListener)
		{
			messageSend.onMessageReceived();
            log("notifyNewMessageReceived()", "", context);
		}
	}

	/**
	 * inform, that standby was sent
	 * 
	 * @param sentEvent
	 * @param context
	 */
	public void notifyStandbySentEvent(eMessageEvent sentEvent, Context context)
	{
		// The event value reaches every standby listener unchanged, together with the caller's
		// context.
		for (IStandbyEventListener standbySent : standbyEventListener)
		{
			standbySent.onStandbySent(sentEvent, context);

            log("notifyStandbySentEvent()", "", context);
		}
	}
	
	/**
	 * Notify about new change
	 * 
	 * @param context
	 */
	public void notifyNewStandbyDataEvent(Context context)
	{
		for (IStandbyEventListener standbyData : standbyEventListener)
		{
			standbyData.onNewStandbyData(context);

            log("notifyNewStandbyDataEvent()", "", context);
		}
	}
	
	/**
	 * Notify that service team data has updated
	 * 
	 * @param context
	 */
	public void notifyNewServiceTeamDataEvent(Context context)
	{
		// Service team updates go to the standby listeners.
		for (IStandbyEventListener standbyData : standbyEventListener)
		{
			// This calls the same onNewStandbyData callback as notifyNewStandbyDataEvent, so a
			// listener cannot tell the two events apart. Only the method name written to the log
			// differs.
			standbyData.onNewStandbyData(context);

            log("notifyNewServiceTeamDataEvent()", "", context);
		}
	}

	/**
	 * notify that dead man data was sent
	 * 
	 * @param context
	 * @param sentEvent
	 */
	public void notifyDeadManDataSent(Context context, eMessageEvent sentEvent)
	{
		// The context comes first and the sent event second here, which is the reverse of
		// notifyStandbySentEvent's parameter order.
		for (IDeadManEventListener deadMan : deadmanEventListener)
		{
			deadMan.onDeadManSent(context, sentEvent);

            log("notifyDeadManDataSent()", "", context);
		}
	}
	
	/**
	 * Notify listeners that new subscriber information was received
	 * 
	 * @param context
	 * @param newStatus
	 * @param subscriberName
	 */
	public void notifyNewSubscriberStatusDataEvent(Context context,
			String newStatus, String subscriberName)
	{
		// The context is used only for logging. Subscriber listeners receive just the new status
		// text and the subscriber name.
		for (ISubscriberStateEventListener information : subscriberStatusEventListener)
		{
            // Subscriber listeners get only the status and the name, not the context.
            information.onNewSubscriberInformationReceived(newStatus, subscriberName);

            log("notifyNewSubscriberStatusDataEvent()", "", context);
		}
	}
	
	/**
	 * Notify listeners that new subscriber status was send
	 * 
	 * @param context
	 * @param messageEvent
	 */
	public void notifySubscriberStatusSent(Context context,
			eMessageEvent messageEvent)
	{
		// The same listener list serves both received status data and sent status results, through
		// two different callbacks.
		for (ISubscriberStateEventListener informationSetSent : subscriberStatusEventListener)
		{
            informationSetSent.onSubscriberStatusSent(context, messageEvent);

            log("notifySubscriberStatusSent()", "", context);
		}
	}
	
	/**
	 * Notify listeners that man alone is sent
	 * 
	 * @param context
	 * @param messageEvent
	 */
	public void notifyManAloneMessageSent(Context context,
		eMessageEvent messageEvent)
	{
		// Each man alone listener gets the caller's context and the send result.
		for (IManAloneMessageSentEventListener manAloneMessageSent : manAloneMessageSentEventListeners)
		{
			manAloneMessageSent.onManAloneMessageSent(context, messageEvent);

            log("notifyManAloneMessageSent()", "", context);
		}
	}
	   
	/**
	 * notify send state changed
	 * 
	 * @param messageId
	 * @param event
	 * @param context
	 */
	public void notifyMessageSend(long messageId, eMessageEvent event, Context context)
	{
		// The message id lets each listener match this send state to a specific message. The event
		// value is passed on without any change.
		for (MessageSendListener messageSent : messageEventListener)
		{
			messageSent.onMessageSend(messageId, event);

            log("notifyMessageSend()", "", context);
		}
	}

    private void log(String method, String message, Context context)
    {
        // The logger is looked up again with the current context before every entry rather than
        // cached once.
        logger = ACCLogger.GetInstance(context);
        logger.Log(eLogSeverity.INFO, COMMUNICATOR, method, message);
    }
}
