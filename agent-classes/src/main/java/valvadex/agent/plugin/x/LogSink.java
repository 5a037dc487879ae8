/*
 * Plugin base that passes "LogSink" to the AbstractPlugin constructor; subclasses implement
 * process, which receives a WrLogSinkPack.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrLogSinkPack;

public abstract class LogSink extends AbstractPlugin {
	public LogSink() {
		super("LogSink");
	}

	public abstract void process(WrLogSinkPack pack);
}
