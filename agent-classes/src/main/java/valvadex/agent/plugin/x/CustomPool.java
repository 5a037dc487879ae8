/*
 * Plugin base that passes "CustomPool" to the AbstractPlugin constructor; subclasses implement
 * process with a connection string, a data source and a WrDBPoolResult.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrDBPoolResult;

public abstract class CustomPool extends AbstractPlugin {
	public CustomPool() {
		super("CustomPool");
	}

	public abstract void process(String connString, Object dataSource, WrDBPoolResult result);
}
