/*
 * Simulates JVM heap. An okind divisible by four gets a 4 GB total, others 2 GB, and usage climbs
 * linearly within a cycle offset by oid and measured from TODAY.
 */
package valvadex.agent.setup.simula;

import java.util.Random;

import valvadex.util.DateUtil;

public class HeapSimula {
	static long m4G = 4L * 1024 * 1024 * 1024;
	static long m2G = 2L * 1024 * 1024 * 1024;
	static long m500M = 500L * 1024 * 1024;

	public static long getTot(String kind, int okind) {
		if (okind % 4 == 0)
			return m4G;
		else
			return m2G;
	}

	static long TODAY = DateUtil.getDateStartTime(System.currentTimeMillis());

	// Heap usage grows linearly over a one-hour (4G) or ten-minute (2G) cycle.
	public static long getUse(int oid, String kind, int okind, long time) {
		if (okind % 4 == 0) {
			int sec = (int) ((time - TODAY + Math.abs(oid)) % 3600000) / 1000;
			// Example: sec 1800 gives 2 GB plus 500 MB. From about sec 3160 the sum passes 4 GB,
			// and a random value just under the total is returned instead.
			long v = (long) (m4G * sec / 3600.0f) + m500M;
			if (v > m4G)
				return m4G - rand(0, 100000000);
			return v;
		}
		int sec = (int) ((time - TODAY + Math.abs(oid)) % 600000) / 1000;
		long v = (long) (m2G * sec / 600.0f);
		if (v > m2G)
			return m2G - rand(0, 100000000);
		return v;
	}

	static Random r = new Random();

	static int rand(int min, int max) {
		return r.nextInt((max - min)) + min;
	}
}
