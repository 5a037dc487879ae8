/*
 * Wraps each counter pack in a new WrCounterPack and gives it to the ExtraCounter plugin when
 * loaded; any throwable is logged.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.ExtraCounter;
import valvadex.lang.pack.CounterPack1;

public class PluginExtraCounter {
	static {
		PluginLoadThread.getInstance();
	}

	public static ExtraCounter plugIn;
	public static void process(CounterPack1 pack) {
		if (plugIn != null) {
			try {
				plugIn.process(new WrCounterPack(pack));
			} catch (Throwable t) {
				Logger.println("A163", 10, t);
			}
		}
	}

}
