package valvadex.util;

import java.nio.charset.Charset;

/**
 * The one text hash of the agent: FNV-1a over the UTF-8 bytes (32 bit for hash, 64 bit for hash64). Null and ""
 * hash to 0, which callers treat as "no text".
 */
public class HashUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static int hash(String s) {
		return s == null || s.length() == 0 ? 0 : hash(s.getBytes(UTF8));
	}

	public static int hash(byte[] b) {
		if (b == null || b.length == 0)
			return 0;
		// The standard 32-bit FNV offset basis; the multiply wraps modulo 2^32.
		int h = 0x811c9dc5;
		for (int i = 0; i < b.length; i++) {
			// Masked so bytes of non-ASCII characters count as 0-255, not as negative values.
			h ^= b[i] & 0xff;
			h *= 0x01000193;
		}
		return h;
	}

	public static long hash64(String s) {
		if (s == null || s.length() == 0)
			return 0;
		byte[] b = s.getBytes(UTF8);
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < b.length; i++) {
			h ^= b[i] & 0xff;
			h *= 0x100000001b3L;
		}
		return h;
	}
}
