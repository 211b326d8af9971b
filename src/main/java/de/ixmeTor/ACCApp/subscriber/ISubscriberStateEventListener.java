package de.ixmeTor.ACCApp.subscriber;

import android.content.Context;

import de.ixmeTor.ACCApp.enums.eMessageEvent;

/**
 * Listener for subscriber-state SMS traffic: one callback for a status the app sent, one for a
 * status received with the subscriber's name.
 */
public interface ISubscriberStateEventListener {

	/**
	 * Called if the app sent a status-sms for a new subscriber-state.
	 * 
	 * @param context
	 *            the context
	 * @param status
	 *            the message event of the sent status
	 */
	void onSubscriberStatusSent(Context context, eMessageEvent status);

	/**
	 * Called if the app received a status-sms for a new subscriber-state.
	 * 
	 * @param newStatus
	 *            the new subscriber-state
	 * @param subscriberName
	 *            the subscriber's name
	 */
	void onNewSubscriberInformationReceived(String newStatus, String subscriberName);
}
