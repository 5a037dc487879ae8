/*
 * Holds performance-extension collection settings, refreshed by apply. perfx_enabled is derived
 * from the Java and plugin flags rather than read from a key of its own.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPerfX {

	public static boolean perfx_enabled = false;
	public static boolean perfx_debug_enabled = false;

	public static boolean perfx_java_enabled = true;
	public static boolean perfx_plugin_enabled = false;
	public static int perfx_java_interval = 5000;
	public static int perfx_java_value_limit = 100;

	public static boolean perfx_system_enabled = true;
	public static int perfx_system_interval = 60000;

	public static int perfx_plugin_load_interval = 10000;
	public static int perfx_plugin_interval = 5000;
	/**
	 * Defaults to the valvadex.home system property plus /perfx, or to ./perfx when that property
	 * is unset.
	 */
	public static String perfx_plugin_libroot = System.getProperty("valvadex.home", ".") + "/perfx";

	public static void apply(Configure conf) {
		perfx_java_enabled = conf.getBoolean("perfx_java_enabled", true);
		perfx_plugin_enabled = conf.getBoolean("perfx_plugin_enabled", false);

		perfx_debug_enabled = conf.getBoolean("perfx_debug_enabled", false);

		// Reset first so that a true left by an earlier apply does not persist. The result is true
		// when perfx_java_enabled or perfx_plugin_enabled is true; perfx_system_enabled plays no
		// part.
		perfx_enabled = false;
		perfx_enabled = perfx_enabled || perfx_java_enabled;
		perfx_enabled = perfx_enabled || perfx_plugin_enabled;

		perfx_java_interval = conf.getInt("perfx_java_interval", 5000, 2000);
		perfx_java_value_limit = conf.getInt("perfx_java_value_limit", 100);

		perfx_system_enabled = conf.getBoolean("perfx_system_enabled", true);
		perfx_system_interval = conf.getInt("perfx_system_interval", 60000, 1000 * 5);

		perfx_plugin_load_interval = conf.getInt("perfx_plugin_load_interval", 10000, 1000 * 5);
		perfx_plugin_interval = conf.getInt("perfx_plugin_interval", 5000, 1000);
		perfx_plugin_libroot = conf.getValue("perfx_plugin_libroot", System.getProperty("valvadex.home", ".") + "/perfx");
	}
}
