package valvadex.stub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

import valvadex.agent.JavaAgent;
import valvadex.util.FileUtil;

/**
 * This JVM runs with -javaagent (see the surefire argLine): the agent booted in premain and connects to
 * 127.0.0.1:16600, where the test starts the stand-in collector.
 */
public class AgentBootTest {

	@Test
	public void bootReachesTheStandIn() throws Exception {
		assertNotNull("premain ran", JavaAgent.instrumentation);
		Process collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Collector.class.getName(), "16600").redirectErrorStream(true)
				.start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(collector.getInputStream()));
			boolean handshake = false, boot = false;
			long end = System.currentTimeMillis() + 30000;
			for (String line = out.readLine(); line != null && System.currentTimeMillis() < end; line = out.readLine()) {
				handshake |= line.startsWith("handshake");
				boot |= line.startsWith("ParamPack") && line.contains("oname=");
				if (handshake && boot)
					break;
			}
			assertTrue("the session's handshake reached the stand-in", handshake);
			assertTrue("the boot info reached the stand-in", boot);

			File[] logs = new File(System.getProperty("valvadex.home"), "logs").listFiles();
			assertNotNull(logs);
			String log = new String(FileUtil.readAll(logs[0]), "UTF-8");
			assertTrue(log, log.contains("session open"));
		} finally {
			collector.destroy();
		}
	}
}
