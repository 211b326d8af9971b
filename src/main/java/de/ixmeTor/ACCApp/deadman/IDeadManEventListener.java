/*
 * Single-method callback contract that hands a listener a context together with a message event.
 */
package de.ixmeTor.ACCApp.deadman;

import android.content.Context;

import de.ixmeTor.ACCApp.enums.eMessageEvent;

/**
 * Listener for deadman events.
 */
public interface IDeadManEventListener {
	void onDeadManSent(Context context, eMessageEvent messageEvent);
}
