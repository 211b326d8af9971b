/*
 * Posts status-bar notifications through the system NotificationManager, with optional vibration
 * and either a sound service or a text-to-speech service, depending on user preferences. The four
 * shorter notifyUser overloads fill in defaults and all end in the nine-argument notifyUser, which
 * builds the Notification, starts any audio, attaches a tap intent and posts it. The integer ID
 * passed in has three uses: it is the notification slot for notify and cancel, the PendingIntent
 * request code, and the key that selects which preference decides whether the notification makes
 * sound. notifyUserOngoing posts without any audio, cancelNotifyUserOngoing removes a notification
 * by ID, and stopAcusticSignal tells both audio paths to stop.
 */
package de.ixmeTor.ACCApp.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;

public class UserInformer
{
	/**
	 * Posting again with the same ID replaces the earlier notification in that slot; only the
	 * first five IDs map to an acoustic-signal preference.
	 */
	public final static int MESSAGE_NEW_ID = 1000;
	public final static int MESSAGE_GONE_ID = 1001;
	public final static int MESSAGE_INFO_ID = 1002;
	public final static int STANDBY_DATA_NOTIFY_ID = 1003;
	public final static int SUBSCRIBER_STATE_DATA_NOTIFY_ID = 1004;
	public final static int DEADMAN_DATA_NOTIFY_ID = 1005;
	public final static int PRIMARY_CONNECTION_STATE = 1009;
	public final static int SECONDARY_CONNECTION_STATE = 1010;
	public final static int UNKOWN_MESSAGE_ID = -1;
	/**
	 * Extra key under which a long message ID is handed to the text-to-speech or sound service
	 * instead of text.
	 */
	public final static String KEY_MESSAGE_ID = "key_message_id";
	/**
	 * Extra key for stop requests sent to the text-to-speech service; its value is a message ID,
	 * or -1 for no specific message.
	 */
	public final static String KEY_STOP_MESSAGE_ID = "key_stop_message_id";

	public static void notifyUser(	Context context,
									String notificationText,
									String notificationDetailsText,
									long timeStamp,
									int iconRessourceId,
									String textToSpeechExtraID,
									int notifyID) 
	{
		// Always posts with messageID 0 and a fresh empty Intent.
		UserInformer.notifyUser(context, notificationText, notificationDetailsText, timeStamp, iconRessourceId, textToSpeechExtraID, 0, new Intent(), notifyID);
		
	}

	/**
	 * Same as the overload above, but with the caller's intent.
	 */
	public static void notifyUser(	Context context,
			String notificationText, 
			String notificationDetailsText,
			long timeStamp,
			int iconRessourceId,
			String textToSpeechExtraID,
			Intent notificationIntent,
			int notifyID) 
	{
		// A messageID of 0 means no ID extra is sent; the services receive text or nothing.
		UserInformer.notifyUser(context, notificationText, notificationDetailsText, timeStamp, iconRessourceId, textToSpeechExtraID, 0, notificationIntent, notifyID);
	}
	
	public static void notifyUser(	Context context,
								   	String notificationText,
								   	long timeStamp,
								   	int iconRessourceId,
								   	Intent notificationIntent,
								   	int notifyID) 
	{
		// With the fixed key "key_notification" and text-to-speech enabled, the service gets the
		// notification text plus an empty details string under that key.
		UserInformer.notifyUser(context, notificationText, "", timeStamp, iconRessourceId, "key_notification", 0, notificationIntent, notifyID);
	}
	
	public static void notifyUser(	Context context,
									String notificationText,
									long timeStamp,
									int iconRessourceId,
									String textToSpeechExtraID,
									long messageID,
									Intent notificationIntent,
									int notifyID) 
	{
		// Keeps messageID, so a caller passing the KEY_MESSAGE_ID constant can have the service
		// look the message up by ID instead of reading text.
		UserInformer.notifyUser(context, notificationText, "", timeStamp, iconRessourceId, textToSpeechExtraID, messageID, notificationIntent, notifyID);
	}
	
	/**
	 * zeigt eine notification an
	 * startet notification sound (oder text2speech), falls das akustische Signal aktiviert ist
	 * @param Context context - activity context
	 * @param String notificationText - text 
	 * @param long timeStamp - time stamp 
	 * @param notificationIntent - notification intent
	 * @param int notifyID - id der notification
	 */
	public static void notifyUser(	Context context, 
									String notificationText, 
									String notificationDetailsText, 
									long timeStamp, 
									int iconRessourceId,
									Intent notificationIntent,
									int notifyID) 
	{
		// An empty text-to-speech key sends this overload down the plain-sound path even when
		// text-to-speech is enabled.
		UserInformer.notifyUser(context, notificationText, notificationDetailsText, timeStamp, iconRessourceId, "", 0, notificationIntent, notifyID);
	}
	
