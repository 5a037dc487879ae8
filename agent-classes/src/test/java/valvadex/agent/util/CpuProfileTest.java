/*
 * Boots the agent with the CPU profiler set to start at boot. The test passes once a file named
 * valvadex-cpu-* in the dump folder under valvadex.home contains the ":::thread:::" marker. Old
 * dumps are deleted first so a leftover file cannot pass the test, and the JUnit timeout ends the
 * otherwise endless poll after 30 seconds.
 */
package valvadex.agent.util;

import java.io.File;

import org.junit.Test;

import valvadex.agent.boot.AgentBoot;
import valvadex.agent.net.LocalCollector;
import valvadex.util.FileUtil;

/** debug_cpu_enabled with debug_cpu_boot_start: the profiler started at boot writes dump/valvadex-cpu-*. */
public class CpuProfileTest {
	@Test(timeout = 30000)
	public void bootStartWritesTheDump() throws Exception {
		File dump = new File(System.getProperty("valvadex.home"), "dump");
		File[] old = dump.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			if (old[i].getName().startsWith("valvadex-cpu-"))
				old[i].delete();
		// The instance is created only for the server host and port properties its constructor
		// sets.
		new LocalCollector();
		System.setProperty("debug_cpu_enabled", "true");
		System.setProperty("debug_cpu_boot_start", "true");
		System.setProperty("debug_cpu_interval", "1000");
		AgentBoot.boot();
		while (true) {
			File[] f = dump.listFiles();
			for (int i = 0; f != null && i < f.length; i++) {
				if (f[i].getName().startsWith("valvadex-cpu-")
						&& new String(FileUtil.readAll(f[i]), "UTF-8").contains(":::thread:::"))
					return;
			}
			Thread.sleep(200);
		}
	}
}
