package de.ixmeTor.ACCApp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.message.Message;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logs all actions in the file ACCLog.log.
 * 
 */
public class ACCLogger {
	/**
	 * Private field of a ACCLogger.
	 */
	private final String FILENAME = "ACCLog.log";
	/**
	 * 262144 bytes is 256 × 1024. With NUMBER_FILES = 5 the rotated set holds at most about 5 ×
	 * 256 KB = 1280 KB.
	 */
	private final int FILE_SIZE = 262144; // 256 KB
	private final int NUMBER_FILES = 5;
	private static ACCLogger instance = null;
	private FileHandler handler;
	/**
	 * Static and shared by every instance. It stays null until GetInstance reads the preference,
	 * and forceLogging, startLogger and stopLogger overwrite it.
	 */
	private static Boolean loggingStarted;
	private static final Logger log = java.util.logging.Logger
			.getLogger(ACCLogger.class.getName());
	/**
	 * Indexed by the number stored in "pref_logger", so position 0..3 selects INFO, WARNING,
	 * SEVERE or NONE.
	 */
	private static eLogSeverity[] LOGGING_SEVERITY_TYPES = eLogSeverity
			.values();

	/**
	 * This Constructor starts the Logger if logging is enabled and the
	 * external storage is writable.
	 * 
	 * @param severity
	 */
	public ACCLogger(Context context, eLogSeverity severity) {
		if (loggingStarted && isExternalStoarageWritable()) {
			startLogger(severity, context);
		}
	}

	/**
	 * The preferences are read on every call, but the logger is built only when no instance
	 * exists: on the first call, or after stopLogger cleared it. Severity changes made later do
	 * not reach an existing instance.
	 */
	public static ACCLogger GetInstance(Context context) {
		eLogSeverity severity;

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Reads as null || (!loggingStarted && writable). Once the flag is true, for example after
		// forceLogging, the preference is not re-read.
		if (loggingStarted == null || !loggingStarted && isExternalStoarageWritable()) {
			loggingStarted = settings.getBoolean("pref_logger_on", true);
		}
		// The level is stored as a string index; the default "0" selects INFO.
		String severityIndex = settings.getString("pref_logger", "0");

		try {
			severity = LOGGING_SEVERITY_TYPES[Integer.parseInt(severityIndex)];
		} catch (ClassCastException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			severity = LOGGING_SEVERITY_TYPES[0];
		}
		if (instance == null) {
			instance = new ACCLogger(context, severity);
		}
		return instance;
	}

	/**
	 * Forces logging on errors. If logger was turned off by setting
	 * (loggingStarted is false) forceLogging turn it on temporary to log the
	 * error. Loglevel severe won't be prevented by normal logging turned off.
	 */
	public void forceLogging(Context context) {
		// stopLogger closes the current handler. The handler that replaces it only passes SEVERE
		// entries, because the logger level is also set to SEVERE.
		try {
			stopLogger(context);
			loggingStarted = true;
			if (isExternalStoarageWritable()) {
				startLogger(eLogSeverity.SEVERE, context);
			}
			// the forced logger is the one GetInstance hands out from now on, so no second handler opens
			instance = this;
		} catch (Exception ex) {
		} // suppress exceptions when logging force is called
	}

