package de.ixmeTor.ACCApp.deadman;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.activities.DeadmanActivity;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;

import java.util.Calendar;

/**
 * Handles deadman start and stop broadcasts. While the timer runs, it reschedules itself every 10
 * seconds and passes the status, remaining minutes and status-bar text to DeadMan.
 */
public class CountDownReceiver extends BroadcastReceiver {

	private static final String COUNT_DOWN_RECEIVER = "CountDownReceiver";
	private DeadMan deadMan;

	@Override
	public void onReceive(Context context, Intent intent) {

		String statusBarText = "";
		int remainingTime = 0;
		DeadmanActivity.deadManActivityStatus status = DeadmanActivity.deadManActivityStatus.Undefined;
		boolean passedBroadcast = false;

		deadMan = DeadMan.GetInstance(context);

		// Lade Initialwerte, wie Timout-Wert, Timestamp Timer-Start, Interval
		// fuer Timer-Update aus den DB.Preferences
		int timeoutValue = deadMan.getInitialTimeTillDeath(context);
		int timeLeftTillDeath = deadMan.getCurrentTimeTillDeath(context);
		int reminderTime = NewSettingsActivity.getIntPref(context,
				"pref_deadman_reminder_time", 0);
		long startTime = deadMan.getStartTimestamp(context);
		long currentTime = System.currentTimeMillis();

		// Check ob Broadcast-intent und ob interner Timeout stattfinden muss
		// Beide Zeiten in Minuten -> Umrechnen in Millisekunden
		if (intent.getAction().equals("ACC.MobileGUI.DeadManStart")
				&& timeLeftTillDeath > 0) {
			// A start broadcast is handled only while the current time till death is above zero.
			// Otherwise nothing is rescheduled or updated.
			passedBroadcast = true;

			// Vergleiche aktuelle Zeit mit Start-Wert + Intervall aus pref
			if ((startTime + timeoutValue * 1000 * 60) > currentTime) {
				// Timeout hat noch nicht stattgefunden

				// Berechne verbleibende Zeit bis zum Timeout
				int timeValue = (int) (timeoutValue * 1000 * 60 + startTime - currentTime);

				// Remaining time is in milliseconds, and setting minutes are multiplied by 60000.
				// For example, a 30-minute timeout started 25.5 minutes ago leaves 270000 ms. With
				// a 5-minute reminder (300000 ms) that is a reminder, shown as ceil(4.5) = 5
				// minutes. With a reminder of 0, this branch is never taken, because remaining
				// time here is always above zero.
				if (timeValue <= reminderTime * 1000 * 60) {
					// Timeleft < in Einstellungen definierte Reminder-Time
					// Set ActivityStatus to Reminder
					// Darstellen von verbleibender Zeit bis zum Neustart

					// Berechne Zeit in Minuten (Ganzzahl), die verbleibt
					// runde auf
					timeValue = (int) Math.ceil((double) timeValue / 60 / 1000);

					statusBarText = String.format(context.getResources()
							.getString(R.string.deadmanTimeLeftReminder),
							timeValue);

					status = DeadmanActivity.deadManActivityStatus.Reminder;

					remainingTime = timeValue;
					log(context, eLogSeverity.INFO, "onReceive", "Restart Timer - Reminder set");

					// Starte erneuten Countdown bis zum Timeout
					StartNewTimeout(context);

				} else {
					// Timeleft > in Einstellungen definierte Reminder-Time
					// Set ActivityStatus to Started (Bei Normalbetrieb)
					// Darstellen von verbleibender Zeit bis zum Neustart in
					// Activity

					// Berechne Zeit in Minuten (Ganzzahl), die verbleibt
					// runde auf
					timeValue = (int) Math.ceil((double) timeValue / 60 / 1000);

					// If DeadMan already reports WillBeRenewed, status stays Undefined for this
					// update, so Started is not passed while a renewal is pending.
					statusBarText = String.format(context.getResources()
							.getString(R.string.deadmanTimeLeft), timeValue);

					// Status wurde zwischenzeitlich auf Renewed geaendert
					// Statuswechsel also erst nach erfolgter Erneuerung
					if (deadMan.getCurrentStatus(context) != DeadmanActivity.deadManActivityStatus.WillBeRenewed)
						status = DeadmanActivity.deadManActivityStatus.Started;

					remainingTime = timeValue;
					log(context, eLogSeverity.INFO, "onReceive", "Restart timer");

					// Starte erneuten Countdown bis zum Timeout
					StartNewTimeout(context);

				}
			} else {
				// Timeout ist aufgetreten
				// Set ActivityStatus to Timeout
				// Darstellen von Timeout-Meldung

				statusBarText = context.getResources().getString(
						R.string.deadmanTimeExpired);

				// No new alarm is scheduled here, so the 10-second loop ends on timeout.
				status = DeadmanActivity.deadManActivityStatus.Timeout;

				remainingTime = 0;
				log(context, eLogSeverity.INFO, "onReceive", "Timeout");
			}
		} else if (intent.getAction().equals("ACC.MobileGUI.DeadManStop")) {
			// Abschalten des Dienstes

			statusBarText = context.getResources().getString(
					R.string.deadmanStopped);

			// Stop is handled whatever the remaining time is.
			status = DeadmanActivity.deadManActivityStatus.Stopped;
			passedBroadcast = true;

			remainingTime = 0;
			log(context, eLogSeverity.INFO, "onReceive", "Stopped");

		}

		// Dead-man service ist global und kann auch von anderer Komponente
		// gestartet worden sein
		DeadmanActivity.deadManActivityStatus currentStatus = deadMan.getCurrentStatus(context);

		// Only a Reminder is held back, and only while Sending or WaitForAnswer. The alarm was
		// already rescheduled above, so the next tick tries again. Any other action leaves
		// passedBroadcast false and changes nothing.
		boolean isStatusOk;

		// Kein Update, wenn waehrend Senden oder Warten auf Antwort ein
		// Reminder gesetzt wuerde
		isStatusOk = !((currentStatus == DeadmanActivity.deadManActivityStatus.Sending || currentStatus == DeadmanActivity.deadManActivityStatus.WaitForAnswer)
				&& status == DeadmanActivity.deadManActivityStatus.Reminder);

		// Bereite Updateinformation fuer DB vor und ueber Update-Listener an
		// Activity
		if (passedBroadcast && isStatusOk) {
			log(context, eLogSeverity.INFO, "onReceive", "Update status");
			deadMan.updateStatus(context, status, remainingTime,
					statusBarText);
		}
	}

	/**
	 * Schedules the next start broadcast 10 seconds from now. Request code 0 with
	 * FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call replaces the pending alarm
	 * instead of adding another.
	 */
	private void StartNewTimeout(Context context) {

		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent timeOutIntent = new Intent(context, CountDownReceiver.class);
		timeOutIntent.setAction("ACC.MobileGUI.DeadManStart");

		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
				timeOutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		cal.add(Calendar.SECOND, 10);

		// Starte alarm-manager, der den Broadcast ausloest
		mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);

		log(context, eLogSeverity.INFO, "StartNewTimeout", "Wakeup at: "
				+ cal);

	}
	
	private void log(Context context, String methodName, String message, Throwable e){
		
		ACCLogger logger = ACCLogger.GetInstance(context);
		logger.Log(eLogSeverity.WARNING, COUNT_DOWN_RECEIVER, methodName, message, e);
	}
	
	private void log(Context context, eLogSeverity severity, String methodName, String message){
		
		ACCLogger logger = ACCLogger.GetInstance(context);
		logger.Log(severity, COUNT_DOWN_RECEIVER, methodName, message);
	}

}
