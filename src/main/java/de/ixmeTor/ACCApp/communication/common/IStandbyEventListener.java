package de.ixmeTor.ACCApp.communication.common;

import android.content.Context;

import de.ixmeTor.ACCApp.enums.eMessageEvent;

/**
 * onNewStandbyData is called both for standby changes and for service team data changes.
 */
public interface IStandbyEventListener
{
	/**
	 * Method is called if some standby was sent
	 * @param eventType
	 * @param context
	 */
	void onStandbySent(eMessageEvent eventType, Context context);

	/**
	 * Method is called if the standby are changed
	 * @param context
	 */
	void onNewStandbyData(Context context);
}
