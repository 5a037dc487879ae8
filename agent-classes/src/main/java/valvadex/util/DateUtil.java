package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Agent time. currentTime() and now() are the local clock shifted by the delta to the collector's
 * clock that setServerTime keeps; systime() is the plain local clock.
 */
public class DateUtil {
	public static DateTimeHelper helper = DateTimeHelper.getDateTimeHelper(TimeZone.getDefault());

	/**
	 * volatile so every thread reads the latest delta.
	 */
	private static volatile long delta;

	public static long currentTime() {
		return System.currentTimeMillis() + delta;
	}

	public static long now() {
		return currentTime();
	}

	public static long systime() {
		return System.currentTimeMillis();
	}

	/** A monotonic clock in ms, for intervals only. */
	public static long nanoToMillis() {
		// nanoTime has an arbitrary origin; only differences between two calls mean anything.
		return System.nanoTime() / 1000000L;
	}

	/** Moves the delta toward serverTime - local time by rate (1.0 takes it entirely). */
	public static void setServerTime(long serverTime, double rate) {
		long d = serverTime - System.currentTimeMillis();
		// With delta 0, a server 1000 ms ahead and rate 0.5, delta becomes 500; the same offset
		// again gives 750.
		delta = delta + (long) ((d - delta) * rate);
	}

	public static long getServerDelta() {
		return delta;
	}

	public static String format(long time, String pattern) {
		// A new SimpleDateFormat per call, as one instance may not be shared between threads.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static long getDateStartTime(long time) {
		// Day text and back gives midnight in the default zone, without the server delta.
		return helper.yyyymmdd(helper.yyyymmdd(time));
	}

	public static long getMinUnit(long time) {
		// Counts units since the epoch: 120000 ms gives minute 2.
		return time / 60000L;
	}

	public static long getFiveMinUnit(long time) {
		return time / 300000L;
	}

	public static long getHourUnit(long time) {
		return time / 3600000L;
	}

	public static String hhmmss(long time) {
		return format(time, "HH:mm:ss");
	}

	public static String timestamp() {
		return timestamp(currentTime());
	}

	/** "yyyy-MM-dd HH:mm:ss.SSS" */
	public static String timestamp(long time) {
		return helper.datetime(time);
	}

	/** "yyyyMMddHHmmss", used in file names. */
	public static String ymdhms(long time) {
		return format(time, "yyyyMMddHHmmss");
	}

	public static String yyyymmdd(long time) {
		return helper.yyyymmdd(time);
	}
}
