/*
 * BitUtil.composite joins two values into a long, with getHigh and getLow taking them apart.
 * Nested, it builds a pcode of wsid in the high half and prod and sys as the two 16-bit halves of
 * the low int.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitUtilTest {
	@Test
	public void pcodeLayout() {
		short prod = 101, sys = (short) 0xFFFE;
		int wsid = 70000;
		long pcode = BitUtil.composite(wsid, BitUtil.composite(prod, sys));
		assertEquals(wsid, BitUtil.getHigh(pcode));
		int low = BitUtil.getLow(pcode);
		// sys 0xFFFE is negative as a short, yet prod still reads 101 from the top 16 bits, and
		// the mask gives back 0xFFFE.
		assertEquals(101, low >>> 16);
		assertEquals(0xFFFE, low & 0xFFFF);
		// a negative low half does not leak into the high half
		assertEquals(-5, BitUtil.getHigh(BitUtil.composite(-5, -1)));
		assertEquals(-1, BitUtil.getLow(BitUtil.composite(-5, -1)));
	}
}
