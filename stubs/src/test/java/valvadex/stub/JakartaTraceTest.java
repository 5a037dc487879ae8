package valvadex.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Test;

import valvadex.util.HashUtil;

/**
 * Tomcat 10.1 and example.JakartaApp (target/jakarta) load through a loader of their own, as the test class path
 * holds Tomcat 9; its parent is the platform loader, and the agent's classes come from the boot class path.
 */
public class JakartaTraceTest {
	Process collector;
	Object tomcat;

	@After
	public void stop() throws Exception {
		if (tomcat != null)
			tomcat.getClass().getMethod("stop").invoke(tomcat);
		collector.destroy();
		collector.waitFor();
	}

	@Test(timeout = 60000)
	public void aTomcat10RequestIsOneProfile() throws Exception {
		collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Collector.class.getName(), System.getProperty("valvadex_server_port"))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(collector.getInputStream()));
		while (!out.readLine().startsWith("handshake")) {
		}
		File[] jars = new File("target/jakarta").listFiles();
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++)
			urls[i] = jars[i].toURI().toURL();
		ClassLoader cl = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
		tomcat = cl.loadClass("example.JakartaApp").getMethod("start", int.class).invoke(null, 0);
		Object connector = tomcat.getClass().getMethod("getConnector").invoke(tomcat);
		int port = (Integer) connector.getClass().getMethod("getLocalPort").invoke(connector);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello").openConnection();
		assertEquals(200, c.getResponseCode());

		String service = " service=" + HashUtil.hash("/hello"), line;
		while (!(line = out.readLine()).trim().startsWith("ProfilePack") || !line.contains(service)) {
		}
		assertTrue(line, line.contains(" status=200 "));
	}
}
