/*
 * Answers /call by sending a GET to each of two URLs through five client paths in turn, writing
 * one line per attempt with the status or the error, so one attempt's failure never stops the
 * others. The call method picks the client by name and falls through to java.net.http for the two
 * JDK names.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /call calls /hello of this app, then a closed port (?closed=, default 1), through each HTTP client:
 * HttpURLConnection, Apache HttpClient 4 and 5, and java.net.http.HttpClient (by reflection, as this
 * app compiles for Java 8) with send and sendAsync. Each answer is one line: client, URL, status or
 * error.
 */
public class Calls extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain");
		PrintWriter out = resp.getWriter();
		String closed = req.getParameter("closed");
		// The first URL reaches /hello on this same server through the port the request came in
		// on; the second uses port 1 unless ?closed= names another, a port meant to refuse the
		// connection.
		String[] urls = { "http://127.0.0.1:" + req.getLocalPort() + "/hello",
				"http://127.0.0.1:" + (closed == null ? "1" : closed) + "/hello" };
		for (String url : urls) {
			for (String client : new String[] { "HttpURLConnection", "HttpClient4", "HttpClient5", "JdkSend", "JdkSendAsync" }) {
				String result;
				try {
					result = "status " + call(client, url);
				} catch (Throwable t) {
					result = "error " + t;
				}
				out.println(client + " " + url + " " + result);
			}
		}
	}

	static int call(String client, String url) throws Exception {
		if (client.equals("HttpURLConnection")) {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// getInputStream throws for a status of 400 or more, so such answers show up as
			// errors, not as statuses.
			InputStream in = con.getInputStream();
			in.close();
			return con.getResponseCode();
		}
		if (client.equals("HttpClient4")) {
			org.apache.http.impl.client.CloseableHttpClient c = org.apache.http.impl.client.HttpClients.createDefault();
			try {
				org.apache.http.client.methods.CloseableHttpResponse r = c.execute(new org.apache.http.client.methods.HttpGet(url));
				r.close();
				return r.getStatusLine().getStatusCode();
			} finally {
				c.close();
			}
		}
		if (client.equals("HttpClient5")) {
			org.apache.hc.client5.http.impl.classic.CloseableHttpClient c = org.apache.hc.client5.http.impl.classic.HttpClients.createDefault();
			try {
				// The handler form passes the response to the lambda and closes it once the status
				// has been read.
				return c.execute(new org.apache.hc.client5.http.classic.methods.HttpGet(url), r -> r.getCode());
			} finally {
				c.close();
			}
		}
		// These classes exist only from Java 11, so on Java 8 Class.forName throws and both JDK
		// attempts report an error.
		Class<?> httpClient = Class.forName("java.net.http.HttpClient");
		Class<?> request = Class.forName("java.net.http.HttpRequest");
		Class<?> handler = Class.forName("java.net.http.HttpResponse$BodyHandler");
		Object c = httpClient.getMethod("newHttpClient").invoke(null);
		Object builder = request.getMethod("newBuilder", URI.class).invoke(null, URI.create(url));
		Object r = Class.forName("java.net.http.HttpRequest$Builder").getMethod("build").invoke(builder);
		Object h = Class.forName("java.net.http.HttpResponse$BodyHandlers").getMethod("discarding").invoke(null);
		Object res;
		try {
			if (client.equals("JdkSend"))
				res = httpClient.getMethod("send", request, handler).invoke(c, r, h);
			else
				res = ((Future<?>) httpClient.getMethod("sendAsync", request, handler).invoke(c, r, h)).get();
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Reflection wraps whatever send throws; unwrapping shows the real cause, such as a
			// refused connection.
			throw (Exception) e.getCause();
		}
		Method status = Class.forName("java.net.http.HttpResponse").getMethod("statusCode");
		return (Integer) status.invoke(res);
	}
}
