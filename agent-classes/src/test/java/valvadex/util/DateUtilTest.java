/*
 * Covers three areas. The server-time offset that DateUtil.currentTime applies and
 * DateUtil.systime ignores. The GMT+9 day boundaries and formats of DateUtilGmt9 and
 * DateTimeHelper. The day-start, minute and five-minute units of DateUtil.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {
	@Test
	public void serverTimeShiftsCurrentTime() {
		try {
			// The server time is set one hour ahead. The delta and currentTime move by about
			// 3600000 ms, while systime stays on the local clock. The 1000 ms bound allows for
			// time passing between calls.
			DateUtil.setServerTime(System.currentTimeMillis() + 3600000L, 1.0);
			assertTrue(Math.abs(DateUtil.getServerDelta() - 3600000L) < 1000);
			assertTrue(Math.abs(DateUtil.currentTime() - System.currentTimeMillis() - 3600000L) < 1000);
			assertTrue(Math.abs(DateUtil.systime() - System.currentTimeMillis()) < 1000);
		} finally {
			// The offset is static, so it is reset in finally to keep it from leaking into other
			// tests.
			DateUtil.setServerTime(System.currentTimeMillis(), 1.0);
		}
		assertTrue(Math.abs(DateUtil.getServerDelta()) < 1000);
	}

	@Test
	public void gmt9DaysAndFormats() {
		long t = DateUtilGmt9.yyyymmdd("20240101");
		assertEquals(1704034800000L, t); // 2023-12-31 15:00 UTC
		assertEquals("20240101", DateUtilGmt9.yyyymmdd(t));
		// One millisecond before GMT+9 midnight falls on the previous day, at hour 23.
		assertEquals("20231231", DateUtilGmt9.yyyymmdd(t - 1));
		DateTimeHelper h = DateUtilGmt9.helper;
		assertEquals("2024-01-01 00:00:00.007", h.datetime(t + 7));
		assertEquals(23, h.getHour(t - 1));
		assertEquals("mon", h.getWeekDay("20240101"));
		// With a UTC helper, 20231231 is a Sunday, and the GMT+9 helper gives "mon" for 20240101.
		assertEquals("sun", DateTimeHelper.getDateTimeHelper(TimeZone.getTimeZone("UTC")).getWeekDay("20231231"));
	}

	@Test
	public void dayStartAndUnits() {
		long now = System.currentTimeMillis();
		long start = DateUtil.getDateStartTime(now);
		// The bound allows up to 25 hours from day start, not exactly 24.
		assertTrue(start <= now && now - start < 86400000L + 3600000L);
		assertEquals(DateUtil.yyyymmdd(now), DateUtil.yyyymmdd(start));
		// 600000 ms is exactly 10 minutes, a five-minute boundary, so one millisecond earlier
		// falls in the previous unit. The same holds for 120000 ms and whole minutes.
		assertEquals(DateUtil.getFiveMinUnit(600000L) - 1, DateUtil.getFiveMinUnit(599999L));
		assertEquals(DateUtil.getMinUnit(120000L) - 1, DateUtil.getMinUnit(119999L));
	}
}
