/*
 * Writes a one-line ExtraCounter script under valvadex.home, compiles it through PluginLoader into
 * PluginExtraCounter.plugIn, and deletes the file. It then starts the agent against a
 * LocalCollector and reads frames until a CounterPack1 arrives whose extra map holds the value 7
 * that the script put.
 */
package valvadex.agent.plugin;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import valvadex.agent.counter.CountCollector;
import valvadex.agent.net.LocalCollector;
import valvadex.agent.plugin.x.ExtraCounter;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.Pack;
import valvadex.lang.ref.BOOLEAN;
import valvadex.net.NetFlag;
import valvadex.util.FileUtil;

/** A plugin/ExtraCounter.x script is compiled on the running JDK and fills the counter pack sent. */
public class PluginLoaderTest {
	@Test
	public void extraCounterScriptAddsItsField() throws Exception {
		LocalCollector collector = new LocalCollector();
		System.setProperty("realtime_interval", "1000");
		File x = new File(System.getProperty("valvadex.home"), "plugin/ExtraCounter.x");
		x.getParentFile().mkdirs();
		FileUtil.save(x, "$pack.put(\"plugin_x\", 7);".getBytes("UTF-8"));
		PluginExtraCounter.plugIn = (ExtraCounter) new PluginLoader(ExtraCounter.class).setParamName(new String[] { "$pack" })
				.create(getClass().getClassLoader(), new BOOLEAN());
		// The file is deleted as soon as the plugin object exists, so only the compiled instance
		// takes part afterwards.
		x.delete();

		collector.startAgent();
		CountCollector.getInstance();
		Pack p;
		// Each read blocks on the peer socket, which has a 20-second timeout. Frames that are not
		// counter packs are discarded.
		while (!((p = collector.read(NetFlag.NORMAL)) instanceof CounterPack1)) {
		}
		assertEquals(7, ((CounterPack1) p).extra.getInt("plugin_x"));
		collector.server.close();
	}
}
