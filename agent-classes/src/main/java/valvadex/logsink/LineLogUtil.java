package valvadex.logsink;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;

/**
 * Sets the content of a line, cut to logsink_limit_content_length when the limit is enabled. While
 * lines are cut, a log line (debug_logsink_limit_content_enabled) and an alert
 * (logsink_limit_content_alert_enabled) are sent, each at most once per its silent time.
 */
public class LineLogUtil {
	/**
	 * Times of the last debug line and alert. Both start at 0, so the first cut normally passes
	 * the silent-time check.
	 */
	static long last_log, last_alert;

	/** A null content rejects the line: lineLog.content stays null. */
	public static void checkLogContent(LineLog lineLog, String content) {
		int limit = ConfLogSink.logsink_limit_content_length;
		if (content == null || ConfLogSink.logsink_limit_content_enabled == false || content.length() <= limit) {
			lineLog.content = content;
			return;
		}
		// A negative limit is clamped to 0, so the content becomes empty instead of substring
		// throwing.
		lineLog.content = content.substring(0, Math.max(0, limit));
		exceeded(lineLog.category, content, limit);
	}

	/**
	 * Synchronized so the check and update of last_log and last_alert are not interleaved between
	 * threads.
	 */
	private static synchronized void exceeded(String category, String content, int limit) {
		long now = System.currentTimeMillis();
		String msg = "logsink content of " + category + " cut to " + limit + " from " + content.length() + " chars";
		if (ConfLogSink.debug_logsink_limit_content_enabled
				&& now - last_log >= ConfLogSink.logsink_limit_content_log_silent_time) {
			last_log = now;
			int n = ConfLogSink.debug_logsink_limit_content_length;
			// A positive debug_logsink_limit_content_length appends that many leading chars of the
			// uncut content, e.g. 100 of a 5000-char line.
			Logger.println("LineLogUtil", n > 0 ? msg + ": " + content.substring(0, Math.min(n, content.length())) : msg);
		}
		if (ConfLogSink.logsink_limit_content_alert_enabled
				&& now - last_alert >= ConfLogSink.logsink_limit_content_alert_silent_time) {
			last_alert = now;
			EventPack e = new EventPack();
			e.title = "LOGSINK_CONTENT_LIMIT";
			e.level = 20;
			e.message = msg;
			e.attr.put("category", String.valueOf(category));
			DataPackSender.send(e);
		}
	}
}
