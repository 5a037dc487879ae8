/*
 * Each colour method passes its fixed SGR number to color, which wraps the text and resets after
 * it.
 */
package valvadex.util;

import java.util.regex.Pattern;

/** Wraps text in ANSI colour codes (ESC[3xm ... ESC[0m); erase removes such codes. */
public class AnsiPrint {
	/**
	 * Also matches multi-part codes like ESC[1;31m.
	 */
	private static final Pattern ANSI = Pattern.compile("\u001B\\[[;\\d]*m");

	public static String red(Object s) {
		return color(31, s);
	}

	public static String green(Object s) {
		return color(32, s);
	}

	public static String yellow(Object s) {
		return color(33, s);
	}

	public static String cyan(Object s) {
		return color(36, s);
	}

	/**
	 * A null s becomes the text null, coloured.
	 */
	private static String color(int code, Object s) {
		return "\u001B[" + code + "m" + s + "\u001B[0m";
	}

	public static String erase(String s) {
		return s == null ? null : ANSI.matcher(s).replaceAll("");
	}
}
