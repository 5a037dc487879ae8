/*
 * Forwards each LogSinkPack, wrapped as WrLogSinkPack, to the plugIn LogSink; it does nothing
 * while plugIn is null and logs any Throwable.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.LogSink;
import valvadex.lang.pack.LogSinkPack;

public class PluginLogSink {

	public static LogSink plugIn;

	static {
		PluginLoadThread.getInstance();

	}

	public static void process(LogSinkPack log) {
		if (plugIn == null)
			return;
		try {
			plugIn.process(new WrLogSinkPack(log));
		} catch (Throwable t) {
			Logger.println("LogSink.x", 10, t);
		}
	}
}
