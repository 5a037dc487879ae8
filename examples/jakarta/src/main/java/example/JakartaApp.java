/*
 * Starts an embedded Tomcat on the given port with a root context in which /hello writes one
 * plain-text line and /fail throws, and keeps main waiting until the server is shut down.
 */
package example;

import java.io.File;
import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * The host program of example.App on embedded Tomcat 10.1 (jakarta servlets), port given (default 8080):
 * /hello answers, /fail throws.
 */
public class JakartaApp {
	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		// The base directory names the port, so instances on different ports keep their work
		// directories apart under the temp folder.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "valvadex-example-jakarta-" + port).getPath());
		tomcat.setPort(port);
		// Calling getConnector creates the connector on the port set above; without it Tomcat
		// would start with no port listening.
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "hello", new Hello());
		ctx.addServletMappingDecoded("/hello", "hello");
		Tomcat.addServlet(ctx, "fail", new Fail());
		ctx.addServletMappingDecoded("/fail", "fail");
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getServer().await();
	}

	static class Hello extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			resp.setContentType("text/plain");
			resp.getWriter().println("hello");
		}
	}

	static class Fail extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			throw new IllegalStateException("fail on purpose");
		}
	}
}
