/*
 * Forwards a trimmed id and a value to the loaded ActionScript plugin, doing nothing while none is
 * loaded and logging any throwable.
 */
package valvadex.agent.plugin;

import java.util.Properties;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.ActionScript;
import valvadex.util.StringUtil;

public class PluginActionScript {
	static {
		// Loading this class starts the thread that assigns plugIn.
		PluginLoadThread.getInstance();
	}

	static ActionScript  plugIn;
	static Properties dummy = new Properties();

	public static void process(String $id, String $value) {
		if (plugIn != null) {
			try {
				$id = StringUtil.trimEmpty($id);
				plugIn.process($id, $value);
			} catch (Throwable t) {
				Logger.println("A172", 10, t);
			}
		}
	}
}
