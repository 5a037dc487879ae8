/*
 * Plugin base that passes "ExtraCounter" to the AbstractPlugin constructor; subclasses implement
 * process, which receives a WrCounterPack.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrCounterPack;

public abstract class ExtraCounter extends AbstractPlugin {
	public ExtraCounter() {
		super("ExtraCounter");
	}

	public abstract void process(WrCounterPack pack);
}
