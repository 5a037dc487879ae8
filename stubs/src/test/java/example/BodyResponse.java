package example;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

/** A javax response with one writer, as a container keeps it; HttpBodyTest defines it as a concrete class (the other methods are never called). */
public abstract class BodyResponse implements HttpServletResponse {
	private final PrintWriter writer = new PrintWriter(new StringWriter());

	public PrintWriter getWriter() {
		return writer;
	}

	/**
	 * Fixed; containers return null until set.
	 */
	public String getContentType() {
		return "text/plain";
	}

	public String getCharacterEncoding() {
		return "UTF-8";
	}
}
