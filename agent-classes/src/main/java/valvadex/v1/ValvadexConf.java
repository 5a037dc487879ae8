/*
 * Static shortcuts onto the Configure singleton, each passing its key and default straight
 * through. onModified ignores a null callback and registers the rest under the id prefixed with
 * valvadex.v1.
 */
package valvadex.v1;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ValvadexConf {
	static Configure conf = Configure.getInstance();

	public static String get(String key) {
		return conf.getValue(key);
	}

	public static String get(String key, String def) {
		return conf.getValue(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		return conf.getBoolean(key, def);
	}

	public static int getInt(String key, int def) {
		return conf.getInt(key, def);
	}

	public static long getLong(String key, long def) {
		return conf.getLong(key, def);
	}

	public static float getFloat(String key, float def) {
		return conf.getFloat(key, def);
	}

	public static void onModified(String id, Runnable r) {
		if (r != null) {
			ConfObserver.add("valvadex.v1." + id, r);
		}
	}

}
