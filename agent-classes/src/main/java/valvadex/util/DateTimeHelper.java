/*
 * Each helper owns one GregorianCalendar fixed to its time zone; every public method is
 * synchronized because it moves that shared calendar to a new instant and then reads fields from
 * it. ymd and pad build the zero-padded texts, and the day parser feeds getWeekDay.
 */
package valvadex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date texts in one time zone. Week days are three lower-case English letters ("sun" to "sat"),
 * as written in the exception.silent_day setting.
 */
public class DateTimeHelper {
	private static final String[] WEEK_DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
	private final Calendar cal;

	private DateTimeHelper(TimeZone tz) {
		cal = new GregorianCalendar(tz);
	}

	public static DateTimeHelper getDateTimeHelper(TimeZone tz) {
		return new DateTimeHelper(tz);
	}

	/** "yyyy-MM-dd HH:mm:ss.SSS" */
	public synchronized String datetime(long time) {
		cal.setTimeInMillis(time);
		// Capacity 23 fits the full pattern exactly.
		StringBuilder sb = ymd(new StringBuilder(23), "-").append(' ');
		pad(sb, cal.get(Calendar.HOUR_OF_DAY), 2).append(':');
		pad(sb, cal.get(Calendar.MINUTE), 2).append(':');
		pad(sb, cal.get(Calendar.SECOND), 2).append('.');
		return pad(sb, cal.get(Calendar.MILLISECOND), 3).toString();
	}

	public synchronized String yyyymmdd(long time) {
		cal.setTimeInMillis(time);
		return ymd(new StringBuilder(8), "").toString();
	}

	/** The midnight that starts the day "yyyyMMdd". */
	public synchronized long yyyymmdd(String date) {
		// clear zeroes the time fields and set takes a zero-based month, hence the minus one; bad
		// text throws from parseInt or substring.
		cal.clear();
		cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
				Integer.parseInt(date.substring(6, 8)));
		return cal.getTimeInMillis();
	}

	public synchronized int getHour(long time) {
		cal.setTimeInMillis(time);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public synchronized String getWeekDay(String yyyymmdd) {
		cal.setTimeInMillis(yyyymmdd(yyyymmdd));
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one as array
		// index.
		return WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}

	private StringBuilder ymd(StringBuilder sb, String sep) {
		pad(sb, cal.get(Calendar.YEAR), 4).append(sep);
		pad(sb, cal.get(Calendar.MONTH) + 1, 2).append(sep);
		return pad(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
	}

	private static StringBuilder pad(StringBuilder sb, int v, int width) {
		String s = Integer.toString(v);
		for (int i = s.length(); i < width; i++)
			sb.append('0');
		return sb.append(s);
	}
}
