/*
 * Null-tolerant comparisons and equality checks for longs, strings and arrays; the array forms
 * follow Arrays.equals, so two null arrays are equal.
 */
package valvadex.util;

import java.util.Arrays;

public class CompareUtil {
	/**
	 * Avoids a-b, which can overflow.
	 */
	public static int compareTo(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	/** null sorts before any text. */
	public static int compareTo(String a, String b) {
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		return a.compareTo(b);
	}

	public static boolean equals(String a, String b) {
		return ObjectUtil.equals(a, b);
	}

	public static boolean equals(String[] a, String[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
