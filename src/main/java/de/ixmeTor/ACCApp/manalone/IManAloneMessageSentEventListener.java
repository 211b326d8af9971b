/*
 * Callback contract for being told that a man-alone message was sent, with its event type.
 */
package de.ixmeTor.ACCApp.manalone;

import android.content.Context;

import de.ixmeTor.ACCApp.enums.eMessageEvent;

public interface IManAloneMessageSentEventListener {
    void onManAloneMessageSent(Context context, eMessageEvent messageEvent);
}
