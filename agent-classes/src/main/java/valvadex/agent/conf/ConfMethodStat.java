/*
 * Holds the method-statistics hook strings and a response flag as static fields, refreshed by
 * apply. Each string falls back to empty text and the flag falls back to true.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMethodStat {

	public static String hook_method_stat_supers = "";
	public static String hook_method_stat_interfaces = "";
	public static String hook_method_stat_patterns = "";
	public static boolean method_stat_res_enabled = true;

	public static void apply(Configure conf) {
		hook_method_stat_supers = conf.getValue("hook_method_stat_supers", "");
		hook_method_stat_interfaces = conf.getValue("hook_method_stat_interfaces", "");
		hook_method_stat_patterns = conf.getValue("hook_method_stat_patterns", "");

		method_stat_res_enabled = conf.getBoolean("method_stat_res_enabled", true);
	}
}
