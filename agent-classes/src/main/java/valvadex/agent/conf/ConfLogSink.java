/*
 * Holds the agent's log-collection settings as public static fields, so other code reads them
 * directly without holding an instance. apply overwrites every field from a Configure on each
 * call. Several flags take their fallback from a master flag read earlier in the same call, or are
 * ANDed with it, so the order of reads inside apply matters. At the end of its sink settings,
 * apply passes the raw logsink_tags text to parseLogSinkTags, which caches that text and rebuilds
 * the tag list only when the text changes.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.org.json.JSONObject;

public class ConfLogSink {
	public static boolean watchlog_enabled = false;
	/**
	 * Until apply runs, watchlog_read_count holds 8. Once apply runs, a missing key gives 4 and
	 * any value below 1 is raised to 1.
	 */
	public static long watchlog_check_interval = 2000;
	public static int watchlog_read_count = 8;
	public static int watchlog_send_count = 1;
	public static int watchlog_buffer_size = 131072; // 128K

	public static boolean logsink_enabled = false;
	/**
	 * These per-source flags copy logsink_enabled once, at class load, while it is still false.
	 * apply links them again, using the freshly read logsink_enabled as each flag's fallback.
	 */
	public static boolean logsink_stdout_enabled = logsink_enabled;
	public static boolean logsink_stderr_enabled = logsink_enabled;
	public static boolean logsink_logback_enabled = logsink_enabled;
	public static boolean logsink_log4j_enabled = logsink_enabled;
	public static boolean logsink_tomcat_enabled = logsink_enabled;
	public static boolean logsink_custom_enabled = logsink_enabled;
	// 애플리케이션 특정 로깅 방식 대신 범용적인 로깅 방식으로 임의 로그 직접 수집하는 로그API 수집 옵션
	public static boolean logsink_logapi_enabled = logsink_enabled;
	/**
	 * Unlike the flags above, logger_util is not tied to logsink_enabled. It starts false and
	 * falls back to false in apply.
	 */
	public static boolean logsink_logger_util_enabled = false;

	public static int logsink_pack_queue_size = 1000;
	public static int logsink_linelog_queue_size = 1000;
	public static int logsink_stdout_queue_size = 1000;

	public static boolean debug_logsink_enabled = false;
	public static boolean debug_logsink_dropped_enabled = false;
	public static boolean debug_logsink_dropped_detail_enabled = false;
	public static int logsink_line_size = 512;
	public static int logsink_limit_content_log_silent_time = 1000;
	public static int logsink_limit_content_alert_silent_time = 10000;
	public static boolean logsink_limit_content_enabled = true;
	public static boolean logsink_limit_content_alert_enabled = false;
	public static int logsink_limit_content_length = 10000;
	public static boolean debug_logsink_limit_content_enabled = true;

	public static int debug_logsink_limit_content_length = 0;

	/**
	 * Starts true, but apply ANDs it with logsink_enabled, so it becomes false after any apply
	 * that finds logsink off.
	 */
	public static boolean logsink_zip_enabled = true;
	public static int logsink_max_buffer_size = 64 * 1024;
	public static int logsink_max_wait_time = 2000;
	public static int logsink_zip_min_size = 100;
	public static boolean debug_logsink_zip_enabled = false;
	//apply LogSinkTags in valvadex.conf

	public static List<String[]> logsink_tags = new ArrayList<String[]>();
	/**
	 * True only when the last parse produced at least one key/value pair.
	 */
	public static boolean _has_logsink_tags_ = false;
	/**
	 * Raw logsink_tags text from the last parse. It is compared with the new value so that an
	 * unchanged setting skips JSON parsing.
	 */
	private static String logsink_tags_str = "";

	public static int logsink_zip_defer_time = 30000;
	public static String logsink_category_log4j = "AppLog";
	public static String logsink_category_logback = "AppLog";
	public static String logsink_category_custom = "AppLog";
	public static String logsink_category_stderr = "AppStdErr";
	public static String logsink_category_stdout = "AppStdOut";
	public static String logsink_category_tomcat = "AppServer";
	public static String logsink_http_category = "AppLog";

	public static boolean logsink_http_request_header_enabled = false;
	public static boolean logsink_http_request_body_enabled = false;
	public static boolean logsink_http_response_header_enabled = false;
	public static boolean logsink_http_response_body_enabled = false;

	//rectime
	public static boolean logsink_rt_enabled = false;
	/**
	 * Like the source flags, these copy a false master at class load; apply recomputes them from
	 * logsink_rt_enabled and logsink_enabled.
	 */
	public static boolean logsink_rt_dbc_ok_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_dbc_error_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_httpc_ok_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_httpc_error_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_socket_enabled = logsink_rt_enabled;
	public static long logsink_rt_error_interval = 5000;
	public static long logsink_rt_ok_interval = 30000;

	//trace
	public static boolean logsink_trace_enabled = false;
	public static boolean logsink_trace_txid_enabled = true;
	public static boolean logsink_trace_mtid_enabled = true;
	public static boolean logsink_trace_custid_enabled = true;
	public static boolean logsink_trace_login_enabled = false;
	public static boolean logsink_trace_httphost_enabled = false;

	/**
	 * Read straight from its own key in apply, with no gate or fallback from other flags.
	 */
	public static boolean logsink_high_secure_enabled = false;
	public static boolean log_append_trace_enabled = false;

	//apply whole logsink confs at here
	public static void apply(Configure conf) {
		watchlog_enabled = conf.getBoolean("watchlog_enabled", false);
		watchlog_check_interval = conf.getLong("watchlog_check_interval", 2000);
		watchlog_read_count = conf.getInt("watchlog_read_count", 4);
		// A value such as 0 or -3 becomes 1, so the field is at least 1 after every apply.
		if (watchlog_read_count < 1) {
			watchlog_read_count = 1;
		}
		watchlog_send_count = conf.getInt("watchlog_send_count", 1);
		watchlog_buffer_size = conf.getInt("watchlog_buffer_size", 128 * 1024);

		// Read before the source, zip and rt flags because they use it as a fallback or a gate.
		logsink_enabled = conf.getBoolean("logsink_enabled", false);
		// Each source flag honours an explicit key and otherwise follows logsink_enabled. For
		// example, logsink_enabled=true with no logsink_stderr_enabled key yields true.
		logsink_stdout_enabled = conf.getBoolean("logsink_stdout_enabled", logsink_enabled);
		logsink_stderr_enabled = conf.getBoolean("logsink_stderr_enabled", logsink_enabled);
		logsink_logback_enabled = conf.getBoolean("logsink_logback_enabled", logsink_enabled);
		logsink_log4j_enabled = conf.getBoolean("logsink_log4j_enabled", logsink_enabled);
		logsink_tomcat_enabled = conf.getBoolean("logsink_tomcat_enabled", logsink_enabled);
		logsink_custom_enabled = conf.getBoolean("logsink_custom_enabled", logsink_enabled);
		// 애플리케이션 특정 로깅 방식 대신 범용적인 로깅 방식으로 임의 로그 직접 수집하는 로그API 수집 옵션
		logsink_logapi_enabled = conf.getBoolean("logsink_logapi_enabled", logsink_enabled);
		logsink_logger_util_enabled = conf.getBoolean("logsink_logger_util_enabled", false);

		logsink_pack_queue_size = conf.getInt("logsink_pack_queue_size", 1000);
		logsink_linelog_queue_size = conf.getInt("logsink_linelog_queue_size", 1000);
		logsink_stdout_queue_size = conf.getInt("logsink_stdout_queue_size", 1000);

		logsink_line_size = conf.getInt("logsink_line_size", 512);
		logsink_limit_content_enabled = conf.getBoolean("logsink_limit_content_enabled", true);
		logsink_limit_content_log_silent_time = conf.getInt("logsink_limit_content_log_silent_time", 1 * 1000);
		logsink_limit_content_alert_silent_time = conf.getInt("logsink_limit_content_alert_silent_time", 10 * 1000);
		logsink_limit_content_alert_enabled = conf.getBoolean("logsink_limit_content_alert_enabled", false);
		logsink_limit_content_length = conf.getInt("logsink_limit_content_length", 10000);
		debug_logsink_limit_content_enabled = conf.getBoolean("debug_logsink_limit_content_enabled", true);
		debug_logsink_enabled = conf.getBoolean("debug_logsink_enabled", false);
		debug_logsink_dropped_enabled = conf.getBoolean("debug_logsink_dropped_enabled", false);
		debug_logsink_dropped_detail_enabled = conf.getBoolean("debug_logsink_dropped_detail_enabled", false);

		debug_logsink_limit_content_length = conf.getInt("debug_logsink_limit_content_length", 0);

		// Compression needs logsink on: with logsink_enabled false this is false even when
		// logsink_zip_enabled=true.
		logsink_zip_enabled = logsink_enabled && conf.getBoolean("logsink_zip_enabled", true);
		logsink_max_buffer_size = conf.getInt("logsink_max_buffer_size", 64 * 1024);
		logsink_max_wait_time = conf.getInt("logsink_max_wait_time", 2000);
		logsink_zip_min_size = conf.getInt("logsink_zip_min_size", 100);
		debug_logsink_zip_enabled = conf.getBoolean("debug_logsink_zip_enabled", false);

		logsink_zip_defer_time = conf.getInt("logsink_zip_defer_time", 30000);


		logsink_category_log4j = conf.getValue("logsink_category_log4j", "AppLog");
		logsink_category_logback = conf.getValue("logsink_category_logback", "AppLog");
		logsink_category_custom = conf.getValue("logsink_category_custom", "AppLog");
		logsink_category_stdout = conf.getValue("logsink_category_stdout", "AppStdOut");
		logsink_category_stderr = conf.getValue("logsink_category_stderr", "AppStdErr");
		logsink_category_tomcat = conf.getValue("logsink_category_tomcat", "AppServer");

		logsink_http_category = conf.getValue("logsink_http_category", "AppLog");

		logsink_http_request_header_enabled = conf.getBoolean("logsink_http_request_header_enabled", false);
		logsink_http_request_body_enabled = conf.getBoolean("logsink_http_request_body_enabled", false);
		logsink_http_response_header_enabled = conf.getBoolean("logsink_http_response_header_enabled", false);
		logsink_http_response_body_enabled = conf.getBoolean("logsink_http_response_body_enabled", false);

		// The tag list is rebuilt only if the raw text differs from the text seen on the previous
		// call.
		parseLogSinkTags(conf);

		// Every rt flag is ANDed with logsink_enabled, and each sub-flag falls back to
		// logsink_rt_enabled. For example, logsink_enabled=true, logsink_rt_enabled=true and no
		// dbc_ok key gives dbc_ok true, while logsink_enabled=false forces all six false.
		logsink_rt_enabled = logsink_enabled && conf.getBoolean("logsink_rt_enabled", false);
		logsink_rt_dbc_ok_enabled = logsink_enabled && conf.getBoolean("logsink_rt_dbc_ok_enabled", logsink_rt_enabled);
		logsink_rt_dbc_error_enabled = logsink_enabled && conf.getBoolean("logsink_rt_dbc_error_enabled", logsink_rt_enabled);
		logsink_rt_httpc_ok_enabled = logsink_enabled && conf.getBoolean("logsink_rt_httpc_ok_enabled", logsink_rt_enabled);
		logsink_rt_httpc_error_enabled = logsink_enabled && conf.getBoolean("logsink_rt_httpc_error_enabled", logsink_rt_enabled);
		logsink_rt_socket_enabled = logsink_enabled && conf.getBoolean("logsink_rt_socket_enabled", logsink_rt_enabled);
		// Both intervals are longs; errors default to 5000 and successes to 30000.
		logsink_rt_error_interval = conf.getLong("logsink_rt_error_interval", 5 * 1000);
		logsink_rt_ok_interval = conf.getLong("logsink_rt_ok_interval", 30_000);

		logsink_trace_txid_enabled = conf.getBoolean("logsink_trace_txid_enabled", true);
		logsink_trace_mtid_enabled = conf.getBoolean("logsink_trace_mtid_enabled", true);
		logsink_trace_custid_enabled = conf.getBoolean("logsink_trace_custid_enabled", true);
		logsink_trace_login_enabled = conf.getBoolean("logsink_trace_login_enabled", false);
		logsink_trace_httphost_enabled = conf.getBoolean("logsink_trace_httphost_enabled", false);
		// An explicit logsink_trace_enabled key gives the same value in both blocks. Without that
		// key, the result is true if either logtag flag is true. Trace for txid=false, mtid=true:
		// the first block gives false and the second gives true. For txid=true, mtid=false: the
		// first gives true, and the second keeps true as its fallback.
		if (conf.getBoolean("logtag_txid_enabled", false)) {
			logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
		} else {
			logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", false);
		}
		if (conf.getBoolean("logtag_mtid_enabled", false)) {
			logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
		} else {
			logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", logsink_trace_enabled);
		}
		logsink_high_secure_enabled = conf.getBoolean("logsink_high_secure_enabled", false);
		log_append_trace_enabled = conf.getBoolean("log_append_trace_enabled", false);
	}

	/**
	 * Turns the logsink_tags JSON object text into pairs of [key, value as string]. For example,
	 * {"env":"prod","zone":3} gives [env, prod] and [zone, 3]. A new list is built and then
	 * assigned, so a list that a reader already holds is not changed. The unchecked warning comes
	 * from treating keys() as an Iterator of String.
	 */
	@SuppressWarnings("unchecked")
	private static void parseLogSinkTags(Configure conf) {
		String tags = conf.getValue("logsink_tags");
		// Absent or empty text clears the flag and the cache. The list is replaced only when it
		// has entries, so an already-empty list is kept.
		if (tags == null || tags.length() == 0) {
			_has_logsink_tags_ = false;
			logsink_tags_str = "";
			if (logsink_tags.size() > 0) {
				logsink_tags = new ArrayList<String[]>();
			}
			return;
		}
		// Same text as last time, so the parsed list stays as it is.
		if (tags.equals(logsink_tags_str)) {
			return;
		}

		// The text is cached before parsing, so text that fails to parse is not retried until it
		// changes.
		logsink_tags_str = tags;

		List<String[]> out = new ArrayList<String[]>();
		try {
			JSONObject obj = new JSONObject(logsink_tags_str);
			Iterator<String> itr = obj.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				Object value = obj.opt(key);
				// Null values are skipped, so a key maps to a pair only when opt returns
				// something.
				if (value != null) {
					out.add(new String[]{key, value.toString()});
				}
			}
		} catch (Throwable t) {
		}
		// If parsing throws, the pairs collected before the failure are still assigned here. An
		// empty result leaves _has_logsink_tags_ false.
		logsink_tags = out;
		_has_logsink_tags_ = out.size() > 0;
	}
}
