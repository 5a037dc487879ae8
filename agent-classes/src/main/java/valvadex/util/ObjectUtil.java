/*
 * Null-tolerant helpers that give "" for null and treat two nulls as equal.
 */
package valvadex.util;

public class ObjectUtil {
	/** Never null: null gives "". */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
