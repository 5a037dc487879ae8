package valvadex.stub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.JavaAgent;
import valvadex.util.FileUtil;

/**
 * This JVM runs with -javaagent (see the surefire argLine): the agent booted in premain and connects to
 * 127.0.0.1 at valvadex_server_port, where the test starts the stand-in collector.
 */
public class AgentBootTest {
	Process collector;

	@After
	public void stop() throws InterruptedException {
		collector.destroy();
		collector.waitFor(); // the port is free for the next test
	}

	@Test(timeout = 60000)
	public void bootReachesTheStandIn() throws Exception {
		assertNotNull("premain ran", JavaAgent.instrumentation);
		collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Collector.class.getName(), System.getProperty("valvadex_server_port"))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(collector.getInputStream()));
		boolean handshake = false, boot = false;
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			handshake |= line.startsWith("handshake");
			boot |= line.startsWith("ParamPack") && line.contains("oname=");
			if (handshake && boot)
				break;
		}
		assertTrue("the session's handshake reached the stand-in", handshake);
		assertTrue("the boot info reached the stand-in", boot);

		String log = "";
		for (File f : new File(System.getProperty("valvadex.home"), "logs").listFiles()) {
			log += new String(FileUtil.readAll(f), "UTF-8");
		}
		assertTrue(log, log.contains("session open"));
	}
}
