package example;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.LoggerFactory;

/**
 * Each /hello request logs one line through logback (SLF4J), one through log4j2, one through
 * java.util.logging and one to stdout, each naming the request (with its query string).
 */
public class Logs {
	static {
		// log4j2 without a configuration file logs ERROR and above only
		Configurator.setLevel("example", Level.INFO);
	}

	public static void request(HttpServletRequest req) {
		// getRequestURI holds no query string, so it is added back with "?" only when there is
		// one, e.g. "/hello?a=1".
		String what = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
		LoggerFactory.getLogger("example").info("logback " + what);
		LogManager.getLogger("example").info("log4j2 " + what);
		java.util.logging.Logger.getLogger("example").info("jul " + what);
		System.out.println("stdout " + what);
	}
}