	/**
	 * zeigt eine notification an
	 * startet notification sound (oder text2speech), falls das akustische Signal aktiviert ist
	 * @param Context context - activity context
	 * @param String notificationText - text 
	 * @param String notificationDetailsText - text 
	 * @param long timeStamp - time stamp 
	 * @param notificationIntent - notification intent
	 * @param int notifyID - id der notification
	 * @param long messageID 
	 */
	public static void notifyUser(Context context, String notificationText, String notificationDetailsText, long timeStamp, int iconRessourceId, String textToSpeechExtraID, long messageID, Intent notificationIntent, int notifyID) 
	{
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(context);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Icon, ticker text and time shown when the notification is posted.
		Notification messageNotification = new Notification(iconRessourceId, notificationText, timeStamp);
		// Auto-cancel removes the notification when tapped; insistent makes its audio repeat until
		// it is cancelled or opened.
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		messageNotification.flags |= Notification.FLAG_INSISTENT;
		
		//color format : color = 0xARGB 
		messageNotification.ledARGB = 0xffff0000; // Color.RED
		// Red LED blinking 500 ms on, 500 ms off.
		messageNotification.ledOffMS = 500;
		messageNotification.ledOnMS = 500;
		
		// Clearing defaults and setting a one-entry zero pattern leaves the notification silent
		// and still; only DEFAULT_VIBRATE may be added back below, while audio comes from the
		// started services.
		messageNotification.defaults = 0;
		long[] noVibration = new long[] {0};
		messageNotification.vibrate = noVibration;
		
		// Returns false for any ID outside the five mapped ones, so those notifications neither
		// vibrate nor start a service.
		if(checkAcusticSignalEnabled(context, notifyID) == true)
		{			
			//setze vibrieren
			if(settings.getBoolean("pref_vibrate_on_notification", true) == true)
				messageNotification.defaults |= Notification.DEFAULT_VIBRATE;
			
			// Text-to-speech is off unless the user enabled it; the empty-key overload never
			// reaches this branch.
			boolean textToSpeech = settings.getBoolean("pref_texttospeech_enable", false);
			if(textToSpeech == true && textToSpeechExtraID != "")
			{
				Intent serviceIntent = new Intent(context.getApplicationContext(), TextToSpeechService.class);
				
				// The ID path applies only when the key is the KEY_MESSAGE_ID constant itself and
				// messageID is non-zero; otherwise the service gets both texts joined by three
				// spaces.
				if(textToSpeechExtraID == KEY_MESSAGE_ID && messageID != 0)
					serviceIntent.putExtra(textToSpeechExtraID, messageID);
				else
					serviceIntent.putExtra(textToSpeechExtraID, notificationText + "   " + notificationDetailsText);
				// The service is started before the notification is posted, so audio can begin
				// even if posting fails below.
				context.startService(serviceIntent);
				
			}
			else
			{
				// Fallback sound service; it receives a message ID only when one is non-zero.
				Intent service = new Intent(context, PlayNotificationSoundService.class);
				if(messageID != 0)
					service.putExtra(KEY_MESSAGE_ID, messageID);
				context.startService(service);
			}
		}
			
		// Without an intent, no title, details or tap action are set on the notification.
		if(notificationIntent != null)
		{			
			// The request code is notifyID, so each ID has its own PendingIntent;
			// FLAG_UPDATE_CURRENT overwrites the extras of an earlier one with the same ID, e.g. a
			// second MESSAGE_NEW_ID notification replaces the first one's tap extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
			messageNotification.setLatestEventInfo(context, notificationText, notificationDetailsText, contentIntent);
		}

		try 
		{
			// Posting errors are caught and shown as a short toast; already-started audio is not
			// stopped.
			notificationManager.notify(notifyID, messageNotification);
		}
		catch (Exception e) 
		{
			Toast.makeText(context, "Error: \n " + context.getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Posts without vibration or any service start. When isPermanent is true, the notification is
	 * ongoing and cannot be cleared by the user, so it stays until cancelNotifyUserOngoing is
	 * called with the same ID.
	 */
	public static void notifyUserOngoing(	Context context, 
										String notificationText, 
										String notificationDetailsText, 
										long timeStamp, 
										int iconRessourceId,
										Intent notificationIntent,
										int notifyID,
										boolean isPermanent) 
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification messageNotification = new Notification(iconRessourceId, notificationText, timeStamp);
		if (isPermanent) {
			messageNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			messageNotification.flags |= Notification.FLAG_NO_CLEAR;
		}
		else {
			messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
			messageNotification.flags |= Notification.FLAG_INSISTENT;
			messageNotification.ledARGB = 0xffff0000; // Color.RED
			messageNotification.ledOffMS = 500;
			messageNotification.ledOnMS = 500;
		}
		
		messageNotification.ledARGB = 0xffff0000; // Color.RED
		messageNotification.ledOffMS = 500;
		messageNotification.ledOnMS = 500;
		
		// As in notifyUser, defaults are cleared and vibration is a zero pattern, so this
		// notification is silent.
		messageNotification.defaults = 0;
		long[] noVibration = new long[] {0};
		messageNotification.vibrate = noVibration;
		
		if(notificationIntent != null)
		{			
			PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
			messageNotification.setLatestEventInfo(context, notificationText, notificationDetailsText, contentIntent);
		}

		try 
		{
			notificationManager.notify(notifyID, messageNotification);
		}
		catch (Exception e) 
		{
			Toast.makeText(context, "Error: \n " + context.getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes whatever notification currently occupies notifyID, whether it was posted by
	 * notifyUser or notifyUserOngoing.
	 */
	public static void cancelNotifyUserOngoing(Context context, int notifyID) 
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notifyID);
	}
	
	/**
	 * Maps each notification ID to its acoustic-signal preference, which defaults to true.
	 * DEADMAN_DATA_NOTIFY_ID, both connection-state IDs and any other value fall through to false.
	 */
	private static boolean checkAcusticSignalEnabled(Context context, int notifyID) 
	{
		boolean settingValue = false;
	
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(context);
		switch (notifyID) 
		{
			case MESSAGE_NEW_ID:
				settingValue = settings.getBoolean("pref_screen_acutic_signal_event_alarm", true);
				break;
			case MESSAGE_GONE_ID:
				settingValue = settings.getBoolean("pref_screen_acutic_signal_event_gone", true);
				break;
			case MESSAGE_INFO_ID:
				settingValue = settings.getBoolean("pref_screen_acutic_signal_event_info", true);
				break;
			case STANDBY_DATA_NOTIFY_ID:
				settingValue = settings.getBoolean("pref_screen_acutic_signal_event_standby", true);
				break;
			case SUBSCRIBER_STATE_DATA_NOTIFY_ID:
				settingValue = settings.getBoolean("pref_screen_acutic_signal_event_subscriber_state", true);
				break;
		}
		return settingValue;		
	}
	
	/**
	 * Stops the acoustic signal<br>
	 * Stops the TTS-Notification and the notification sound
	 * @param context
	 */
	public static void stopAcusticSignal(Context context)
	{
		log(context, "stopAcusticSignal", "");
		// -1 marks a stop request that is not tied to one message.
		UserInformer.stopAcusticSignal(context, -1L);
	}
	
	/**
	 * Stops a running specific TTS-Notification and the notification sound
	 * messageID = TTS messageID
	 * @param context
	 * @param messageID
	 */
	public static void stopAcusticSignal(Context context, long messageID)
	{
		log(context, "stopAcusticSignal", "messageID: " +  messageID);
		
		// startService delivers the stop request to the text-to-speech service and creates the
		// service if it is not running.
		Intent serviceIntent = new Intent(context, TextToSpeechService.class);
		if(messageID != -1L)
			serviceIntent.putExtra(KEY_STOP_MESSAGE_ID, messageID);
		else
			serviceIntent.putExtra(KEY_STOP_MESSAGE_ID, messageID);
		context.startService(serviceIntent);
		
		// stop sound
		Intent mediaStop = new Intent("ACC.MobileGUI.StopNotificationSound");
		// Stops the notification sound through any receiver registered for this action string.
		context.sendBroadcast(mediaStop);
	}
	/****************************************************************************
	 * Hilfsmethoden
	 ****************************************************************************/
	
	/**
	 * Loggt Nachrichten<br>
	 * 
	 * @param context
	 * @param functionName
	 * @param additionalInfo
	 */
	private static void log(	Context context,
								String functionName,
								String additionalInfo)
	{
		ACCLogger logger = ACCLogger.GetInstance(context);
		// The function name is passed both as the log source and as the method name.
		logger.Log(eLogSeverity.INFO, functionName, functionName, additionalInfo);
	}

}
