/*
 * Starts an embedded Tomcat on the given port with three servlets: /hello runs the SQL work of Db
 * and writes log lines before answering, /fail throws, and /call is served by Calls; main blocks
 * on the server until shutdown.
 */
package example;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * A host program for the agent: embedded Tomcat 9 on the port given (default 8080), with /hello that
 * answers and /fail that throws.
 */
public class App {
	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		// A base directory per port lets several instances run side by side under the temp folder.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "valvadex-example-" + port).getPath());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "hello", new Hello());
		ctx.addServletMappingDecoded("/hello", "hello");
		Tomcat.addServlet(ctx, "fail", new Fail());
		ctx.addServletMappingDecoded("/fail", "fail");
		Tomcat.addServlet(ctx, "call", new Calls());
		ctx.addServletMappingDecoded("/call", "call");
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getServer().await();
	}

	static class Hello extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// Db.run throws an unchecked exception on an SQL failure, which fails the request
			// before any log line or answer is written.
			Db.run();
			Logs.request(req);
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
