/*
 * Hands out the message transports for each message type, reads from the app's default shared
 * preferences whether each transport is switched on, and starts or stops the matching Android
 * service. getCommunication and isCommunicationEnabled both branch on the same two message types
 * and delegate to the per-type methods. Each communicator is built on its first request and kept
 * in a static field, so every later caller in the process shares that same object.
 */
package de.ixmeTor.ACCApp.communication.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.ixmeTor.ACCApp.communication.sms.SMSCommunicator;
import de.ixmeTor.ACCApp.communication.sms.SMSReceiverService;
import de.ixmeTor.ACCApp.communication.tcp.TCPCommunicationHandlerService;
import de.ixmeTor.ACCApp.communication.tcp.TCPCommunicator;
import de.ixmeTor.ACCApp.enums.eMessageType;

/**
 * This class provide access to the configured communication
 */
public class CommunicationFactory
{
	/**
	 * Shared SMS communicator. It stays null until getSmsCommunication first runs, and later calls
	 * return the same instance.
	 */
	static SMSCommunicator smsCommunication;
	static TCPCommunicator tcpCommunication;

	public static IACCCommunication getCommunication(eMessageType messageTyp)
	{
		if (messageTyp == eMessageType.smsMessage)
		{
			return getSmsCommunication();
		}
		else if (messageTyp == eMessageType.tcpMessage)
		{
			return getTcpCommunication();
		}
		// Any message type other than SMS or TCP has no transport here, so callers get null and
		// must check for it.
		return null;
	}

	public static SMSCommunicator getSmsCommunication()
	{
		if (smsCommunication == null)
		{
			smsCommunication = new SMSCommunicator();
		}
		return smsCommunication;
	}

	public static TCPCommunicator getTcpCommunication()
	{
		if (tcpCommunication == null)
		{
			tcpCommunication = new TCPCommunicator();
		}

		return tcpCommunication;
	}

	public static boolean isSmsCommunicationEnabled(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as false, so SMS counts as disabled until the preference has been
		// set.
		return sharedPrefs.getBoolean("pref_communication_service_sms", false);
	}

	public static boolean isTcpCommunicationEnabled(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getBoolean("pref_communication_service_tcp", false);
	}
	
	public static void startTcpService(Context context, boolean enable)
	{
		// The same explicit intent serves both branches, so enable selects between starting and
		// stopping one named service.
		Intent tcpCommunicationIntent = new Intent(context, TCPCommunicationHandlerService.class);

		if (enable)
		{
			context.startService(tcpCommunicationIntent);
		}
		else
		{
			context.stopService(tcpCommunicationIntent);
		}
	}
	
	public static void startSmsService(Context context, boolean enable)
	{
		Intent smsCommunicationIntent = new Intent(context, SMSReceiverService.class);

		if (enable)
		{
			context.startService(smsCommunicationIntent);
		}
		else
		{
			context.stopService(smsCommunicationIntent);
		}
	}
	
	public static boolean isCommunicationEnabled(Context context, eMessageType messageTyp)
	{
		if (messageTyp == eMessageType.smsMessage)
		{
			return isSmsCommunicationEnabled(context);
		}
		else if (messageTyp == eMessageType.tcpMessage)
		{
			return isTcpCommunicationEnabled(context);
		}
		
		// Unrecognised message types are treated as disabled rather than raising an error.
		return false;
	}
}
