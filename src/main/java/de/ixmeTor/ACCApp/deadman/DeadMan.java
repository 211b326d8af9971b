/*
 * Runs a countdown check-in ("dead man") session and keeps all of its state in the private
 * "DeadMan" SharedPreferences file, so every instance and receiver reads the same values:
 * monitoring ID, start time, remaining time, status ordinal, location and a saved notification
 * volume. A start request goes out through the TCP communication object and reports back through
 * onDeadManSent. A confirmed start then arms a one-shot alarm to CountDownReceiver, posts a
 * notification and registers for shakes. Countdown progress comes in through updateStatus, which
 * raises alerts and stores the new status. A shake while Started only marks a renewal as pending,
 * and that renewal is sent when a Reminder status arrives. A shake during Reminder renews at once.
 * Stop, restart and failure calls take effect only when their monitoring ID matches the stored
 * one.
 */
package de.ixmeTor.ACCApp.deadman;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.activities.DeadmanActivity;
import de.ixmeTor.ACCApp.activities.DeadmanActivity.deadManActivityStatus;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.enums.eDeadManResponse;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eShakeInitiator;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.misc.ShakerSensor;
import de.ixmeTor.ACCApp.notification.TextToSpeechService;

import java.util.Calendar;

/**
 * Only the shake flag, the sensor and the shake receiver are held in memory; everything else is
 * re-read from preferences on each call. The constructor is public, so GetInstance is the only
 * place that keeps a single shared object.
 */
public class DeadMan implements IDeadManEventListener {

	/**
	 * Created lazily by GetInstance and kept for the life of the process.
	 */
	private static DeadMan instance = null;

	/**
	 * Every post from this class uses this ID, so each new notification replaces the previous one
	 * instead of stacking.
	 */
	public static final int DEADMAN_NOTIFICATION_ID = 3;

	public static final String SHARED_DEADMAN_PREFERENCES = "DeadMan";
	/**
	 * Remaining time of the countdown, with 0 meaning none is active. startDeadManMonitoring only
	 * begins a countdown when this reads 0, so stop and manual reset clear it to 0.
	 */
	public static final String KEY_CURRENT_DEADMAN_TIME_TILL_DEATH = "CurrentDeadManTimeTillDeath";
	/**
	 * Holds the status enum's ordinal, so reordering deadManActivityStatus would change the
	 * meaning of values already saved on a device.
	 */
	public static final String KEY_CURRENT_DEADMAN_STATUS = "CurrentDeadManStatus";
	public static final String KEY_CURRENT_DEADMAN_LOCATION = "CurrentDeadManLocationPosition";
	/**
	 * Notification stream volume saved just before a timeout raises it to maximum; a manual reset
	 * writes it back.
	 */
	public static final String KEY_DEADMAN_NOTIFICATION_VOLUME = "DeadManNotificationVolume";
	public static final String KEY_DEADMAN_MONITORING_ID = "DeadManMonitoringID";
	public static final String KEY_DEADMAN_START_TIMESTAMP = "DeadManStartTimestamp";
	/**
	 * Broadcast with no extras after status changes, so listeners re-read the state from
	 * preferences.
	 */
	public static final String ACTION_COUNTDOWN_UPDATE = "ACC.MobileGUI.DeadManCountDownUpdate";
	/**
	 * Action of the one-shot alarm that startDeadManMonitoring schedules for CountDownReceiver.
	 */
	public static final String ACTION_DEADMAN_POLLING = "ACC.MobileGUI.DeadManStart";
	public static final String ACTION_DEADMAN_STOP = "ACC.MobileGUI.DeadManStop";
	private static final String DEAD_MAN_CLASS = "DeadManClass";

	/**
	 * Cached values() array that getCurrentStatus indexes with the stored ordinal.
	 */
	private final deadManActivityStatus[] DEADMAN_STATUS_TYPES = deadManActivityStatus.values();

	private ShakerSensor shakerSensor;
	private DeadManShakerReceiver deadManShakerReceiver;
	/**
	 * True once a shake during Started has requested a renewal that is not yet sent. While it is
	 * set, updateStatus posts no notifications. startShaker and a matching restart clear it, and
	 * the constructor restores it from a persisted WillBeRenewed status.
	 */
	private boolean deadManShakerShook;

