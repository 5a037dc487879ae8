/*
 * clong and cdouble do the work; cint and cfloat narrow their results, so out-of-range values wrap
 * or lose precision rather than fail.
 */
package valvadex.util;

/**
 * Conversions of Number, text or null that never throw: null and unparsable text give 0.
 */
public class CastUtil {
	public static int cint(Object o) {
		return (int) clong(o);
	}

	public static long clong(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o == null)
			return 0;
		String s = o.toString().trim();
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			// Falls back to a double parse, so text like "12.7" gives 12, truncated toward zero.
			return (long) cdouble(s);
		}
	}

	public static float cfloat(Object o) {
		return (float) cdouble(o);
	}

	public static double cdouble(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o == null)
			return 0;
		try {
			return Double.parseDouble(o.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String cString(Object o) {
		return o == null ? null : o.toString();
	}
}
