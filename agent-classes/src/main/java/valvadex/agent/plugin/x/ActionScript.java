/*
 * Plugin base that passes "ActionScript" to the AbstractPlugin constructor; subclasses implement
 * process with an id and a script.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;

public abstract class ActionScript extends AbstractPlugin {
	public ActionScript() {
		super("ActionScript");
	}

	public abstract void process(String id, String script);
}
