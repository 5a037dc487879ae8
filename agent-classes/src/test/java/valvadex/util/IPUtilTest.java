/*
 * IPUtil.toInt must agree with a big-endian read of IPUtil.toBytes and with IPUtil.toString for
 * dotted IPv4 text. null, empty or malformed input and IPv6 text give 0 from toInt and bytes that
 * read as 0.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.io.DataInputX;

public class IPUtilTest {
	@Test
	public void toIntAgreesWithBigEndianBytes() {
		for (String ip : new String[] { "10.0.0.1", "192.168.10.250", "255.255.255.255" }) {
			int v = IPUtil.toInt(ip);
			assertEquals(ip, DataInputX.toInt(IPUtil.toBytes(ip), 0), v);
			assertEquals(ip, IPUtil.toString(v));
		}
		// 192, 168, 10 and 250 are C0, A8, 0A and FA in hex, packed high octet first.
		assertEquals(0xC0A80AFA, IPUtil.toInt("192.168.10.250"));
	}

	@Test
	public void unparsableTextGivesZero() {
		// The list covers null, empty, too few parts, an octet of 256 and IPv6 text.
		for (String ip : new String[] { null, "", "abc", "1.2.3", "1.2.3.256", "fe80::1" }) {
			assertEquals(String.valueOf(ip), 0, IPUtil.toInt(ip));
			assertEquals(0, DataInputX.toInt(IPUtil.toBytes(ip), 0));
		}
	}
}
