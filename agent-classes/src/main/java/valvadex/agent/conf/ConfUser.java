/*
 * Decides how web clients are identified (IP, cookie, header, JSESSION or none) along with related
 * limits, reading each wclient_* key with older trace_user_* or realtime_user_* keys as fallbacks.
 * Every result is copied into the matching legacy field so code reading either name sees the same
 * value, and a log line is prepared when the identification type changes.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringUtil;

public class ConfUser {
	public static boolean wclient_enabled = true;

	/**
	 * Identification types stored in wclient_trace_type and trace_user_method.
	 */
	public final static int NONE = 0;
	public final static int IP = 1;
	public final static int COOKIE = 2;
	public final static int HEADER = 3;
	public final static int JSESSION = 4;

	public static int trace_user_method = IP;

	public static int wclient_trace_type = IP;

	public static String trace_user_jsession_key = "JSESSIONID";
	public static String wclient_jsession_key = "JSESSIONID";

	public static String trace_user_header_key = "token";
	public static String wclient_header_key = "token";

	public static int trace_user_cookie_limit = 4000;
	public static int wclient_cookie_limit = 4000;

	public static String wclient_cookie_domain = "";
	public static boolean _has_wclient_cookie_domain = false;
	
	public static boolean _has_user_domain = false;
	public static String trace_user_cookie_domain = "";
	/**
	 * Set only when a reload changes the trace type, and otherwise keeps its earlier text.
	 */
	public static String log = null;
	public static long wclient_thinktime_max= 300_000L;
	
	public static long realtime_user_thinktime_max= 300_000L;
	
	public static int wclient_max_count = 70000;
	
	
	
	public static void apply(Configure conf) {
		// Falls back from wclient_enabled to realtime_user_enabled to trace_user_enabled, then
		// true; conf.enabled being false disables it regardless.
		wclient_enabled=conf.enabled && conf.getBoolean("wclient_enabled", conf.getBoolean("realtime_user_enabled", conf.getBoolean("trace_user_enabled", true)));
		wclient_jsession_key = conf.getValue("wclient_jsession_key", conf.getValue("trace_user_jsession_key", "JSESSIONID"));
		trace_user_jsession_key = wclient_jsession_key;
		
		// A missing key gives valvadex here, not the token the field starts with.
		wclient_header_key= conf.getValue("wclient_header_key", conf.getValue("trace_user_header_key", "valvadex"));
		trace_user_header_key = wclient_header_key;
		
		int old = wclient_trace_type;
		if (wclient_enabled == false) {
			wclient_trace_type = NONE;
		} else {
			// Lowercased first, so Cookie or IP also match; empty or unknown text falls back to
			// the older boolean and ticket keys below.
			String t = conf.getValue("wclient_trace_type", conf.getValue("trace_user_method", ""));
			t = StringUtil.toLower(t);
			if ("ip".equals(t)) {
				wclient_trace_type = IP;
			} else if ("cookie".equals(t)) {
				wclient_trace_type = COOKIE;
			} else if ("header".equals(t)) {
				wclient_trace_type = HEADER;
			} else if ("jsession".equals(t)) {
				wclient_trace_type = JSESSION;
			} else if ("none".equals(t)) {
				wclient_trace_type = NONE;
			} else {
				// 기존 key값으로 설정
				if (conf.getBoolean("wclient_using_ip", conf.getBoolean("trace_user_using_ip", true))) {
					// The using_ip keys default to true, so with no type key at all the result is
					// IP.
					wclient_trace_type = IP;
				} else {
					// A non-empty ticket selects HEADER and replaces the header key after
					// trace_user_header_key was already copied, so only wclient_header_key carries
					// the ticket; otherwise COOKIE is used.
					String ticket = conf.getValue("wclient_header_ticket", conf.getValue("user_header_ticket", ""));
					if (StringUtil.isNotEmpty(ticket)) {
						wclient_trace_type = HEADER;
						wclient_header_key = ticket;
					} else {
						wclient_trace_type = COOKIE;
					}
				}
			}
		}
		trace_user_method =wclient_trace_type;
		if (old != wclient_trace_type) {
			log = "wclient_trace_type=" + toString(wclient_trace_type);
		}
		
		wclient_cookie_limit = conf.getInt("wclient_cookie_limit", conf.getInt("trace_user_cookie_limit", 4000));
		trace_user_cookie_limit = wclient_cookie_limit;
		
		// Domain lookup order is wclient_cookie_domain, trace_user_cookie_domain,
		// trace_user_domain, then empty, which clears both _has flags.
		String tmp = conf.getValue("trace_user_cookie_domain", conf.getValue("trace_user_domain", ""));
		wclient_cookie_domain = conf.getValue("wclient_cookie_domain", tmp);
		_has_wclient_cookie_domain = StringUtil.isNotEmpty(wclient_cookie_domain);
		trace_user_cookie_domain = wclient_cookie_domain;
		_has_user_domain=_has_wclient_cookie_domain;
		
		wclient_thinktime_max = conf.getInt("wclient_thinktime_max", conf.getInt("realtime_user_thinktime_max",300_000));
		realtime_user_thinktime_max = wclient_thinktime_max;
		
		wclient_max_count = conf.getInt("wclient_max_count", 70000);
	}
	private static String toString(int m) {
		switch (m) {
		case NONE:
			return "none";
		case IP:
			return "ip";
		case COOKIE:
			return "cookie";
		case HEADER:
			return "header";
		case JSESSION:
			return "jsession";
		default:
			return "unknown";
		}
	}
}
