/*
 * Passes a pool id, the pool object and a result holder to the CustomPool plugin when one is
 * loaded, logging failures.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.CustomPool;

public class PluginCunstomPool {

	static {
		PluginLoadThread.getInstance();
	}

	public static CustomPool plugIn;

	public static void process(String id, Object pool, WrDBPoolResult result) {
		if (plugIn != null) {
			try {
				plugIn.process(id, pool, result);
			} catch (Throwable t) {
				Logger.println("A162", 10, t);
			}
		}
	}
}
