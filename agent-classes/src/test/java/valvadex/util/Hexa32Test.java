/*
 * Hexa32.toString32 and toLong32 must be exact inverses over zero, ±1, large values, both extremes
 * and a KeyGen key. Text that toLong32 cannot parse throws NumberFormatException.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Hexa32Test {
	@Test
	public void roundTripsEveryLong() {
		for (long v : new long[] { 0, 1, -1, 123456789012345L, -987654321098765L, Long.MAX_VALUE, Long.MIN_VALUE,
				KeyGen.next() }) {
			String s = Hexa32.toString32(v);
			// The encoded text is the message, so a failure shows which string did not decode.
			assertEquals(s, v, Hexa32.toLong32(s));
		}
	}

	@Test(expected = NumberFormatException.class)
	public void badCookieTextThrows() {
		Hexa32.toLong32("VALVADEX=");
	}
}
