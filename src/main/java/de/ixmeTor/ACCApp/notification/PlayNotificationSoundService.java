/*
 * Plays the chosen notification ringtone on a background thread, either until it is stopped or a
 * set number of times, and lets other code stop it through a broadcast. Each start reads the
 * preferences into fields, replaces the stop receiver and, unless the loop already runs, launches
 * a thread that runs play(). The stop flag and the current ringtone are shared between that thread
 * and stopSound(), which the receiver and onDestroy() call. A start while a loop is running only
 * refreshes the fields, so the running loop picks up the new count and the cleared stop flag.
 */
package de.ixmeTor.ACCApp.notification;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;

import java.io.IOException;

/**
 * This class plays the configured notification sound, either endlessly or
 * a limited number of times, until it is stopped.
 * 
 */
public class PlayNotificationSoundService extends Service
{
	/**
	 * Action for the registered {@link BroadcastReceiver} of this service
	 */
	public static final String ACTION_STOP_NOTIFICATION_SOUND = "ACC.MobileGUI.StopNotificationSound";
	
	private static final String PLAY_NOTIFICATION_SOUND_SERVICE = "PlayNotificationSoundService";

	/**
	 * When true, play() counts numberRepetitions down and ends at zero; when false it loops until
	 * stop is set.
	 */
	private boolean repetitionLimited;

	/**
	 * Set by stopSound() and by the limited loop once its count is used up; cleared again by
	 * setVariables() on each start.
	 */
	private boolean stop;

	private int numberRepetitions;

	/**
	 * Replaced on every pass of the loop; kept in a field so stopSound() can halt the tone that is
	 * sounding.
	 */
	private Ringtone ringtone;

	private Uri notificationSound;

	private Thread playThread;

	/**
	 * Guards against a second play thread; set before the thread starts and cleared when play()
	 * returns, also after an exception.
	 */
	private boolean isRunning;

	private PlayNotificationSoundReceiver playNotificationSoundReceiver;

	/**
	 * Length of the chosen sound in milliseconds as reported by MediaPlayer; keeps its earlier
	 * value, zero at first, when the sound cannot be prepared.
	 */
	private int notificationDuration;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		stop = false;
		isRunning = false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if (intent == null)
			log("onStart()", "Intent is null in class PlayNotificationSoundService");
		else
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Playback is skipped only when muting is enabled and a call is off-hook; in every
			// other combination the sound is set up.
			boolean muteDuringCall = sharedPref.getBoolean("key_mute_ringtone_during_call", false);
			
