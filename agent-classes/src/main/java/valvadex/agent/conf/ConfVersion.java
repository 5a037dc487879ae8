/*
 * Holds trace_httpc_version, reloaded from configuration by apply with default 2.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfVersion {
	public static int trace_httpc_version = 2;
	
	public static void apply(Configure conf) {
		trace_httpc_version = conf.getInt("trace_httpc_version", 2);
	}
	
	
}
