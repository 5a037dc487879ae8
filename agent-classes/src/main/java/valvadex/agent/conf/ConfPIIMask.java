/*
 * Holds personal-data masking settings for log sinks and SQL, refreshed by apply, plus helpers
 * that read per-item properties by a composed key.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPIIMask {

	public static boolean pii_mask_logsink_enabled = false;
	public static String pii_mask_logsink_items;
	public static String pii_mask_logsink_replace = "***";

	public static boolean pii_mask_sql_enabled = false;
	public static String pii_mask_sql_items;
	public static String pii_mask_sql_replace = "pii-included";

	public static void apply(Configure conf) {
		pii_mask_logsink_enabled = conf.getBoolean("pii_mask_logsink_enabled", false);
		// Read with no fallback value, unlike the replace strings.
		pii_mask_logsink_items = conf.getValue("pii_mask_logsink_items");
		pii_mask_logsink_replace = conf.getValue("pii_mask_logsink_replace", "***");

		pii_mask_sql_enabled = conf.getBoolean("pii_mask_sql_enabled", false);
		pii_mask_sql_items = conf.getValue("pii_mask_sql_items");
		pii_mask_sql_replace = conf.getValue("pii_mask_sql_replace", "pii-included");
	}

	/**
	 * Reads the Configure instance's properties directly, so it does not depend on apply. For
	 * example, id "card" with key "regex" looks up pii_mask_logsink_card_regex.
	 */
	public static String getLogSinkProperty(String id, String key) {
		return Configure.getInstance().property.getProperty("pii_mask_logsink_" + id + "_" + key);
	}

	/**
	 * Same lookup as the log-sink helper, but with the pii_mask_sql_ prefix.
	 */
	public static String getSqlProperty(String id, String key) {
		return Configure.getInstance().property.getProperty("pii_mask_sql_" + id + "_" + key);
	}
}
