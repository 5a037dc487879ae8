/*
 * Holds request-log settings as static fields that the request-log writer and file threads read
 * directly. apply() refreshes them from a Configure instance. It reads the sink switches first and
 * derives the overall enable flag from them. It then loads buffer, path, retention and separator
 * settings, followed by per-field flags whose default is reqlog_default_enabled, so that flag must
 * be loaded before them. The comma-separated key lists are parsed last. When file output is on,
 * the file thread is started.
 */
package valvadex.reqlog;

import valvadex.agent.Configure;
import valvadex.reqlog.file.ReqLogFile;
import valvadex.util.StringUtil;

public class ReqLogConf {
	// core
	public static boolean reqlog_enabled = false;
	public static boolean reqlog_file_enabled = false;
	public static boolean reqlog_logsink_enabled = false;

	/**
	 * When true, only entries whose error is set are written.
	 */
	public static boolean reqlog_error_only_enabled = false;

	// defaults
	public static boolean reqlog_default_enabled = false;
	// value
	public static int reqlog_file_buffer_size = 8192;
	/**
	 * Capacity of the writer's queue. The writer registers an observer that sets it again from
	 * this field.
	 */
	public static int reqlog_queue_size = 1000;
	/**
	 * Minimum milliseconds between queue-full or write-failure messages.
	 */
	public static long reqlog_faillog_interval = 10000;
	/**
	 * When true, the writer is flushed after every entry.
	 */
	public static boolean reqlog_write_flush = true;

	public static String reqlog_base = "./reqlog";
	public static String reqlog_file = "reqlog.log";
	/**
	 * A path that must exist before the file thread opens any log. Null or empty skips the wait.
	 */
	public static String reqlog_mount_check = null;
	public static boolean reqlog_clean_enabled = false;
	/**
	 * Days of dated files kept when cleaning is on. A value below 1 makes the clean delete
	 * nothing.
	 */
	public static int reqlog_keep_date = 3;

	// seperator
	public static char reqlog_seperator = '|';

	// field
	public static boolean reqlog_x_etime = true;
	public static boolean reqlog_x_elapsed = true;
	public static boolean reqlog_x_url = true;
	public static boolean reqlog_x_httphost = true;
	public static boolean reqlog_x_method = true;
	public static boolean reqlog_x_ip = true;
	public static boolean reqlog_x_wcid = true;
	public static boolean reqlog_x_status = true;
	public static boolean reqlog_x_error = true;
	public static boolean reqlog_x_errormsg = true;
	public static boolean reqlog_x_useragent = true;
	public static boolean reqlog_x_txid = true;

	// value null이 아닌 경우

	public static boolean reqlog_x_custid = false;
	/**
	 * Only used when reqlog_x_custid is false. Both write the same custid value under different
	 * names.
	 */
	public static boolean reqlog_x_gtid = true;

	public static boolean reqlog_x_full_url = true;

	// value 0이 아닌 경우
	public static boolean reqlog_x_mtid = true;
	public static boolean reqlog_x_mdepth = true;

	// count 0이 아닌 경우
	public static boolean reqlog_x_httpc = true;
	public static boolean reqlog_x_sql = true;
	public static boolean reqlog_x_dbc = true;
	public static boolean reqlog_x_login = true;
	public static boolean reqlog_x_rs = true;

	/**
	 * True when at least one of the four key lists below is set.
	 */
	public static boolean _reqlog_has_httpreq = false;

	/**
	 * Key lists from comma-separated settings. Each is null when no tokens are found.
	 */
	public static String[] reqlog_parameter;
	public static String[] reqlog_header;
	public static String[] reqlog_cookie;
	public static String[] reqlog_resp_header;

	/**
	 * Limit passed to StringUtil.limiting for error messages, user agents and parameter values.
	 */
	public static int reqlog_value_limit = 200;

	public static boolean reqlog_x_referer = true;

