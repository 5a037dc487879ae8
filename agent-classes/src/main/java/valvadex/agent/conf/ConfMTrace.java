/*
 * Holds multi-service trace settings as static fields, refreshed by a synchronized apply. apply
 * clamps the sampling rate, hashes the trace spec, and copies a user-agent prefix into a fixed
 * three-char array. mtrace_enabled and mtrace_rate are read first because later flags use them as
 * fallbacks.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;

public class ConfMTrace {
	public static boolean mtrace_enabled = true;
	public static int mtrace_basetime = 0;

	public static boolean mtrace_alltx_enabled = false;
	public static int mtrace_rate = 10;
	public static String _trace_mtrace_poid_key = "x-wtap-po";
	public static String _trace_mtrace_caller_key = "x-wtap-mst";
	public static String _trace_mtrace_spec_key1 = "x-wtap-sp1";

	public static String _trace_mtrace_traceparent_key = "traceparent";
	public static boolean mtrace_traceparent_enabled = false;

	public static boolean mtrace_caller_detect_traceparent_enabled = true;

	public static int mtrace_send_url_length = 250;
	public static String mtrace_spec = "";
	public static int mtrace_spec_hash = 0;

	public static boolean mtid_mtrace_enabled = true;
	public static boolean stat_mtrace_enabled = true;
	public static int stat_mtrace_max_count = 7000;
	public static boolean stat_service1_enabled = true;
	public static boolean _custom_trace_header_enabled = false;
	public static String custom_trace_header_key = null;

	public static boolean mtrace_auto_enabled = true;
	public static boolean mtrace_rate_configured = false;

	/**
	 * The contents of this array change in apply but the reference does not, so code holding the
	 * array sees updates. Its length matches mtraceable_user_agent_len.
	 */
	public static final char[] mtraceable_user_agent = "Moz".toCharArray();
	public static final int mtraceable_user_agent_len = 3;

	public static synchronized void apply(Configure conf) {
		mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
		mtrace_auto_enabled = conf.getBoolean("mtrace_auto_enabled", true);
		// Records only whether the key is present, regardless of its value or the clamping below.
		mtrace_rate_configured = conf.hasKey("mtrace_rate");
		mtrace_rate = conf.getInt("mtrace_rate", 10);
		// Clamped to the range 0..100: 150 becomes 100 and -5 becomes 0.
		if (mtrace_rate > 100) {
			mtrace_rate = 100;
		} else {
			if (mtrace_rate <= 0) {
				mtrace_rate = 0;
			}
		}
		// Defaults to true only when the clamped rate is exactly 100.
		mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", mtrace_rate == 100);
		_trace_mtrace_poid_key = conf.getValue("mtrace_poid_key", "x-wtap-po");
		_trace_mtrace_caller_key = conf.getValue("mtrace_caller_key", "x-wtap-mst");
		_trace_mtrace_spec_key1 = conf.getValue("mtrace_spec_key", "x-wtap-sp1");
		_trace_mtrace_traceparent_key = conf.getValue("mtrace_traceparent_key", "traceparent");
		mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", false);
		mtrace_caller_detect_traceparent_enabled = conf.getBoolean("mtrace_caller_detect_traceparent_enabled", true);

		mtrace_spec = conf.getValue("mtrace_spec", "");
		if (mtrace_spec == null || mtrace_spec.length() == 0) {
			mtrace_spec_hash = 0;
		} else {
			// Commas become underscores before hashing, so "a,b" hashes as "a_b". An empty spec
			// gives hash 0 without hashing.
			mtrace_spec = mtrace_spec.replace(',', '_');
			mtrace_spec_hash = HashUtil.hash(mtrace_spec);
		}
		mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", mtrace_enabled);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", mtrace_enabled);
		stat_mtrace_max_count = conf.getInt("stat_mtrace_max_count", 7000);
		mtrace_basetime = conf.getInt("mtrace_basetime", 0);
		stat_service1_enabled = conf.getBoolean("stat_service1_enabled", true);

		// The value of custum_trace_header_key serves as the fallback for custom_trace_header_key.
		// Any non-empty result turns the custom header on.
		custom_trace_header_key = conf.getValue("custom_trace_header_key", conf.getValue("custum_trace_header_key"));
		_custom_trace_header_enabled = (custom_trace_header_key != null && custom_trace_header_key.length() > 0);

		char[] chars = conf.getValue("mtraceable_user_agent", "Moz").toCharArray();
		// Only the first three chars are copied, so "Mozilla" gives "Moz". A shorter value such as
		// "ab" leaves the previous contents unchanged.
		if (chars.length >= mtraceable_user_agent_len) {
			for (int i = 0; i < mtraceable_user_agent_len; i++) {
				mtraceable_user_agent[i] = chars[i];
			}
		}
	}
}
