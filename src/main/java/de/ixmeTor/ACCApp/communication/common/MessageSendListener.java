package de.ixmeTor.ACCApp.communication.common;

import de.ixmeTor.ACCApp.enums.eMessageEvent;

/**
 * The listener interface for receiving transmission events.
 * The class that is interested in processing an event
 * implements this interface, and the objects created
 * with that class is registered with a component using the
 * component's addListener method. When an event
 * occurs, that object's appropriate
 * method is invoked.
 *
 */
public interface MessageSendListener {
	
	
	/**
	 * On message send.
	 *
	 * @param messageID the message id
	 * @param messageEvent the message event
	 */
	void onMessageSend(long messageID, eMessageEvent messageEvent);
	
	
	/**
	 * On message received.
	 */
	void onMessageReceived();
}