	/**
	 * Registered on the application context by startShaker; it reacts only to shakes whose
	 * initiator extra is deadMan.
	 */
	private class DeadManShakerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACC.MobileGUI.Shake")) {
				// Shakes raised for other initiators carry a different enum value here and fall
				// through without effect.
				eShakeInitiator shakeInitiator = (eShakeInitiator) (intent.getSerializableExtra("keyShakeResultDestination"));
				if (shakeInitiator.equals(eShakeInitiator.deadMan)) {
					log(context, eLogSeverity.INFO, "DeadManShakerReceiver.onReceive",
							"Deadman shake received.");

					// The current status decides the outcome. Reminder renews immediately, Started
					// defers the renewal until the next Reminder update, and any other status
					// ignores the shake.
					if (getCurrentStatus(context) == deadManActivityStatus.Reminder) {
						renewDeadMan(context, true);
					} else {
						if (getCurrentStatus(context) == deadManActivityStatus.Started) {
							deadManShakerShook = true;

							// give users feedback about the pending renewal
							setCurrentStatus(context, deadManActivityStatus.WillBeRenewed);
							notifyDeadmanActivity(context);
						} else {
							log(context, eLogSeverity.INFO, "DeadManShakerReceiver.onReceive",
									"Deadman monitoring not in reminder or started state. Shake will be ignored.");
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds in-memory shake handling from the persisted status, for example after the process
	 * restarts in the middle of a session. Every status except Stopped and Timeout re-registers
	 * the shaker.
	 */
	public DeadMan(Context context) {
		deadManActivityStatus status = getCurrentStatus(context);
		if (status != deadManActivityStatus.Stopped && status != deadManActivityStatus.Timeout) {
			startShaker(context);
		}
		// Must come after startShaker, because startShaker clears the flag. A pending renewal
		// therefore survives re-creation.
		if (status == deadManActivityStatus.WillBeRenewed) {
			deadManShakerShook = true;
		}
	}

	/**
	 * Re-registers the listeners on every call, not only on creation, so that callers always leave
	 * this object attached to both channels.
	 */
	public static DeadMan GetInstance(Context context) {
		if (instance == null) {
			instance = new DeadMan(context);
		}

		instance.resetDeadmanEventListener(context);

		return instance;
	}

	/**
	 * Removes and then re-adds this object on the TCP and SMS channels. Calling it repeatedly from
	 * GetInstance should therefore not leave several registrations behind.
	 */
	public void resetDeadmanEventListener(Context context) {
		CommunicationFactory.getTcpCommunication().removeOnDeadmanEventListener(this, context);
		CommunicationFactory.getSmsCommunication().removeOnDeadmanEventListener(this, context);

		CommunicationFactory.getTcpCommunication().setOnDeadmanEventListener(this, context);
		CommunicationFactory.getSmsCommunication().setOnDeadmanEventListener(this, context);
	}

	/**
	 * Compared by stop, restart and failure handling so that messages for another monitoring
	 * session are ignored.
	 */
	private String getMonitoringID(Context context) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);
		return settingsDeadMan.getString(KEY_DEADMAN_MONITORING_ID, "");
	}

	/**
	 * Milliseconds from System.currentTimeMillis, or 0 if no session has been started.
	 */
	public long getStartTimestamp(Context context) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);
		return settingsDeadMan.getLong(KEY_DEADMAN_START_TIMESTAMP, 0);
	}

	/**
	 * @param context
	 * @return 0 if no countdown is active
	 */
	public int getCurrentTimeTillDeath(Context context) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);
		return settingsDeadMan.getInt(KEY_CURRENT_DEADMAN_TIME_TILL_DEATH, 0);
	}

	public int getInitialTimeTillDeath(Context context) {
		return NewSettingsActivity.getIntPref(context, "pref_deadman_time_till_death", NewSettingsActivity.DEFAULT_DEADMAN_TIME_TILL_DEATH);
	}

	/**
	 * Falls back to ordinal 2 when nothing is stored. A stored ordinal outside the enum's range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public deadManActivityStatus getCurrentStatus(Context context) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);
		return DEADMAN_STATUS_TYPES[settingsDeadMan.getInt(KEY_CURRENT_DEADMAN_STATUS, 2)];
	}

	public String getCurrentLocation(Context context) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);
		return settingsDeadMan.getString(KEY_CURRENT_DEADMAN_LOCATION, "");
	}

	private int getNotificationVolume(Context context) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);
		return settingsDeadMan.getInt(KEY_DEADMAN_NOTIFICATION_VOLUME, 0);
	}

	/**
	 * apply() writes to disk in the background but updates the in-memory preferences at once, so
	 * getters called right after see the new value.
	 */
	private void setStartTimestamp(Context context, long startTimestamp) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = settingsDeadMan.edit();
		editor.putLong(KEY_DEADMAN_START_TIMESTAMP, startTimestamp);
		editor.apply();

		log(context, eLogSeverity.INFO, "setStartTimestamp()", "saving timestamp " + startTimestamp);
	}

	private void setMonitoringID(Context context, String monitoringID) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = settingsDeadMan.edit();
		editor.putString(KEY_DEADMAN_MONITORING_ID, monitoringID);
		editor.apply();

		log(context, eLogSeverity.INFO, "setMonitoringID()", "saving monitoringID " + monitoringID);
	}

	/**
	 * @param context
	 * @param currentTimeTillDeath 0 if no countdown is active
	 */
	private void setCurrentTimeTillDeath(Context context, int currentTimeTillDeath) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = settingsDeadMan.edit();
		editor.putInt(KEY_CURRENT_DEADMAN_TIME_TILL_DEATH, currentTimeTillDeath);
		editor.apply();

		log(context, eLogSeverity.INFO, "setCurrentTimeTillDeath()", "saving currentTimeTillDeath " + currentTimeTillDeath);
	}

	/**
	 * Stores the ordinal, not the name; see the key comment above.
	 */
	private void setCurrentStatus(Context context, deadManActivityStatus status) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = settingsDeadMan.edit();
		editor.putInt(KEY_CURRENT_DEADMAN_STATUS, status.ordinal());
		editor.apply();

		log(context, eLogSeverity.INFO, "setCurrentStatus()", "saving currentStatus " + status.toString());
	}

	private void setNotificationVolume(Context context, int volume) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = settingsDeadMan.edit();
		editor.putInt(KEY_DEADMAN_NOTIFICATION_VOLUME, volume);
		editor.apply();

		log(context, eLogSeverity.INFO, "setNotificationVolume()", "saving current notification volume " + volume);
	}

	public void setCurrentLocation(Context context, String currentLocation) {
		SharedPreferences settingsDeadMan = context.
				getSharedPreferences(SHARED_DEADMAN_PREFERENCES, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = settingsDeadMan.edit();
		editor.putString(KEY_CURRENT_DEADMAN_LOCATION, currentLocation);
		editor.apply();

		log(context, eLogSeverity.INFO, "setCurrentLocation()", "saving current location " + currentLocation);
	}

	/**
	 * The ID and timestamp are overwritten on every call. The countdown, alarm, notification and
	 * shaker are set up only when no countdown is active.
	 */
	public void startDeadManMonitoring(Context context, String monitoringID) {
		setMonitoringID(context, monitoringID);
		setStartTimestamp(context, System.currentTimeMillis());
		int currentTimeTillDeath = getCurrentTimeTillDeath(context);
		int initialTimeTillDeath = getInitialTimeTillDeath(context);

		// Example: if a previous countdown still has 5 left, only the ID and timestamp change, and
		// no new alarm or notification is created.
		if (currentTimeTillDeath == 0) {
			setCurrentTimeTillDeath(context, initialTimeTillDeath);
			setCurrentStatus(context, deadManActivityStatus.Started);

			// One-shot RTC_WAKEUP alarm 10 seconds from now. Request code 0 with
			// FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a repeated start replaces the
			// pending alarm rather than adding another.
			AlarmManager alarmMgr = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
			Intent intent = new Intent(context, CountDownReceiver.class);
			intent.setAction(ACTION_DEADMAN_POLLING);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(System.currentTimeMillis());
			time.add(Calendar.SECOND, 10);
			alarmMgr.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);

			notifyDeadmanActivity(context);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// This notification has no auto-cancel flag, so it stays until a later post with the
			// same ID replaces it.
			Notification deadManNotification = new Notification(R.drawable.sicherheit,
					context.getResources().getString(R.string.deadmanStarted), System.currentTimeMillis());
			Intent notificationIntent = new Intent(context, DeadmanActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			deadManNotification.setLatestEventInfo(context, context.getResources().getString(R.string.deadman),
					String.format(context.getResources().getString(R.string.deadmanTimeLeft), initialTimeTillDeath),
					contentIntent);
			notificationManager.notify(DEADMAN_NOTIFICATION_ID, deadManNotification);

			// Registered after the status becomes Started, so the first shake is handled in the
			// deferred-renewal branch.
			startShaker(context);
		}
	}

	/**
	 * Runs only for the stored monitoring ID. It clears the remaining time so a later start can
	 * begin, sets Undefined, and sends the stop action directly to CountDownReceiver.
	 */
	public void stopDeadManMonitoring(Context context, String monitoringID) {
		String currentMonitoringID = getMonitoringID(context);

		if (monitoringID.equals(currentMonitoringID)) {
			setCurrentTimeTillDeath(context, 0);
			setCurrentStatus(context, deadManActivityStatus.Undefined);
			Intent deadManStopIntent = new Intent(context, CountDownReceiver.class);
			deadManStopIntent.setAction(ACTION_DEADMAN_STOP);
			context.sendBroadcast(deadManStopIntent);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification deadManNotification = new Notification(R.drawable.sicherheit,
					context.getResources().getString(R.string.deadmanStopped), System.currentTimeMillis());
			deadManNotification.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(context, DeadmanActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			deadManNotification.setLatestEventInfo(context, context.getResources().getString(R.string.deadman),
					context.getResources().getString(R.string.deadmanStopped), contentIntent);

			notificationManager.notify(DEADMAN_NOTIFICATION_ID, deadManNotification);
		}
	}

	/**
	 * Runs only for the matching ID. It announces the restart by text-to-speech only when a shake
	 * caused it and the TTS setting is enabled. It then restarts the countdown from the configured
	 * initial time with a fresh timestamp.
	 */
	public void restartDeadManMonitoring(Context context, String monitoringID) {
		String currentMonitoringID = getMonitoringID(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (monitoringID.equals(currentMonitoringID)) {
			if (deadManShakerShook &&
					prefs.getBoolean("pref_shake_deadman_shake_tts_enable", false)){
				Intent textToSpeechIntent = new Intent(context, TextToSpeechService.class);
				textToSpeechIntent.putExtra("key_notification", context.getResources().getString(R.string.deadmanRestarted));
				context.startService(textToSpeechIntent);
			}

			// updateStatus never stores Undefined, so this status remains until a countdown update
			// brings some other status.
			setCurrentStatus(context, deadManActivityStatus.Undefined);
			int initialTimeTillDeath = getInitialTimeTillDeath(context);
			setCurrentTimeTillDeath(context, initialTimeTillDeath);
			setStartTimestamp(context, System.currentTimeMillis());

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification deadManNotification = new Notification(R.drawable.sicherheit,
					context.getResources().getString(R.string.deadmanRestarted), System.currentTimeMillis());
			deadManNotification.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(context, DeadmanActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			deadManNotification.setLatestEventInfo(context, context.getResources().getString(R.string.deadman),
					context.getResources().getString(R.string.deadmanRestarted), contentIntent);

			notificationManager.notify(DEADMAN_NOTIFICATION_ID, deadManNotification);

			// Cleared last, so the pending-renewal state counts until the restart has been applied
			// and notifications from updateStatus resume.
			deadManShakerShook = false;
		}
	}

	/**
	 * Marks the session Stopped and informs listeners. The remaining time and the shake
	 * registration are left unchanged.
	 */
	public void failedDeadManMonitoring(Context context, String monitoringID){
		if (monitoringID.equals(getMonitoringID(context))){

			setCurrentStatus(context, deadManActivityStatus.Stopped);

			notifyDeadmanActivity(context);
		}
	}

	/**
	 * A manual reset ends the session outright. An automatic reset only re-derives the status from
	 * the remaining time. Both stop the shaker.
	 */
	public void resetDeadMan(Context context, Boolean manually) {
		if (manually) {
			setCurrentTimeTillDeath(context, 0);
			setCurrentStatus(context, deadManActivityStatus.Stopped);
			// Sent by action only, so any receiver registered for the stop action gets it.
			Intent deadManStopBroadcast = new Intent(DeadMan.ACTION_DEADMAN_STOP);
			context.sendBroadcast(deadManStopBroadcast);

			notifyDeadmanActivity(context);

			// Writes back the volume saved at timeout. If no timeout saved one, the stored default
			// read here is 0.
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int volume = getNotificationVolume(context);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
		} else {
			// Example with a reminder time of 5: a remaining time of 3 gives Reminder, 8 gives
			// Started, and 0 gives Stopped. A missing reminder setting reads as 0, so any positive
			// remaining time gives Started.
			int timeLeftTillDeath = getCurrentTimeTillDeath(context);
			int reminderTime = NewSettingsActivity.getIntPref(context, "pref_deadman_reminder_time", 0);

			if (timeLeftTillDeath > 0) {
				if (timeLeftTillDeath <= reminderTime){
					setCurrentStatus(context, deadManActivityStatus.Reminder);
				}
				else {
					setCurrentStatus(context, deadManActivityStatus.Started);
				}
			} else {
				setCurrentStatus(context, deadManActivityStatus.Stopped);
			}
		}

		// Stops in both branches, so the session no longer reacts to shakes after any reset.
		stopShaker(context);
	}

	@Override
	public void onDeadManSent(Context context, eMessageEvent sentEvent) {
		switch (sentEvent) {
			case messageSent:
				setCurrentStatus(context, deadManActivityStatus.WaitForAnswer);
				break;
			case messageSentFailed:
			case messageSentFailedNoService:
			case messageSentFailedRadioOff:
			case messageSentFailedTcpConnectionAndSmsDeactivated:
			case messageSentFailedTcpConnectionDeactivated:
			case messageSentFailedInvalidXmlSenderMissing:
				setCurrentStatus(context, deadManActivityStatus.SendFailed);
				break;
		}

		notifyDeadmanActivity(context);
	}

	private void notifyDeadmanActivity(Context context) {
		Intent deadManRestartBroadcast = new Intent(ACTION_COUNTDOWN_UPDATE);
		context.sendBroadcast(deadManRestartBroadcast);
	}

	/**
	 * Sets Sending and notifies listeners before the network call, so the sending state is stored
	 * before any result arrives. The request goes only through the TCP channel.
	 */
	public void sendDeadManMonitoringRequest(Context context, eDeadManResponse requestType) {
		setCurrentStatus(context, deadManActivityStatus.Sending);
		notifyDeadmanActivity(context);

		CommunicationFactory.getTcpCommunication().controlDeadManMonitor(context, requestType);

		log(context, eLogSeverity.INFO, "sendDeadManMonitoringRequest()",
				"Sending " + requestType.toString() + " SMS: subscriberID: " + getMonitoringID(context));

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification deadManNotification;
		if (requestType == eDeadManResponse.Stop) {
			deadManNotification = new Notification(R.drawable.sicherheit,
					context.getResources().getString(R.string.deadmanRestarted), System.currentTimeMillis());
		} else {
			deadManNotification = new Notification(R.drawable.sicherheit,
					context.getResources().getString(R.string.deadmanSentRequestProlong), System.currentTimeMillis());
		}
		deadManNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(context, DeadmanActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		deadManNotification.setLatestEventInfo(context, context.getResources().getString(R.string.deadman),
				context.getResources().getString(R.string.deadmanSentRequest) + " " + requestType.toString(), contentIntent);
		notificationManager.notify(DEADMAN_NOTIFICATION_ID, deadManNotification);

		// Stop and Fail end shake handling. Restart keeps it, because the session continues.
		if (requestType == eDeadManResponse.Stop || requestType == eDeadManResponse.Fail) {
			stopShaker(context);
		}
	}

	/**
	 * The request carries the stored location, the configured initial time as the delay and the
	 * subscriber setting, which reads as an empty string if unset. The status and notification are
	 * set before the TCP call, and the result arrives later through onDeadManSent.
	 */
	public void sendDeadManMonitoringRequest(Context context) {
		String locationName = getCurrentLocation(context);
		int delay = getInitialTimeTillDeath(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String subscriberName = prefs.getString("pref_subscriber", "");

		log(context, eLogSeverity.INFO, "sendDeadManMonitoringRequest()",
				"Going to send Start SMS: subscriberName: " + subscriberName + " locationName: " + locationName + " delay: " + delay);

		setCurrentStatus(context, deadManActivityStatus.Sending);
		notifyDeadmanActivity(context);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification deadManNotification = new Notification(R.drawable.sicherheit,
				context.getResources().getString(R.string.deadmanSentRequestStart), System.currentTimeMillis());
		deadManNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(context, DeadmanActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		deadManNotification.setLatestEventInfo(context, context.getResources().getString(R.string.deadman),
				context.getResources().getString(R.string.deadmanSentRequest) + " Start", contentIntent);
		notificationManager.notify(DEADMAN_NOTIFICATION_ID, deadManNotification);

		CommunicationFactory.getTcpCommunication().startDeadManMonitor(context, subscriberName, locationName, delay);
	}

	/**
	 * The remaining time is stored first and unconditionally. Whether newStatus is stored depends
	 * on the guard near the end.
	 */
	public void updateStatus(Context context, deadManActivityStatus newStatus,
							 int timeLeftTillDeath, String statusBarText) {
		setCurrentTimeTillDeath(context, timeLeftTillDeath);
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification timeoutNotification = new Notification(R.drawable.sicherheit, "",
				System.currentTimeMillis());
		SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(context);

		// plays ringtone if reminder or timeout
		if (newStatus == deadManActivityStatus.Reminder || newStatus == deadManActivityStatus.Timeout) {
			// Reminder and Timeout play the chosen ringtone, while an empty setting gives a
			// notification with no sound. Other statuses post silently because the sound is never
			// set.
			String ringtoneUri = sharedSettings.getString("pref_ringtone", "");
			if (!"".equals(ringtoneUri)) {
				timeoutNotification.sound = Uri.parse(ringtoneUri);
			} else {
				timeoutNotification.sound = null;
			}
		}

		// sets notification to loudest volume if timeout
		if (newStatus == deadManActivityStatus.Timeout) {
			// The current volume is saved before being raised to maximum, so a manual reset can
			// restore it. Normal ringer mode makes the alarm audible even when the phone was
			// silenced.
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			setNotificationVolume(context, volume);

			volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}

		// Only final states can be swiped away. Countdown notifications stay until they are
		// replaced.
		if (newStatus == deadManActivityStatus.Timeout
				|| newStatus == deadManActivityStatus.Stopped) {
			timeoutNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		Intent notificationIntent = new Intent(context, DeadmanActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		timeoutNotification.setLatestEventInfo(context, context.getResources().getString(R.string.deadman),
				statusBarText, contentIntent);

		// A SecurityException from notify is logged and does not stop the status update below.
		try {
			// Don't send a status bar message once the user shook the phone for this session.
			if (!deadManShakerShook) {
				mNotificationManager.notify(DEADMAN_NOTIFICATION_ID, timeoutNotification);
			}
		} catch (SecurityException e) {
			log(context, "updateStatus()" , "Exception occured", e);
		}

		// reset deadman monitoring if time is almost up and the user shook the phone
		if (newStatus == deadManActivityStatus.Reminder && deadManShakerShook) {
			// renewDeadMan sends a Restart request. The flag stays set until a matching restart
			// clears it, so notifications stay suppressed meanwhile.
			renewDeadMan(context, true);
		}

		// don't change the status while it's still sending or waiting for an answer
		// except this is the end of the deadman monitoring!
		deadManActivityStatus savedStatus = getCurrentStatus(context);
		// Examples: if the saved status is WaitForAnswer and the new one is Started, it is not
		// stored; a new Timeout is always stored; Undefined is never stored; if the saved status
		// is Started and the new one is Reminder, it is stored.
		if (newStatus.equals(deadManActivityStatus.Timeout)
				|| (!(savedStatus.equals(deadManActivityStatus.WaitForAnswer) ||
				savedStatus.equals(deadManActivityStatus.Sending)) &&
				!newStatus.equals(deadManActivityStatus.Undefined))) {
			setCurrentStatus(context, newStatus);
		}

		notifyDeadmanActivity(context);
	}

	/**
	 * Does nothing when shake monitoring is disabled in settings. A failed unregister, for example
	 * when the receiver is null or already removed, is logged and ignored. The field is nulled so
	 * the next start registers a fresh receiver.
	 */
	private void stopShaker(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean deadManEnabled = prefs.getBoolean("pref_shake_deadman_enable", false);

		if (deadManEnabled) {
			log(context, eLogSeverity.INFO, "startDeadManMonitoring", "Unregister with shaker");
			shakerSensor = ShakerSensor.GetInstance(context);
			shakerSensor.stopShaker(eShakeInitiator.deadMan);

			log(context, eLogSeverity.INFO, "startDeadManMonitoring", "Unregister broadcast receiver");
			try {
				context.getApplicationContext().unregisterReceiver(deadManShakerReceiver);
			} catch (Exception e) {
				log(context, eLogSeverity.INFO, "startDeadManMonitoring", "Broadcast receiver  is already unregistered");
			}
			deadManShakerReceiver = null;
		}
	}

	/**
	 * Registers on the application context so the receiver outlives the Context passed in. Does
	 * nothing when shake monitoring is disabled.
	 */
	private void startShaker(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean deadManEnabled = prefs.getBoolean("pref_shake_deadman_enable", false);

		if (deadManEnabled) {
			log(context, eLogSeverity.INFO, "startDeadManMonitoring", "Register with shaker");
			shakerSensor = ShakerSensor.GetInstance(context);
			shakerSensor.startShaker(context, eShakeInitiator.deadMan);

			log(context, eLogSeverity.INFO, "startDeadManMonitoring", "Register broadcast receiver");
			// One receiver at a time: a start while one is registered keeps it.
			if (deadManShakerReceiver == null) {
				deadManShakerReceiver = new DeadManShakerReceiver();
				IntentFilter shakerIntentFilter = new IntentFilter("ACC.MobileGUI.Shake");
				context.getApplicationContext().registerReceiver(deadManShakerReceiver, shakerIntentFilter);
			}
			// Cleared on every start, so a renewal left pending from an earlier session does not
			// carry over.
			deadManShakerShook = false;
		}
	}

	/**
	 * Always logs at WARNING, whatever the cause.
	 */
	private void log(Context context, String methodName, String message, Throwable e) {
		ACCLogger logger = ACCLogger.GetInstance(context);
		logger.Log(eLogSeverity.WARNING, DEAD_MAN_CLASS, methodName, message, e);
	}

	private void log(Context context, eLogSeverity severity, String methodName, String message) {
		ACCLogger.GetInstance(context).Log(severity, DEAD_MAN_CLASS, methodName, message);
	}

	/**
	 * withShaker only controls the spoken announcement. The Restart request is always sent,
	 * through the shared instance from GetInstance, which also re-attaches the communication
	 * listeners.
	 */
	public void renewDeadMan(Context context, boolean withShaker) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (withShaker && prefs.getBoolean("pref_shake_deadman_shake_tts_enable", false)) {
			Intent textToSpeechIntent = new Intent(context.getApplicationContext(), TextToSpeechService.class);
			textToSpeechIntent.putExtra("key_notification",
					context.getResources().getString(R.string.deadmanSentRequestProlong));

			context.startService(textToSpeechIntent);
		}

		DeadMan deadMan = GetInstance(context);
		deadMan.sendDeadManMonitoringRequest(context, eDeadManResponse.Restart);
	}
}