	/**
	 * Only MEDIA_MOUNTED counts as writable. A read-only mount or a removed card returns false.
	 */
	private static boolean isExternalStoarageWritable() {
		boolean mExternalStorageWriteable;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageWriteable = false;
			if (loggingStarted) {
			}
		}
		return mExternalStorageWriteable;
	}

	/**
	 * The startLogger method creates the file.
	 * 
	 * @param severity
	 * @param context
	 * @return
	 */
	public Boolean startLogger(eLogSeverity severity, Context context) {
		try {
			// INFO is the default. Every eLogSeverity constant has a case, and NONE maps to OFF.
			java.util.logging.Level level = java.util.logging.Level.INFO;
			switch (severity) {
			case INFO:
				level = Level.INFO;
				break;
			case WARNING:
				level = Level.WARNING;
				break;
			case SEVERE:
				level = Level.SEVERE;
				break;
			case NONE:
				level = Level.OFF;
				break;
			}
			// The level is set on both the logger and the handler, so both filter entries.
			log.setLevel(level);
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File dir = new File(path + "/ACC");
			// If a plain file named ACC exists, the check is false and mkdir fails because the
			// path is taken. The toast branch then runs.
			Boolean dirExists = dir.exists();
			dirExists &= dir.isDirectory();
			if (!dirExists)
				dirExists = dir.mkdir();

			if (dirExists) {
				// Append mode keeps earlier entries across restarts. With no %g in the pattern and
				// a count above one, FileHandler appends the generation, which gives ACCLog.log.0
				// to ACCLog.log.4.
				handler = new FileHandler(path + "/ACC/" + FILENAME,
						FILE_SIZE, NUMBER_FILES, true);

				handler.setFormatter(new SimpleFormatter());
				handler.setLevel(level);

				log.addHandler(handler);
				log.info("Logger Started");
				loggingStarted = true;
			} else {
				// In this branch loggingStarted is left unchanged.
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.folderFileNotFound)
								+ "ACC/" + FILENAME, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Any failure, such as the file not opening, switches logging off, and the Log methods
			// then write nothing.
			loggingStarted = false;
		}

		return loggingStarted;
	}

	/**
	 * The stopLogger method stops logging and closes the file handler.
	 * 
	 * @return
	 */
	public Boolean stopLogger(Context context) {
		Boolean stopRequestOK;
		try {
			// The flag is cleared first, but the next line still reaches the file because it goes
			// straight to log and skips the flag check in Log.
			loggingStarted = false;
			log.info("Logger Stopped");
			// If no handler was ever opened, this throws. The method then returns false, the
			// instance is not cleared, and the flag is already false.
			handler.close();
			log.removeHandler(handler);
			// The next GetInstance call builds and starts a new logger.
			instance = null;
			stopRequestOK = true;
		} catch (Exception e) {
			stopRequestOK = false;
		}
		return stopRequestOK;
	}

	/**
	 * This is the general log method.
	 * 
	 * @param severity
	 * @param sourceClass
	 * @param method
	 * @param text
	 */
	public void Log(eLogSeverity severity, String sourceClass, String method,
			String text) {
		try {
			// Storage is checked on every call, so entries are dropped while it is unmounted. NONE
			// has no case, so nothing is written for it.
			if (loggingStarted && isExternalStoarageWritable()) {
				switch (severity) {
				case INFO:
					log.info(sourceClass + "-" + method + ": " + text);
					break;
				case WARNING:
					log.warning(sourceClass + "-" + method + ": " + text);
					break;
				case SEVERE:
					log.severe(sourceClass + "-" + method + ": " + text);
					break;

				}
			}
		} catch (Exception ex) {
		} // suppress exceptions
	}

	/**
	 * This method creates a message string representation for logging.
	 * 
	 * @param severity
	 * @param sourceClass
	 * @param method
	 * @param text
	 * @param message
	 */
	public void Log(eLogSeverity severity, String sourceClass, String method,
			String text, Message message) {
		// message and message.getState() must not be null. Null dates come back from
		// DateToStringConverter as null and show up as "null" in the text.
		String messageInfo = "";
		messageInfo += "\nMessage Text: " + message.getText();
		messageInfo += "\nMessage Source Address: " + message.getSrcAddress();
		messageInfo += "\nMessage received: "
				+ DateToStringConverter.getDateAsString(message.getComeTime())
				+ " "
				+ DateToStringConverter.getTimeAsString(message.getComeTime());
		messageInfo += "\nMessage ID: " + message.getGuid();
		messageInfo += "\nMessage AcknID: " + message.getAcknowledgeId();
		// Both positive states report the positive time, negAcknowledged reports the negative
		// time, and other states add no time line.
		if (message.getState().equals(eAcknowledgeState.posAcknowledgedWithFeedback) ||
				message.getState().equals(eAcknowledgeState.posAcknowledgedWithoutFeedback)) {
			messageInfo += "\nMessage Acknowledge Time: "
					+ DateToStringConverter.getDateAsString(message
							.getPosAcknowledgedTime())
					+ " "
					+ DateToStringConverter.getTimeAsString(message
							.getPosAcknowledgedTime());
		}
		
		else if (message.getState().equals(eAcknowledgeState.negAcknowledged))
			messageInfo += "\nMessage Acknowledge Time: "
					+ DateToStringConverter.getDateAsString(message
							.getNegAcknowledgedTime())
					+ " "
					+ DateToStringConverter.getTimeAsString(message
							.getNegAcknowledgedTime());
		if (message.getIsGone())
			messageInfo += "\nMessage Gone Time: "
					+ DateToStringConverter.getDateAsString(message
							.getGoneTime())
					+ " "
					+ DateToStringConverter.getTimeAsString(message
							.getGoneTime());
		this.Log(severity, sourceClass, method, text + messageInfo);
	}

	/**
	 * This method creates a message string representation for logging.
	 * 
	 * @param severity
	 * @param sourceClass
	 * @param method
	 * @param text
	 * @param e
	 */
	public void Log(eLogSeverity severity, String sourceClass, String method,
			String text, Throwable e) {
		// e must not be null. The stack trace repeats the message in its first line.
		String messageInfo = "";

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		messageInfo += "\nMessage " + e.getMessage();
		messageInfo += "\nStacktrace " + sw.toString();

		this.Log(severity, sourceClass, method, text + messageInfo);
	}

}
