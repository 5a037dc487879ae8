/*
 * Lets a LogSink plugin inspect and change one LogSinkPack: read its content and category, mark it
 * dropped, set tags and fields, and add ANSI colour codes around the content or strip them from
 * it. Changes are made to the wrapped pack itself, so the plugin's edits carry through to whatever
 * holds it.
 */
package valvadex.agent.plugin;

import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.AnsiPrint;
import valvadex.util.StringUtil;

public class WrLogSinkPack {
	private LogSinkPack pack;
	/**
	 * ANSI escape sequences for ansi(); RESET is appended after the content to end the colouring.
	 */
	public static final String RESET = "\u001B[0m";
	public static final String BLACK = "\u001B[30m";
	public static final String RED = "\u001B[31m";
	public static final String GREEN = "\u001B[32m";
	public static final String YELLOW = "\u001B[33m";
	public static final String BLUE = "\u001B[34m";
	public static final String PURPLE = "\u001B[35m";
	public static final String CYAN = "\u001B[36m";
	public static final String WHITE = "\u001B[37m";

	public WrLogSinkPack(LogSinkPack pack) {
		this.pack = pack;
	}

	public void drop() {
		pack.dropped = true;
	}

	public String content() {
		return pack.content;
	}

	public boolean isContentWord(String w) {
		if (w == null)
			return false;

		// Plain, case-sensitive substring test on the content.
		return pack.content.indexOf(w) >= 0;
	}

	public String category() {
		return pack.category;
	}

	public boolean hasTag(String key) {
		return pack.tags.containsKey(key);
	}

	public String tag(String key) {
		return pack.tags.getText(key);
	}

	public void tag(String key, String value) {
		// A null value leaves any existing tag untouched rather than storing or removing it.
		if (value != null)
			pack.tags.put(key, value);
	}

	public void field(String key, String value) {
		field(key, new TextValue(value));
	}

	public void field(String key, long value) {
		field(key, new DecimalValue(value));
	}

	public void field(String key, float value) {
		field(key, new FloatValue(value));
	}

	public void field(String key, Value value) {
		// fields is created on first use, so a pack that never gets a field keeps it null.
		if (pack.fields == null)
			pack.fields = new MapValue();
		pack.fields.put(key, value);
	}

	public LogSinkPack inner() {
		return pack;
	}

	public void ansi(String color) {
		// Wraps the whole content, e.g. ansi(RED) on "boom" gives RED + "boom" + RESET; calling it
		// twice nests the codes.
		pack.content = color + pack.content + RESET;
	}

	public void removeAnsiFromContent() {
		// Null or empty content is left as is; otherwise AnsiPrint.erase rewrites it.
		if (StringUtil.isNotEmpty(pack.content)) {
			pack.content = AnsiPrint.erase(pack.content);
		}
	}

}
