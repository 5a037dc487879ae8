/*
 * Accumulates key=value pairs in one StringBuilder through chained calls. Static n starts a
 * builder, and a, append, red and green add pairs to it. str returns the line as it is; red,
 * green, yellow and cyan wrap the whole line in one AnsiPrint colour.
 */
package valvadex.lang.slog;

import valvadex.util.AnsiPrint;

/** Builds a log line of "key=value" pairs separated by blanks, plain or in one ANSI colour. */
public class SLog {
	private final StringBuilder sb = new StringBuilder();

	public static SLog n(String key, Object value) {
		return new SLog().a(key, value);
	}

	public SLog a(String key, Object value) {
		return add(key + "=" + value);
	}

	public SLog a(String k1, Object v1, String k2, Object v2) {
		return a(k1, v1).a(k2, v2);
	}

	public SLog a(String k1, Object v1, String k2, Object v2, String k3, Object v3) {
		return a(k1, v1).a(k2, v2).a(k3, v3);
	}

	public SLog append(String key, String value) {
		return a(key, value);
	}

	/**
	 * Only this pair is coloured; the rest of the line stays plain unless a colour finisher is
	 * used.
	 */
	public SLog red(String key, Object value) {
		return add(AnsiPrint.red(key + "=" + value));
	}

	public SLog green(String key, Object value) {
		return add(AnsiPrint.green(key + "=" + value));
	}

	/**
	 * The blank is skipped before the first pair, so n("a",1).a("b",2).str() gives "a=1 b=2".
	 */
	private SLog add(String pair) {
		if (sb.length() > 0)
			sb.append(' ');
		sb.append(pair);
		return this;
	}

	public String red() {
		return AnsiPrint.red(sb.toString());
	}

	public String green() {
		return AnsiPrint.green(sb.toString());
	}

	public String yellow() {
		return AnsiPrint.yellow(sb.toString());
	}

	public String cyan() {
		return AnsiPrint.cyan(sb.toString());
	}

	public String str() {
		return sb.toString();
	}
}
