/*
 * Shows and drives the dead man monitor screen: it reads a list of selectable locations from an
 * XML file on external storage, then mirrors the state of the shared DeadMan instance in buttons,
 * a countdown field and the background colour. refresh() turns a deadManActivityStatus into the
 * UI; it runs on every onResume and on each countdown-update broadcast while the receiver
 * registered in onResume is active. User actions (start, restart, stop, reset, location choice)
 * are forwarded to DeadMan, some through confirmation dialogs built in onCreateDialog. View fields
 * found in onCreate and onResume are shared by refresh, the click handler and the dialogs, so
 * onCreate must have run before any of them.
 */
package de.ixmeTor.ACCApp.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.deadman.DeadMan;
import de.ixmeTor.ACCApp.enums.eDeadManResponse;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.uicomponents.ACCSettingsButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * This Activity provides all functions to monitor the mobile Phone
 *
 */
public class DeadmanActivity extends BaseActivity implements View.OnClickListener,
		DialogInterface.OnClickListener {

	/**
	 * Public so senders of countdown updates can use the same string; any intent with this action
	 * triggers a full refresh from DeadMan's current status.
	 */
	public static final String ACTION_COUNTDOWN_UPDATE = "ACC.MobileGUI.DeadManCountDownUpdate";
	private final String DEADMAN_CONFIG_FILE = "ACCAppDeadmanConfig.xml";
	private static final String DEAD_MAN_ACTIVITY = "DeadManActivity";
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; they only need to differ from
	 * each other.
	 */
	private static final int DIALOG_INDEX_LOCATION = 0;
	private static final int DIALOG_INDEX_RESET = 1;
	private static final int DIALOG_INDEX_STOP = 2;
	private TextView userInformationTextView;
	private TextView buttonStop;
	private TextView buttonStart;
	private TextView buttonReset;
	private TextView buttonRestart;
	private RelativeLayout outerLayout;
	private ProgressBar progressBar;
	/**
	 * Filled by parseDeadmanConfig in onCreate, in file order; item indexes in the location dialog
	 * map straight into this list.
	 */
	private ArrayList<String> deadmanLocations;
	private ACCLogger logger;
	private DeadMan deadMan;
	private DeadManCountDownReceiver deadManCountDownReceiver;
	private TextView timeIntervalTextView;
	private ACCSettingsButton locationButton;

	/**
	 * Undefined has no case of its own in refresh() and falls through to the default branches.
	 */
	public enum deadManActivityStatus {
		Started, WillBeRenewed, Stopped, Reminder, Timeout, WaitForAnswer, Sending, Undefined, SendFailed
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Fetched before super.onCreate because parseDeadmanConfig logs through this field; the
		// log() helpers fetch their own instance instead.
		logger = ACCLogger.GetInstance(this);
		log(eLogSeverity.INFO, "onCreate()", "started");

		super.onCreate(savedInstanceState);

		// Must exist before parsing, since parseDeadmanConfig appends to it; if parsing fails
		// midway, entries read so far stay in the list.
		deadmanLocations = new ArrayList<String>();

		/*
		 * get deadman locations
		 */
		if (!parseDeadmanConfig())
		{
			// A failed parse only warns; the screen still opens, and the location dialog then
			// offers whatever entries were read, possibly none.
			Toast.makeText(getApplicationContext(), this.getResources().getText(R.string.deadmanConfigurationNotLoaded),
					Toast.LENGTH_LONG).show();
		}

		deadMan = DeadMan.GetInstance(getApplicationContext());

		// Set before any findViewById; onResume relies on timeIntervalTextView and locationButton
		// having been found here.
		setContentView(R.layout.deadman_settings);

		TextView labelDeadman = (TextView) findViewById(R.id.textHeader);
		labelDeadman.setText(R.string.deadman);

		timeIntervalTextView = (TextView) findViewById(R.id.accSettingsButtonTimeintervall);
		locationButton = (ACCSettingsButton) findViewById(R.id.accSettingsButtonLocation);
		buttonStart = (TextView) findViewById(R.id.deadmanStartButton);
		progressBar = (ProgressBar) findViewById(R.id.progressBarMessageWait);

		log(eLogSeverity.INFO, "onCreate()", "finished");
	}

	@Override
	protected void onResume() {

		super.onResume();

		log(eLogSeverity.INFO, "onResume()", "started");

		// A new receiver is registered on every resume and unregistered in onPause, so broadcasts
		// refresh the screen only while it is in the foreground.
		IntentFilter filterDeadManCountDownUpdate = new IntentFilter(ACTION_COUNTDOWN_UPDATE);
		this.deadManCountDownReceiver = new DeadManCountDownReceiver(this);
		this.registerReceiver(this.deadManCountDownReceiver, filterDeadManCountDownUpdate);

		buttonStop = (TextView) findViewById(R.id.deadmanStopButton);
		buttonStart = (TextView) findViewById(R.id.deadmanStartButton);
		buttonReset = (TextView) findViewById(R.id.deadmanReset);
		buttonRestart = (TextView) findViewById(R.id.deadmanRestart);
		userInformationTextView = (TextView) findViewById(R.id.deadmanCountDownField);

		buttonStart.setOnClickListener(this);
		buttonStop.setOnClickListener(this);
		buttonReset.setOnClickListener(this);
		buttonRestart.setOnClickListener(this);
		userInformationTextView.setOnClickListener(this);
		timeIntervalTextView.setOnClickListener(this);
		locationButton.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBarMessageWait);
		progressBar.setVisibility(View.INVISIBLE);

		outerLayout = (RelativeLayout) findViewById(R.id.deadManOuterRelativeLayout);

		// Read on resume so the screen catches up with status changes made while no receiver was
		// registered.
		deadManActivityStatus currentStatus = deadMan.getCurrentStatus(this);

		this.refresh(currentStatus);

		log(eLogSeverity.INFO, "onResume()", "finished");
	}

	/**
	 * Must balance the registration in onResume; unregistering a receiver that is not registered
	 * throws IllegalArgumentException.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		// Unregister the DeadManCountDown broadcast receiver
		unregisterReceiver(this.deadManCountDownReceiver);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Dispatches clicks for every view wired up in onResume, by view id.
	 */
	@SuppressLint("ParserError")
	@Override
	public void onClick(View v) {

		log(eLogSeverity.INFO, "onClick()", "started");

		switch (v.getId()) {
		case R.id.deadmanStartButton:

			// Start has two preconditions, checked in order: a non-empty subscriber name in the
			// default preferences and a non-empty current location from DeadMan. Either one
			// missing shows a toast and returns without sending.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this
					.getApplicationContext());
			String defaultSubscriberName = sharedPref.getString("pref_subscriber", "");

			if (defaultSubscriberName.isEmpty()) {

				Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscriberNameMissing),
						Toast.LENGTH_LONG).show();

				return;
			}

			String currentLocation = deadMan.getCurrentLocation(getApplicationContext());

			if (currentLocation.isEmpty()) {

				Toast.makeText(getApplicationContext(), getResources().getString(R.string.deadmanNoLocationSelected),
						Toast.LENGTH_LONG).show();

				return;
			}

			log(eLogSeverity.INFO, "onClick()", "deadmanStartButton clicked");

			log(eLogSeverity.INFO, "onClick()", "send Message...");

			// refresh is not called in this branch, so nothing on screen changes here directly.
			deadMan.sendDeadManMonitoringRequest(this);
			break;

		case R.id.deadmanReset:
			log(eLogSeverity.INFO, "onClick()", "deadmanReset clicked");
			showDialog(DIALOG_INDEX_RESET);
			break;

		case R.id.deadmanRestart:
			log(eLogSeverity.INFO, "onClick()", "deadmanRestart clicked");
			// Restarts at once, without the confirmation dialog that stop and reset use.
			deadMan.renewDeadMan(this, false);
			break;

		case R.id.deadmanStopButton:
			log(eLogSeverity.INFO, "onClick()", "deadmanStopButton clicked");
			showDialog(DIALOG_INDEX_STOP);
			break;

		// refresh enables this field only in Timeout, and a disabled view delivers no clicks, so
		// this path is reached only after a timeout.
		case R.id.deadmanCountDownField:
			log(eLogSeverity.INFO, "onClick()", "deadmanCountDownField clicked");
			showDialog(DIALOG_INDEX_STOP);
			break;

		// This view and the location button are enabled only in Stopped, so interval and location
		// can only be changed while monitoring is off.
		case R.id.accSettingsButtonTimeintervall:
			Intent settingsIntent = new Intent(this, NewSettingsActivity.class);
			startActivity(settingsIntent);
			break;

		case R.id.accSettingsButtonLocation:
			showDialog(DIALOG_INDEX_LOCATION);
			break;

		default:
			break;
		}

		log(eLogSeverity.INFO, "onClick()", "finished");
	}

	/**
	 * Example: for Reminder, start is hidden, stop and restart are shown, the field reads "< n
	 * min" with DeadMan's remaining time, and the background turns LightRed. For Undefined, all
	 * buttons and the progress bar are hidden and the inputs disabled, but field text and
	 * background keep their previous state.
	 */
	protected void refresh(deadManActivityStatus status) {

		log(eLogSeverity.INFO, "refresh()", "started with Status: " + status);

		String deadmanLocation = deadMan.getCurrentLocation(this);

		// An empty location leaves the button's summary as it was.
		if (!deadmanLocation.equals(""))
			locationButton.setSummaryText(deadmanLocation);


        /*
            Time Intervall
         */
		int timeTillDeath = deadMan.getInitialTimeTillDeath(this);
		// MessageFormat fills the indexed placeholder of the string resource and formats the int
		// with locale grouping, e.g. 1500 becomes 1,500 in an English locale.
		timeIntervalTextView.setText(MessageFormat.format(getString(R.string.deadmanTimeTillDeathInfo), timeTillDeath));

        /*
            Send Failed message
         */
		if (status.equals(deadManActivityStatus.SendFailed)) {

			// message for the user, that the send fails
			Intent intent = new Intent(this, DialogActivity.class);
			// SendFailed takes a separate path: it opens DialogActivity and resets DeadMan, and
			// skips every visibility, text and colour update below.
			intent.putExtra(DialogActivity.BUNDLE_TITLE, this.getResources().getString(R.string.messageSendFailedShortMessage));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);

			// Resets with false, unlike the user-confirmed reset in the DIALOG_INDEX_RESET dialog,
			// which passes true.
			deadMan.resetDeadMan(getApplicationContext(), false);

		} else {

            /*
                Input elements enablement
             */

			if (status.equals(deadManActivityStatus.Stopped)) {
				// Any status other than Stopped, Undefined included, disables both inputs.
				locationButton.setEnabled(true);
				timeIntervalTextView.setEnabled(true);
			} else {
				locationButton.setEnabled(false);
				timeIntervalTextView.setEnabled(false);
			}

            /*
                Button Visibility
             */
			if (status.equals(deadManActivityStatus.Stopped)) {
				buttonStart.setVisibility(View.VISIBLE);
			} else
				buttonStart.setVisibility(View.INVISIBLE);

			// WillBeRenewed keeps Stop but hides Restart; every status other than Started,
			// Reminder and WillBeRenewed hides both.
			if (status.equals(deadManActivityStatus.Started) || status.equals(deadManActivityStatus.Reminder)) {
				buttonStop.setVisibility(View.VISIBLE);
				buttonRestart.setVisibility(View.VISIBLE);
			} else if (status.equals(deadManActivityStatus.WillBeRenewed)) {
				buttonStop.setVisibility(View.VISIBLE);
				buttonRestart.setVisibility(View.INVISIBLE);
			} else {
				buttonStop.setVisibility(View.INVISIBLE);
				buttonRestart.setVisibility(View.INVISIBLE);
			}

			// Reset is shown only in WaitForAnswer, where start, stop and restart are all hidden.
			if (status.equals(deadManActivityStatus.WaitForAnswer))
				buttonReset.setVisibility(View.VISIBLE);
			else
				buttonReset.setVisibility(View.INVISIBLE);

			if (status.equals(deadManActivityStatus.Sending))
				progressBar.setVisibility(View.VISIBLE);
			else {
				progressBar.setVisibility(View.INVISIBLE);
			}

			// Timeout is the only case that enables the field, which makes it clickable to open
			// the stop dialog.
			switch (status) {
			/*
			 * statuses for userinformation field, different texts & click
			 * flags
			 */
			case Started:
				// The remaining time is read from DeadMan on each refresh, not counted here, so
				// the text changes only when a broadcast or resume triggers refresh.
				userInformationTextView.setText("< " + deadMan.getCurrentTimeTillDeath(this) + " min");
				userInformationTextView.setVisibility(View.VISIBLE);
				userInformationTextView.setEnabled(false);
				break;
			case WillBeRenewed:
				userInformationTextView.setText(this.getResources().getText(R.string.deadmanWillBeRestartedOnReminder));
				userInformationTextView.setVisibility(View.VISIBLE);
				userInformationTextView.setEnabled(false);
				break;
			case Stopped:
				userInformationTextView.setVisibility(View.INVISIBLE);
				userInformationTextView.setEnabled(false);
				break;
			case Reminder:
				userInformationTextView.setText("< " + deadMan.getCurrentTimeTillDeath(this) + " min");
				userInformationTextView.setVisibility(View.VISIBLE);
				userInformationTextView.setEnabled(false);
				break;
			case Timeout:
				userInformationTextView.setText(R.string.deadmanTimeOut);
				userInformationTextView.setVisibility(View.VISIBLE);
				userInformationTextView.setEnabled(true);
				break;
			case Sending:
				userInformationTextView.setText(R.string.messageWaitWhileSending);
				userInformationTextView.setVisibility(View.VISIBLE);
				userInformationTextView.setEnabled(false);
				break;
			case WaitForAnswer:
				userInformationTextView.setText(R.string.messageWaitForAnswer);
				userInformationTextView.setVisibility(View.VISIBLE);
				userInformationTextView.setEnabled(false);
				break;
			default:
				break;
			}

			/*
			 * statuses for background colors
			 */
			switch (status) {
			// Started and WillBeRenewed share green; Stopped, Sending and WaitForAnswer share
			// white.
			case Started:
			case WillBeRenewed:
				outerLayout.setBackgroundColor(this.getResources().getColor(R.color.LightGreen));
				break;
			case Stopped:
				outerLayout.setBackgroundColor(this.getResources().getColor(R.color.White));
				break;
			case Reminder:
				outerLayout.setBackgroundColor(this.getResources().getColor(R.color.LightRed));
				break;
			case Timeout:
				outerLayout.setBackgroundColor(this.getResources().getColor(R.color.Red));
				break;
			case Sending:
				outerLayout.setBackgroundColor(this.getResources().getColor(R.color.White));
				break;
			case WaitForAnswer:
				outerLayout.setBackgroundColor(this.getResources().getColor(R.color.White));
				break;
			default:
				break;
			}

		}

		log(eLogSeverity.INFO, "refresh()", "stopped");
	}

	/**
	 * Holds an explicit reference to the activity; a new one is created on each resume and lives
	 * only between onResume and onPause.
	 */
	private class DeadManCountDownReceiver extends BroadcastReceiver {

		private DeadmanActivity deadManCountDownActivity;

		public DeadManCountDownReceiver(DeadmanActivity deadManCountDownActivity) {
			this.deadManCountDownActivity = deadManCountDownActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Re-checks the action, although the filter built in onResume only admits
			// ACTION_COUNTDOWN_UPDATE.
			if (intent.getAction().equals(ACTION_COUNTDOWN_UPDATE)) {

				// The status comes from the shared DeadMan instance, not from the intent, so the
				// broadcast needs no extras.
				DeadMan deadMan = DeadMan.GetInstance(getApplicationContext());

				deadManCountDownActivity.refresh(deadMan.getCurrentStatus(context));
			}

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Makes later getIntent calls return the newest intent instead of the one that started the
		// activity.
		setIntent(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_dead_man_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The reset menu entry shows the same confirmation dialog as the reset button; other items go
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.optionDeadManReset:
			showDialog(DIALOG_INDEX_RESET);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Android calls this only the first time each id is shown and then reuses the dialog, so the
	 * location items are fixed from deadmanLocations at that first call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		AlertDialog.Builder dialogBuilder;

		switch (id) {

		case DIALOG_INDEX_LOCATION:
			dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.deadmanLocation);
			dialogBuilder.setItems(deadmanLocations.toArray(new String[] {}), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// which is the index of the tapped item and matches deadmanLocations, because
					// the item array was built from that list in order. The choice is stored in
					// DeadMan and shown on the button at once, without a refresh.
					String deadmanLocation = deadmanLocations.get(which);
					deadMan.setCurrentLocation(getApplicationContext(), deadmanLocation);
					locationButton.setSummaryText(deadmanLocation);
				}

			});
			dialog = dialogBuilder.create();

			break;

		case DIALOG_INDEX_RESET:
			dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(this.getResources().getString(R.string.resetView));
			dialogBuilder.setMessage(this.getResources().getString(R.string.resetViewConfirmation));
			dialogBuilder.setPositiveButton(this.getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

							// Runs only on yes; the no button changes nothing.
							deadMan.resetDeadMan(getApplicationContext(), true);

						}

					});
			dialogBuilder.setNegativeButton(this.getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// do nothing

						}

					});
			dialog = dialogBuilder.create();
			break;

		case DIALOG_INDEX_STOP:
			dialogBuilder = new AlertDialog.Builder(this);

			dialogBuilder.setTitle(this.getResources().getString(R.string.stopDeadman));
			dialogBuilder.setMessage(this.getResources().getString(R.string.stopDeadmanConfirmation));
			dialogBuilder.setPositiveButton(this.getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

                            // Stopping is sent as a monitoring request carrying the Stop response,
                            // using the application context.
                            deadMan.sendDeadManMonitoringRequest(getApplicationContext(), eDeadManResponse.Stop);
						}
					});
			dialogBuilder.setNegativeButton(this.getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// do nothing
						}
					});
			dialog = dialogBuilder.create();
			break;
		default:
			// Unknown ids are left to the base class.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Tries to parse the deadman config file, creating it from the default
	 * resource if it does not exist
	 * 
	 * @return true, if the config file could be parsed, else false
	 */
	private boolean parseDeadmanConfig() {

		// Becomes true only after the parse loop reaches the end of the document; every early
		// return yields false.
		boolean success = false;

		logger.Log(eLogSeverity.INFO, DeadmanActivity.class.getName(), "parseDeadmanConfig", "starting");

		// step 1: check if external storage is mounted
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {

			Toast.makeText(this, this.getResources().getString(R.string.externalStorageNotAccessable),
					Toast.LENGTH_SHORT).show();

			return (success);
		}
		logger.Log(eLogSeverity.INFO, DeadmanActivity.class.getName(), "parseDeadmanConfig", "external Storage mounted");

		// step 2: open ACC folder on external storage
		// get absolute path
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();

		// mkdir creates only this last level; an existing plain file named ACC makes mkdir fail,
		// and the method returns false below.
		File fileTestDir = new File(dir + "/ACC");

		Boolean dirCheck = true;

		if (!(fileTestDir.exists() && fileTestDir.isDirectory())) {

			logger.Log(eLogSeverity.INFO, DeadmanActivity.class.getName(), "parseDeadmanConfig", "dir does not exist: "
					+ fileTestDir);

			dirCheck = fileTestDir.mkdir();

		}

		if (!dirCheck) {

			// display dialog
			Toast.makeText(
					this,
					this.getResources().getString(R.string.folderFileNotFound)
                            + "ACC/" + DEADMAN_CONFIG_FILE, Toast.LENGTH_SHORT)
					.show();

			return (success);
		}

		// step 3: check if config file exists, otherwise create it
		File fileTest = new File(fileTestDir.getPath() + "/" + DEADMAN_CONFIG_FILE);

		if (!(fileTest.exists() && fileTest.isFile())) {

            // create file
            try {

                // false opens the file for overwriting rather than appending.
                FileOutputStream fileOutputStream = new FileOutputStream(fileTest, false);

                // choose userlanguage default
                int defaultResId = R.raw.dead_man_default_config_en;
                String language = Locale.getDefault().getLanguage();

                // Any default-locale language code containing "de" selects the German default; all
                // others get the English one.
                if (language.contains("de")) {
                    defaultResId = R.raw.dead_man_default_config_de;
                }

				InputStream inputStream = this.getResources().openRawResource(defaultResId);
				byte[] buff = new byte[1024];
				int read = 0;

				try {
					// read returns -1 at end of stream, which ends the loop; each chunk of up to
					// 1024 bytes is written with its actual length.
					while ((read = inputStream.read(buff)) > 0) {
						fileOutputStream.write(buff, 0, read);
					}
				} finally {
					inputStream.close();
					fileOutputStream.close();
				}
				
			} catch (Exception e) {

                logger.Log(eLogSeverity.WARNING, DeadmanActivity.class.getName(), "parseDeadmanConfig", "Default config file for dead man could not be created.", e);
                // a partly written file would keep the default from being copied at the next start
                fileTest.delete();

				return (success);
            }

        }

		// step 4: parse the file
		try (FileInputStream configStream = new FileInputStream(fileTest)) {

			// With namespaces on, getName returns the local name, so the Location check ignores
			// any prefix.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			// A null encoding lets the parser detect it from the document itself.
			xpp.setInput(configStream, null);

			int eventType = xpp.getEventType();
			String text = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// text keeps the last non-whitespace text seen; each Location end tag appends that
				// value. For <Location>Home</Location><Location>Office</Location> the list becomes
				// [Home, Office], and duplicates are kept.
				if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace())
					text = xpp.getText();

				if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("Location")) {

					deadmanLocations.add(text);
				}

				eventType = xpp.next();

			}

			success = true;

		} catch (XmlPullParserException e) {

			// Parse and I/O errors both return false; locations added before the error remain in
			// the list.
			logger.Log(eLogSeverity.SEVERE, DeadmanActivity.class.getName(), "parseDeadmanConfig", "Pull parser exception");

			return (success);
		} catch (IOException e) {

			logger.Log(eLogSeverity.SEVERE, DeadmanActivity.class.getName(), "parseDeadmanConfig", "IO parser exception");

			return (success);
		}

		return (success);
	}

	/**
	 * Both helpers fetch the logger singleton on each call and tag entries with DEAD_MAN_ACTIVITY
	 * rather than the class name used in parseDeadmanConfig; this overload always logs at WARNING
	 * with the throwable.
	 */
	private void log(String methodName, String message, Throwable e) {
		/*
		 * Log the Problem
		 */
		ACCLogger logger = ACCLogger.GetInstance(this);

		logger.Log(eLogSeverity.WARNING, DEAD_MAN_ACTIVITY, methodName, message, e);
	}

	/**
	 * Carries the INFO trace messages written throughout the activity.
	 */
	private void log(eLogSeverity severity, String methodName, String message) {

		ACCLogger logger = ACCLogger.GetInstance(this);

		logger.Log(severity, DEAD_MAN_ACTIVITY, methodName, message);
	}
}
