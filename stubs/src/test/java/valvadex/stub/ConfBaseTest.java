package valvadex.stub;

import java.io.File;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfSysMon;
import valvadex.util.FileUtil;

/** The agent (booted in premain) polls the stand-in's ConfBase port; the base config reaches the applied config. */
public class ConfBaseTest {
	@Test(timeout = 30000)
	public void baseConfigIsApplied() throws Exception {
		File file = File.createTempFile("confbase", ".conf");
		file.deleteOnExit();
		FileUtil.save(file, "oshi_disk_path=/from-confbase\n".getBytes());
		System.setProperty("confbase_port", Integer.toString(ConfBase.start(0, file)));
		System.setProperty("confbase_host", "127.0.0.1");
		System.setProperty("confbase_enabled", "true");
		Configure.getInstance().reload();
		// the poll (5 s) brings it, the watcher (3 s) reloads and applies it; the timeout fails the test
		while (!"/from-confbase".equals(ConfSysMon.oshi_disk_path))
			Thread.sleep(200);
	}
}