			// play sound normally or not because of ongoing call?
			if (!muteDuringCall || !(GetTelephonyManagerCallState(getApplicationContext())==TelephonyManager.CALL_STATE_OFFHOOK))
			{			
				//read preferences
				setVariables();
		
		        IntentFilter broadcastFilter = new IntentFilter(ACTION_STOP_NOTIFICATION_SOUND);
		           
		        // The receiver of an earlier start makes way for the new one.
		        if (playNotificationSoundReceiver != null)
		        	unregisterReceiver(playNotificationSoundReceiver);
		        // The receiver stays registered after the loop ends and is unregistered on the
		        // next start or in onDestroy().
		        playNotificationSoundReceiver = new PlayNotificationSoundReceiver(this);
		        registerReceiver(playNotificationSoundReceiver, broadcastFilter);
		        
		        if (!isRunning)
				{
					log("onStart()", "start playThread");
					isRunning = true;  

					log("onStart()", "create playThread");
					playThread = new Thread(new Runnable() {
						@Override
						public void run() {
							play();
						}
					});
		
					playThread.start();
				}
			}
			else
			{
				log("onStart()", "Mute during call is true, no sound playback because of ongoing call.");
			}
		}		
	}
	
	@Override
	public void onDestroy() {
		log("onDestroy", "stop playThread");
		stopSound();
		if (playNotificationSoundReceiver != null)
			unregisterReceiver(playNotificationSoundReceiver);
	}
	/**
	 * Uses the alarm stream when the preference is set, otherwise the ring stream; the preference
	 * is read again for each ringtone the loop creates.
	 */
	private void setStreamType(Ringtone ringtone)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean useAlarmStreamRingtone = sharedPref.getBoolean("key_ringtone_stream", false);
		if(useAlarmStreamRingtone)
			ringtone.setStreamType(AudioManager.STREAM_ALARM);
		else
			ringtone.setStreamType(AudioManager.STREAM_RING);
		
	}
	/**
	 * plays the sound
	 */
	private void play()
	{	
		try
		{
			while (!stop)
			{
				// Both branches start the tone and then sleep for its measured length before the
				// wait below and the stop call.
				if (!repetitionLimited)
				{
					log("play", "unlimited: play");
					ringtone = RingtoneManager.getRingtone(this, notificationSound);
					setStreamType(ringtone);
					ringtone.play();
					Thread.sleep(notificationDuration);
				}
				else
				{
					// Example: with a limit of 3 the tone sounds on three passes, the fourth pass
					// sets stop and the loop ends.
					if (numberRepetitions > 0)
					{
						log("play", "numberRepetitions: play");
						ringtone = RingtoneManager.getRingtone(this, notificationSound);
						setStreamType(ringtone);
						ringtone.play();
						Thread.sleep(notificationDuration);
						numberRepetitions--;
					}
					else
						stop = true;
				}
				
				// A tone whose length could not be read is waited for while it plays.
				while (!stop && ringtone.isPlaying())
					Thread.sleep(100);
				
				ringtone.stop();
			}
		}
		catch (Exception e)
		{
			// Any exception, including an interrupted sleep, ends the loop and is only logged.
			log("play", "Error while playing notification sound.", e);

		}
		isRunning = false;
	}

	private static int GetTelephonyManagerCallState(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
		return manager.getCallState();
	}
	
	/**
	 * Picks the during-call ringtone preference while a call is off-hook, else the normal one; an
	 * unset or empty preference yields null.
	 */
	public static Uri getRingtoneUri(Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		String uriAsString = "";
		if (GetTelephonyManagerCallState(context)==TelephonyManager.CALL_STATE_OFFHOOK)
			uriAsString = sharedPref.getString("pref_ringtone_during_call", "");
		else
			uriAsString = sharedPref.getString("pref_ringtone", "");
			
		if (!uriAsString.isEmpty()) {
			return Uri.parse(uriAsString);
		}
		return null;
	}
	public void stopSound()
	{
		try {
			log("stopSound", "stop Sound");
			
			// The loop reads this flag only between its steps, so a running sleep still finishes;
			// stopping the current tone silences it at once.
			stop = true;

			if (ringtone!=null && ringtone.isPlaying())
			{
				//If ringtone is currently playing, stop it
				ringtone.stop();
			}			
		}
		catch (Exception e) {
			log("stopSound", "Exception in stop Sound: ", e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void setVariables() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				
		// The limit is stored as a string; a non-numeric value makes parseInt throw a
		// NumberFormatException.
		numberRepetitions = Integer.parseInt(sharedPref.getString("key_ringtone_limit_number", "1"));

		repetitionLimited = sharedPref.getBoolean("key_ringtone_limit", false);

		stop = false;

		Uri uri = getRingtoneUri(this);
		if (uri != null) {
			notificationSound = uri;
			log("onCreate", "Using uri " + uri.toString());
		}
		else {
			// Without a configured uri the system default for any ringtone type is used.
			notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
			log("onCreate", "Using default uri ");
		}
		// The player only measures the sound's length and is released in every case.
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(this, notificationSound);
			mp.prepare();
			notificationDuration = mp.getDuration();
		} catch (IOException e) {
			log("onStartCommand", "IOException: ", e);
		} finally {
			mp.release();
		}
	}
	/**
	 * Both overloads log at WARNING severity under this service's tag.
	 */
	private void log(String methodName, String message, Throwable t)
	{
		ACCLogger loggerObj = ACCLogger.GetInstance(this);
		loggerObj.Log(eLogSeverity.WARNING, PLAY_NOTIFICATION_SOUND_SERVICE, methodName, message, t);
	}
	private void log(String methodName, String message)
	{
		ACCLogger loggerObj = ACCLogger.GetInstance(this);
		loggerObj.Log(eLogSeverity.WARNING, PLAY_NOTIFICATION_SOUND_SERVICE, methodName, message);
	}
	/**
	 * Receiver for the service, so it can be stopped by other calls.
	 */
	private class PlayNotificationSoundReceiver extends BroadcastReceiver {
				
		private PlayNotificationSoundService playNotificationSoundService;
		public PlayNotificationSoundReceiver(PlayNotificationSoundService playNotificationSoundSrv) {
			playNotificationSoundService = playNotificationSoundSrv;
		}

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Only the stop action is acted on, the one action the filter registered in onStart()
	        // admits.
	        if (intent.getAction().equals(ACTION_STOP_NOTIFICATION_SOUND))
	        {
	        	playNotificationSoundService.stopSound();
	        	log("PlayNotificationSoundReceiver", "onReceive");
	        }
	    }
	}
	
}
