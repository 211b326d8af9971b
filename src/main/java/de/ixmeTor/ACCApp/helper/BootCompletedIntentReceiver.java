package de.ixmeTor.ACCApp.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;

/**
 * Starts Communication components on start of Android
 * and adds SMS Message Receiver and TCP Message Receive
 * Service
 *
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent does nothing. SMS always gets true, while TCP gets the preference, which
		// defaults to false.
		if (intent != null) {
			boolean tcpConnectionOn = PreferenceManager
					.getDefaultSharedPreferences(context).getBoolean(
							"pref_communication_service_tcp", false);
			CommunicationFactory.startSmsService(context, true);
			CommunicationFactory.startTcpService(context, tcpConnectionOn);
		}
	}
}
