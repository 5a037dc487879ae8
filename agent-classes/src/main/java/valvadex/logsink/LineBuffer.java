package valvadex.logsink;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits written text into lines. Text after the last newline is kept until a later write
 * completes it or flush takes it; a trailing '\r' is dropped from each line.
 */
public class LineBuffer {
	private static final String[] EMPTY = new String[0];
	private final StringBuilder tail = new StringBuilder();

	/** Returns the lines completed by text, never null. */
	public synchronized String[] append(String text) {
		tail.append(text);
		// With no newline yet, the text stays pending and the shared empty array is returned.
		int nl = tail.indexOf("\n");
		if (nl < 0)
			return EMPTY;
		List<String> out = new ArrayList<String>();
		int start = 0;
		while (nl >= 0) {
			out.add(line(start, nl));
			start = nl + 1;
			nl = tail.indexOf("\n", start);
		}
		// Only completed lines are removed; text after the last newline stays for the next call.
		tail.delete(0, start);
		return out.toArray(new String[out.size()]);
	}

	/** As append, with a newline after text. */
	public String[] appendLine(String text) {
		return append(text + "\n");
	}

	/** Takes the pending tail, or null when nothing is pending. */
	public synchronized String flush() {
		if (tail.length() == 0)
			return null;
		String s = line(0, tail.length());
		tail.setLength(0);
		return s;
	}

	private String line(int start, int end) {
		// One '\r' just before the end is dropped, so "a\r\n" yields "a" and "a\r\r\n" yields
		// "a\r".
		if (end > start && tail.charAt(end - 1) == '\r')
			end--;
		return tail.substring(start, end);
	}
}
