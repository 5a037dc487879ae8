/*
 * Turns application log calls into LineLog records and hands each one straight to
 * LogTracer.logdirect, but only while the ConfLogSink log API switch is on; otherwise every call
 * is a no-op. Tags and fields are copied into the record's maps from a list of pairs, from maps,
 * or from a LogBox.
 */
package valvadex.v1;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.value.MapValue;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;

public class LogSink {

	public static void trace(String category, String content) {
		trace(category, null, content);
	}
	public static void trace(String category, List<String[]> tags, String content) {
		if (ConfLogSink.logsink_logapi_enabled) {
			LineLog line = new LineLog();
			putAll(line.tags, tags);
			line.category = category;
			line.content = content;
			LogTracer.logdirect(line);
		}
	}

	public static void trace(String category, Map<String, String> tags, Map<String, String> fields, String content) {
		if (ConfLogSink.logsink_logapi_enabled) {
			LineLog line = new LineLog();
			putAll(line.tags, tags);
			putAll(line.fields, fields);
			line.category = category;
			line.content = content;
			LogTracer.logdirect(line);
		}
	}

	/**
	 * This is the only overload that sets line.time; the others leave LineLog's default.
	 */
	public static void trace(long time, String category, Map<String, String> tags, Map<String, String> fields, String content) {
		if (ConfLogSink.logsink_logapi_enabled) {
			LineLog line = new LineLog();
			line.time = time;
			putAll(line.tags, tags);
			putAll(line.fields, fields);
			line.category = category;
			line.content = content;
			LogTracer.logdirect(line);
		}
	}

	/**
	 * Each entry needs at least two elements: the name at index 0 and the value at index 1. Any
	 * further elements are ignored, and a null list adds nothing.
	 */
	private static void putAll(MapValue target, List<String[]> key) {
		if (key == null)
			return;
		String[] ent;
		for (Iterator<String[]> k = key.iterator(); k.hasNext();) {
			ent = k.next();
			target.put(ent[0], ent[1]);
		}
	}

	/**
	 * A null map adds nothing; otherwise all string pairs are copied into the target.
	 */
	private static void putAll(MapValue target, Map<String, String> map) {
		if (map == null)
			return;
		target.putStringMapAll(map);
	}

	public static void trace(LogBox log) {
		if (ConfLogSink.logsink_logapi_enabled) {
			LineLog line = new LineLog();
			putAll(line.tags, log.tags);
			putAll(line.fields, log.fields);
			line.category = log.category;
			line.content = log.content;
			LogTracer.logdirect(line);
		}
	}

}