	public static void apply(Configure conf) {
		// core
		reqlog_enabled = conf.getBoolean("reqlog_enabled", false);
		// Defaults to the configured reqlog_enabled, so turning on only that switch enables file
		// output.
		reqlog_file_enabled = conf.getBoolean("reqlog_file_enabled", reqlog_enabled);
		reqlog_logsink_enabled = conf.getBoolean("reqlog_logsink_enabled", false);

		// Overrides the configured value: request logging is on exactly when at least one sink is
		// on.
		reqlog_enabled = reqlog_logsink_enabled || reqlog_file_enabled;

		// defaults
		reqlog_default_enabled = conf.getBoolean("reqlog_default_enabled", true);

		reqlog_file_buffer_size = conf.getInt("reqlog_file_buffer_size", 8192);
		reqlog_queue_size = conf.getInt("reqlog_queue_size", 1000);
		// Read as an int and widened to the long field.
		reqlog_faillog_interval = conf.getInt("reqlog_faillog_interval", 10000);
		reqlog_write_flush = conf.getBoolean("reqlog_write_flush", true);
		// Without a reqlog_base setting, the directory goes under the valvadex.home system
		// property, or under the working directory when that is unset.
		String home = System.getProperty("valvadex.home", ".");
		reqlog_base = conf.getValue("reqlog_base", home + "/reqlog");

		// A pod name gives each pod its own file, so POD_NAME web-1 yields reqlog-web-1.log.
		String defname = Configure.POD_NAME == null ? "reqlog.log" : "reqlog-" + Configure.POD_NAME + ".log";
		reqlog_file = conf.getValue("reqlog_file", defname);

		reqlog_mount_check = conf.getValue("reqlog_mount_check");

		reqlog_keep_date = conf.getInt("reqlog_keep_date", 3);
		reqlog_clean_enabled = conf.getBoolean("reqlog_clean_enabled", false);

		// seperator
		reqlog_seperator = conf.getChar("reqlog_seperator", '|');

		// field
		reqlog_x_etime = conf.getBoolean("reqlog_x_etime", reqlog_default_enabled);
		// Like the flag above, every field flag falls back to reqlog_default_enabled, so setting
		// that to false turns off every field that is not set explicitly.
		reqlog_x_elapsed = conf.getBoolean("reqlog_x_elapsed", reqlog_default_enabled);
		reqlog_x_url = conf.getBoolean("reqlog_x_url", reqlog_default_enabled);

		reqlog_x_full_url = conf.getBoolean("reqlog_x_full_url", reqlog_default_enabled);

		reqlog_x_httphost = conf.getBoolean("reqlog_x_httphost", reqlog_default_enabled);
		reqlog_x_method = conf.getBoolean("reqlog_x_method", reqlog_default_enabled);
		reqlog_x_ip = conf.getBoolean("reqlog_x_ip", reqlog_default_enabled);
		reqlog_x_wcid = conf.getBoolean("reqlog_x_wcid", reqlog_default_enabled);

		reqlog_x_status = conf.getBoolean("reqlog_x_status", reqlog_default_enabled);
		reqlog_x_error = conf.getBoolean("reqlog_x_error", reqlog_default_enabled);
		reqlog_x_errormsg = conf.getBoolean("reqlog_x_errormsg", reqlog_default_enabled);
		reqlog_x_useragent = conf.getBoolean("reqlog_x_useragent", reqlog_default_enabled);
		reqlog_x_txid = conf.getBoolean("reqlog_x_txid", reqlog_default_enabled);

		// Here custid also defaults to reqlog_default_enabled. As a result, gtid appears in the
		// output only when custid is turned off.
		reqlog_x_custid = conf.getBoolean("reqlog_x_custid", reqlog_default_enabled);
		reqlog_x_gtid = conf.getBoolean("reqlog_x_gtid", reqlog_default_enabled);

		reqlog_x_mtid = conf.getBoolean("reqlog_x_mtid", reqlog_default_enabled);
		reqlog_x_mdepth = conf.getBoolean("reqlog_x_mdepth", reqlog_default_enabled);

		reqlog_x_dbc = conf.getBoolean("reqlog_x_dbc", reqlog_default_enabled);
		reqlog_x_httpc = conf.getBoolean("reqlog_x_httpc", reqlog_default_enabled);
		reqlog_x_sql = conf.getBoolean("reqlog_x_sql", reqlog_default_enabled);

		reqlog_x_login = conf.getBoolean("reqlog_x_login", reqlog_default_enabled);
		reqlog_x_rs = conf.getBoolean("reqlog_x_rs", reqlog_default_enabled);

		reqlog_parameter = updateReqKeys(conf, "reqlog_parameter");
		reqlog_header = updateReqKeys(conf, "reqlog_header");
		reqlog_cookie = updateReqKeys(conf, "reqlog_cookie");
		reqlog_resp_header = updateReqKeys(conf, "reqlog_resp_header");
		// Non-short-circuit | runs all four null tests. The result is true if any list is set.
		_reqlog_has_httpreq = (reqlog_parameter != null | reqlog_header != null | reqlog_cookie != null
				| reqlog_resp_header != null);

		reqlog_value_limit = conf.getInt("reqlog_value_limit", 200);
		reqlog_x_referer = conf.getBoolean("reqlog_x_referer", reqlog_default_enabled);

		reqlog_error_only_enabled = conf.getBoolean("reqlog_error_only_enabled", false);

		// The file is opened before the first entry comes, which is dropped while none is open.
		if (reqlog_file_enabled)
			ReqLogFile.getInstance();
	}

	/**
	 * Tokenizes the setting by commas and turns an empty result into null, so callers only need to
	 * test for null.
	 */
	private static String[] updateReqKeys(Configure conf, String key) {
		String[] varr = StringUtil.tokenizer(conf.getValue(key), ",");

		if (varr != null && varr.length > 0) {
			return varr;
		}

		return null;
	}

}
