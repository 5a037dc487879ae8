/*
 * Fills the pool result with active and idle counts, read by calling getNumActive and getNumIdle
 * on the data source through the inherited method and cint helpers.
 */
package valvadex.agent.plugin.x.examples;

import valvadex.agent.plugin.WrDBPoolResult;
import valvadex.agent.plugin.x.CustomPool;

public class CustomPoolExamples extends CustomPool {

	@Override
	public void process(String connString, Object dataSource, WrDBPoolResult result) {
		int active = cint(method(dataSource, "getNumActive"));
		int idle = cint(method(dataSource, "getNumIdle"));
		result.active(active);
		result.idle(idle);
	}

}
