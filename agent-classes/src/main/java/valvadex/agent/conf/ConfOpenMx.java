/*
 * Holds OpenMx collection settings as static fields, refreshed by apply.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfOpenMx {

	public static boolean openmx_enabled = false;
	public static boolean debug_openmx_enabled = false;
	public static int openmx_interval = 10000;

	public static boolean openmx_tx_status_enabled = false;

	public static void apply(Configure conf) {
		openmx_enabled = conf.getBoolean("openmx_enabled", false);
		// Tx-status collection can be on only when openmx_enabled is also true.
		openmx_tx_status_enabled = openmx_enabled && conf.getBoolean("openmx_tx_status_enabled", false);

		debug_openmx_enabled = conf.getBoolean("debug_openmx_enabled", false);
		openmx_interval = conf.getInt("openmx_interval", 10 * 1000);
	}
}
