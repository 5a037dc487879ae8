package valvadex.stub;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import valvadex.v1.Trace;
import valvadex.v1.TraceCtx;

/** This JVM runs with -javaagent and logsink_logback_enabled (see the surefire argLine). */
public class LogSinkTest {
	Process collector;

	@After
	public void stop() throws InterruptedException {
		collector.destroy();
		collector.waitFor();
	}

	@Test(timeout = 60000)
	public void aLogbackLineCarriesItsTransaction() throws Exception {
		collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Collector.class.getName(), System.getProperty("valvadex_server_port"))
				.redirectErrorStream(true).start();
		TraceCtx ctx = Trace.start("/logsink");
		long txid = Trace.txid();
		LoggerFactory.getLogger("example").info("logsink test line");
		Trace.end(ctx, null);
		BufferedReader out = new BufferedReader(new InputStreamReader(collector.getInputStream()));
		String line = out.readLine();
		while (!line.contains("content=[INFO] logsink test line"))
			line = out.readLine();
		assertTrue(line, line.startsWith("LogSinkPack ") && line.contains(" AppLog ") && line.contains("@txid=" + txid));
	}
}
