package valvadex.stub;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;

import org.junit.After;
import org.junit.Test;

/**
 * This JVM runs with the agent jar (see the surefire argLine), which carries the inner tools jar: commands typed
 * into the stand-in reach the agent's ControlHandler and the replies come back.
 */
public class ControlCommandTest {
	Process collector;
	BufferedReader out;

	@After
	public void stop() {
		collector.destroy();
	}

	/** Sends one console line and returns the lines of its reply. */
	String ask(String cmd) throws Exception {
		Writer in = new java.io.OutputStreamWriter(collector.getOutputStream());
		in.write(cmd + "\n");
		in.flush();
		String reply = null;
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith("reply to request") && line.contains("[" + cmd + "]"))
				reply = "";
			if (reply != null && line.length() == 0)
				return reply;
			if (reply != null)
				reply += line + "\n";
		}
		return reply;
	}

	@Test(timeout = 60000)
	public void commandsAnswer() throws Exception {
		collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Collector.class.getName(), System.getProperty("valvadex_server_port"))
				.redirectErrorStream(true).start();
		out = new BufferedReader(new InputStreamReader(collector.getInputStream()));
		while (out.readLine().startsWith("handshake") == false) {
		}
		String r = ask("10 filter=String");
		assertTrue(r, r.contains("heaphisto=[") && r.contains("java.lang.String "));
		r = ask("37");
		assertTrue(r, r.contains("Full thread dump") && r.contains("\"main\""));
		r = ask("24 thread_id=1 skey=wrong action=stop");
		assertTrue(r, r.contains("status=401"));
		r = ask("16 classname=no.such.Clazz");
		assertTrue(r, r.contains("error=Not found class no.such.Clazz"));
		r = ask("17 profile=valvadex.stub.ControlCommandTest.ask");
		assertTrue("the class of the profiled method is redefined: " + r, r.contains("message=ok"));
	}
}
