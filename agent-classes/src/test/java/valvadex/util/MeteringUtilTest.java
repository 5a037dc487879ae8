/*
 * MeteringUtil holds one bucket per wall-clock second, made by create() and reset by clear().
 * search(period, handler) passes the handler each bucket within the last period seconds. The test
 * puts 5 into one second and 1 into the next, then sums over 1, 2 and 30 seconds.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.lang.H1;

public class MeteringUtilTest {
	private static int sum(MeteringUtil<int[]> meter, int period) {
		// A one-element array lets the anonymous handler add up bucket values.
		final int[] s = { 0 };
		meter.search(period, new H1<int[]>() {
			public void process(int[] b) {
				s[0] += b[0];
			}
		});
		return s[0];
	}

	private static long sec() {
		return System.currentTimeMillis() / 1000L;
	}

	@Test
	public void bucketsArePerSecondAndSearchCoversThePeriod() throws Exception {
		// buckets follow the wall clock: a run that a stall pushed past a second boundary is tried again
		for (int attempt = 1;; attempt++) {
			MeteringUtil<int[]> meter = new MeteringUtil<int[]>() {
				protected int[] create() {
					return new int[1];
				}

				protected void clear(int[] o) {
					o[0] = 0;
				}
			};
			long s0 = sec();
			meter.getCurrentBucket()[0] += 2;
			// Both updates land in the same second's bucket, so a one-second search gives 5.
			meter.getCurrentBucket()[0] += 3;
			int first = sum(meter, 1);
			boolean held = sec() == s0;
			while (sec() == s0)
				Thread.sleep(5);
			long s1 = sec();
			meter.getCurrentBucket()[0] += 1;
			int now = sum(meter, 1), two = sum(meter, 2), all = sum(meter, 30);
			// A run counts only if the first phase stayed in s0, the second began at s0 + 1, and
			// the sums ran within s1. Otherwise it retries, and after four failed tries the fifth
			// asserts anyway.
			if (attempt < 5 && !(held && s1 == s0 + 1 && sec() == s1))
				continue;
			assertEquals(5, first);
			assertEquals(1, now);
			// A period of 2 covers s0 and s1, so 5 + 1 = 6. A period of 30 adds nothing more on a
			// fresh meter.
			assertEquals(6, two);
			assertEquals(6, all);
			return;
		}
	}
}
