package valvadex.util;

/**
 * Base-32 text of a long (digits 0-9a-v, '-' before negatives); toLong32 reads it back and throws
 * NumberFormatException on other text.
 */
public class Hexa32 {
	public static String toString32(long v) {
		// 1023 gives "vv"; -32 gives "-10".
		return Long.toString(v, 32);
	}

	public static long toLong32(String s) {
		return Long.parseLong(s, 32);
	}
}
