/*
 * Holds statistics collection flags and per-table size limits as static fields, refreshed by
 * apply. The domain, login, referer, overall, IP and user-agent flags are ANDed with conf.enabled,
 * so turning that switch off disables them all whatever their keys say. The max counts and the
 * remaining flags are read without that gate.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfStat {

	public static boolean stat_domain_enabled = false;
	public static int stat_domain_max_count = 5000;

	public static boolean stat_login_enabled = false;
	public static int stat_login_max_count = 5000;

	public static boolean stat_referer_enabled = false;
	public static int stat_referer_max_count = 5000;

	/**
	 * Size limits default to 10000 for tx, ipurl and status_url, 5000 for the other tables, and
	 * 500 for user agents.
	 */
	public static int stat_tx_max_count = 10_000;
	public static int stat_sql_max_count = 5000;
	public static int stat_httpc_max_count = 5000;
	public static int stat_error_max_count = 5000;
	public static int stat_useragent_max_count = 500;

	public static boolean stat_enabled = true;
	public static boolean stat_ip_enabled = true;
	public static boolean stat_useragent_enabled = true;

	public static boolean debug_stat_enabled = false;

	public static byte stat_service_version = 4;

	public static boolean stat_sql_v2_enabled = false;

	public static boolean stat_1m_enabled = false;

	public static boolean stat_zip_enabled = true;

	public static int stat_ipurl_max_count = 10_000;
	public static boolean stat_ipurl_enabled = false;

	public static int stat_status_url_max_count = 10_000;
	public static boolean stat_status_url_enabled = false;

	public static void apply(Configure conf) {
		// For example, conf.enabled false with stat_domain_enabled=true still yields false.
		stat_domain_enabled = conf.enabled && conf.getBoolean("stat_domain_enabled", false);
		stat_domain_max_count = conf.getInt("stat_domain_max_count", 5000);
		stat_login_enabled = conf.enabled && conf.getBoolean("stat_login_enabled", false);
		stat_login_max_count = conf.getInt("stat_login_max_count", 5000);

		stat_referer_enabled = conf.enabled && conf.getBoolean("stat_referer_enabled", false);
		stat_referer_max_count = conf.getInt("stat_referer_max_count", 5000);

		stat_tx_max_count = conf.getInt("stat_tx_max_count", 10000);
		stat_sql_max_count = conf.getInt("stat_sql_max_count", 5000);
		stat_httpc_max_count = conf.getInt("stat_httpc_max_count", 5000);
		stat_error_max_count = conf.getInt("stat_error_max_count", 5000);
		stat_useragent_max_count = conf.getInt("stat_useragent_max_count", 500);

		// These three default to true but still need conf.enabled to be on.
		stat_enabled = conf.enabled && conf.getBoolean("stat_enabled", true);
		stat_ip_enabled = conf.enabled && conf.getBoolean("stat_ip_enabled", true);
		stat_useragent_enabled = conf.enabled && conf.getBoolean("stat_useragent_enabled", true);
		debug_stat_enabled = conf.getBoolean("debug_stat_enabled", false);

		// The cast to byte keeps only the low eight bits, so 260 becomes 4 and 200 becomes -56.
		stat_service_version = (byte) conf.getInt("stat_service_version", 4);

		stat_sql_v2_enabled = conf.getBoolean("stat_sql_v2_enabled", false);

		stat_1m_enabled = conf.getBoolean("stat_1m_enabled", false);

		stat_zip_enabled = conf.getBoolean("stat_zip_enabled", true);

		stat_ipurl_max_count = conf.getInt("stat_ipurl_max_count", 10000);
		// The ipurl and status_url flags default to false and are not gated by conf.enabled.
		stat_ipurl_enabled = conf.getBoolean("stat_ipurl_enabled", false);

		stat_status_url_max_count = conf.getInt("stat_status_url_max_count", 10000);
		stat_status_url_enabled = conf.getBoolean("stat_status_url_enabled", false);
	}
}
