package valvadex.util;

import valvadex.io.DataInputX;

/**
 * Dotted IPv4 text to and from a big-endian int; text that is not four numbers 0-255 gives 0 (all zero bytes).
 */
public class IPUtil {
	public static String toString(int ip) {
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}

	public static int toInt(String s) {
		return DataInputX.toInt(toBytes(s), 0);
	}

	public static byte[] toBytes(String s) {
		byte[] b = new byte[4];
		// Limit -1 keeps trailing empty parts, so "1.2.3." has four parts and fails on the empty
		// one.
		String[] p = s == null ? null : s.trim().split("\\.", -1);
		if (p == null || p.length != 4)
			return b;
		try {
			for (int i = 0; i < 4; i++) {
				int n = Integer.parseInt(p[i]);
				if (n < 0 || n > 255)
					return new byte[4];
				b[i] = (byte) n;
			}
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return b;
	}
}
