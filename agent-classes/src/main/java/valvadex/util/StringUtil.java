package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Null-safe text helpers. split and tokenizer drop empty fields (so "/u/{id}" splits on '/' to ["u","{id}"] and
 * "a,,b" on ',' to ["a","b"]); null text gives an empty array.
 */
public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String trimToEmpty(String s) {
		return trimEmpty(s);
	}

	public static String toLower(String s) {
		return s == null ? null : s.toLowerCase();
	}

	public static String[] tokenizer(String s, String delims) {
		if (s == null)
			return new String[0];
		StringTokenizer st = new StringTokenizer(s, delims);
		// StringTokenizer splits on any single char of delims, while split below matches the whole
		// delimiter text.
		String[] out = new String[st.countTokens()];
		for (int i = 0; i < out.length; i++)
			out[i] = st.nextToken();
		return out;
	}

	public static String[] split(String s, char c) {
		return split(s, String.valueOf(c));
	}

	/** Splits on the whole delimiter text, dropping empty fields. */
	public static String[] split(String s, String delim) {
		if (s == null)
			return new String[0];
		List<String> out = new ArrayList<String>();
		int from = 0;
		while (from <= s.length()) {
			int x = s.indexOf(delim, from);
			int end = x < 0 ? s.length() : x;
			// end > from drops empty fields; in "a,,b" the gap between the commas has from 2 and
			// end 2.
			if (end > from)
				out.add(s.substring(from, end));
			if (x < 0)
				break;
			// Skips the whole delimiter, so "a::b" split on "::" gives ["a","b"].
			from = x + delim.length();
		}
		return out.toArray(new String[out.size()]);
	}

	public static String firstWord(String s, String delims) {
		String[] w = tokenizer(s, delims);
		// No token, whether from null, empty or delimiter-only text, gives "" rather than null.
		return w.length == 0 ? "" : w[0];
	}

	/** The text after the last c, or all of it when c is absent. */
	public static String cutLastString(String s, char c) {
		// lastIndexOf gives -1 when c is absent, and -1 + 1 = 0 keeps the whole string; "a.b.C" on
		// '.' gives "C".
		return s == null ? null : s.substring(s.lastIndexOf(c) + 1);
	}

	/** The text before the last delim, or all of it when delim is absent. */
	public static String cutOut(String s, String delim) {
		int x = s == null ? -1 : s.lastIndexOf(delim);
		// "a.b.C" cut at "." gives "a.b"; null stays null.
		return x < 0 ? s : s.substring(0, x);
	}

	public static String cutOut(String s, char c) {
		return cutOut(s, String.valueOf(c));
	}

	/** The text after the first delim, or all of it when delim is absent. */
	public static String delimAfterString(String s, String delim) {
		int x = s == null ? -1 : s.indexOf(delim);
		// "k=v=w" after "=" gives "v=w".
		return x < 0 ? s : s.substring(x + delim.length());
	}

	/** {key, value} split at the first delim, or {s} when delim is absent. */
	public static String[] divKeyValue(String s, String delim) {
		// s must not be null; "a=b=c" on "=" gives {"a", "b=c"}.
		int x = s.indexOf(delim);
		return x < 0 ? new String[] { s } : new String[] { s.substring(0, x), s.substring(x + delim.length()) };
	}

	public static String[] divKeyValueTrim(String s, String delim) {
		String[] kv = divKeyValue(s, delim);
		for (int i = 0; i < kv.length; i++)
			kv[i] = kv[i].trim();
		return kv;
	}

	/** Removes c from both ends, e.g. "\"jdbc/x\"" gives "jdbc/x". */
	public static String strip(String s, char c) {
		if (s == null)
			return null;
		int b = 0, e = s.length();
		while (b < e && s.charAt(b) == c)
			b++;
		// e > b stops this loop from passing the first one, so a string made only of c gives "".
		while (e > b && s.charAt(e - 1) == c)
			e--;
		return s.substring(b, e);
	}

	public static String truncate(String s, int len) {
		// A negative len throws StringIndexOutOfBoundsException, even for an empty s.
		return s == null || s.length() <= len ? s : s.substring(0, len);
	}

	public static String truncate(String s, int len, String tail) {
		// tail is added only when cutting, so the result can be as long as len + tail.length().
		return s == null || s.length() <= len ? s : s.substring(0, len) + tail;
	}

	public static String limiting(String s, int max) {
		return truncate(s, max);
	}
}
