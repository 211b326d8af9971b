package de.ixmeTor.ACCApp.subscriber;

import android.content.Context;

import de.ixmeTor.ACCApp.enums.eMessageEvent;

/**
 * Listener for subscriber-state SMS traffic: one callback for a status the app sent, one for a
 * status received for a unit and subscriber id.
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
	 * Called if the app received a status-sms for a new subscriber-state for
	 * the given id.
	 * 
	 * @param serviceUnitID
	 *            the unit-id
	 * @param subscriberId
	 *            the side/subscriber-id
	 */
	void onNewSubscriberInformationReceived(String serviceUnitID, String subscriberId);
}
