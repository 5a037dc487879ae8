package valvadex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.lang.H1;

public class MeteringUtilTest {
	private final MeteringUtil<int[]> meter = new MeteringUtil<int[]>() {
		protected int[] create() {
			return new int[1];
		}

		protected void clear(int[] o) {
			o[0] = 0;
		}
	};

	private int sum(int period) {
		final int[] s = { 0 };
		meter.search(period, new H1<int[]>() {
			public void process(int[] b) {
				s[0] += b[0];
			}
		});
		return s[0];
	}

	@Test
	public void bucketsArePerSecondAndSearchCoversThePeriod() throws Exception {
		// Starts just after a second boundary so both adds land in one bucket.
		while (System.currentTimeMillis() % 1000 > 100)
			Thread.sleep(5);
		meter.getCurrentBucket()[0] += 2;
		meter.getCurrentBucket()[0] += 3;
		assertEquals(5, sum(1));
		Thread.sleep(1000);
		meter.getCurrentBucket()[0] += 1;
		assertEquals(1, sum(1));
		assertEquals(6, sum(2));
		assertEquals(6, sum(30));
	}
}
