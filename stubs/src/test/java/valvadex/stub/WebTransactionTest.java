package valvadex.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Test;

import example.App;
import valvadex.util.HashUtil;

/**
 * This JVM runs with -javaagent: HttpServlet is rewritten as it loads, so a request to the example's
 * embedded Tomcat 9 reaches the stand-in as a ProfilePack of its URL with the response status.
 */
public class WebTransactionTest {
	Process collector;
	Tomcat tomcat;

	@After
	public void stop() throws Exception {
		collector.destroy();
		collector.waitFor(); // the next test's stand-in takes the same port
		tomcat.stop();
		tomcat.destroy();
	}

	@Test(timeout = 60000)
	public void aRequestIsAProfile() throws Exception {
		collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Collector.class.getName(), System.getProperty("valvadex_server_port"))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(collector.getInputStream()));
		for (String line = out.readLine(); !line.startsWith("handshake"); line = out.readLine())
			;
		tomcat = App.start(0);
		URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/hello");
		assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());

		String service = "service=" + HashUtil.hash("/hello");
		String line = out.readLine();
		while (!(line.contains("ProfilePack") && line.contains(service)))
			line = out.readLine();
		assertTrue(line, line.contains("status=200"));
	}
}
