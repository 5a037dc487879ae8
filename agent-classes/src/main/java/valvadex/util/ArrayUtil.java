package valvadex.util;

import java.lang.reflect.Array;

/**
 * Null-tolerant helpers: a null array counts as empty, with length 0.
 */
public class ArrayUtil {
	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(byte[] a) {
		return a == null || a.length == 0;
	}

	public static int len(byte[] a) {
		return a == null ? 0 : a.length;
	}

	/**
	 * An array (primitive or object) prints as "[a, b, ...]", anything else as its toString; null gives null.
	 */
	public static String toString(Object o) {
		// Array.get boxes primitive elements, so an int[] {1, 2} prints "[1, 2]"; nested arrays
		// print with their default toString.
		if (o == null || !o.getClass().isArray())
			return o == null ? null : o.toString();
		StringBuilder sb = new StringBuilder("[");
		int n = Array.getLength(o);
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(Array.get(o, i));
		}
		return sb.append(']').toString();
	}
}
