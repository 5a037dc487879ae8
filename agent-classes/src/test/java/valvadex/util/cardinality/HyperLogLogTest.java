/*
 * Offers 5000 distinct values twice, checks that the estimate stays within 150 of 5000, so the
 * repeats are not counted again, then checks the serialized bytes.
 */
package valvadex.util.cardinality;

import static org.junit.Assert.*;

import org.junit.Test;

public class HyperLogLogTest {
	@Test
	public void estimatesDistinctValues() {
		HyperLogLog h = new HyperLogLog();
		for (int r = 0; r < 2; r++)
			for (long i = 0; i < 5000; i++)
				h.offer(i * 7919 + 12345);
		assertEquals(5000, h.cardinality(), 150);
		byte[] b = h.getBytes();
		assertTrue(b.length > 8);
		assertEquals(12, b[3]);
	}
}
