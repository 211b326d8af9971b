/*
 * Formats a Date as day.month, hour:minute or day.month.year text; each method builds a new
 * SimpleDateFormat per call in the default time zone and returns null for a null date.
 */
package de.ixmeTor.ACCApp.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateToStringConverter {
	public static String getDateAsShortString(Date date) {
		String newDate = null;
		if (date != null) {
			// Example: 5 March gives "05.03", with no year.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
			newDate = dateFormat.format(date);
		}
		return newDate;
	}

	public static String getTimeAsString(Date time) {
		String newTime = null;
		if (time != null) {
			// 24-hour clock, e.g. 2:07 pm gives "14:07".
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			newTime = dateFormat.format(time);
		}
		return newTime;
	}

	public static String getDateAsString(Date date) {
		String newDate = null;
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			newDate = dateFormat.format(date);
		}
		return newDate;
	}
}
