package valvadex.util;

import java.util.TimeZone;

/** Day texts in GMT+9, whatever the local zone is. */
public class DateUtilGmt9 {
	/**
	 * A fixed offset with no daylight saving, so day boundaries ignore the host zone.
	 */
	public static final DateTimeHelper helper = DateTimeHelper.getDateTimeHelper(TimeZone.getTimeZone("GMT+9"));

	public static String yyyymmdd(long time) {
		return helper.yyyymmdd(time);
	}

	public static long yyyymmdd(String date) {
		return helper.yyyymmdd(date);
	}
}
