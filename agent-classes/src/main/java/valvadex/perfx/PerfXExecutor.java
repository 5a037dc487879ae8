/*
 * Starts the enabled collectors once: the plugin executor loads, and the Java and system
 * collectors are started by their first getInstance call.
 */
package valvadex.perfx;

import valvadex.agent.conf.ConfPerfX;
import valvadex.perfx.java.PerfXJava;
import valvadex.perfx.plugin.PerfXPlugExecutor;
import valvadex.perfx.sys.PerfXSystem;

public class PerfXExecutor {
	public static void start() {
		if (!ConfPerfX.perfx_enabled)
			return;

		if (ConfPerfX.perfx_plugin_enabled) {
			PerfXPlugExecutor.getInstance().load();
		}

		if (ConfPerfX.perfx_java_enabled) {
			PerfXJava.getInstance();
		}
		if (ConfPerfX.perfx_system_enabled) {
			PerfXSystem.getInstance();
		}
		// Clearing the flag makes later start calls return at once, so plugins are not loaded
		// again.
		ConfPerfX.perfx_enabled = false;
	}
}
