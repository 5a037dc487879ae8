package example;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/** A javax request with a JSON body; HttpBodyTest defines it as a concrete class (the other methods are never called). */
public abstract class BodyRequest implements HttpServletRequest {
	private final Map<String, Object> attrs = new HashMap<String, Object>();

	public ServletInputStream getInputStream() {
		return new Body("{\"id\":7}".getBytes());
	}

	public String getContentType() {
		return "application/json";
	}

	public String getCharacterEncoding() {
		return "UTF-8";
	}

	public Object getAttribute(String name) {
		return attrs.get(name);
	}

	public void setAttribute(String name, Object o) {
		attrs.put(name, o);
	}

	public static class Body extends ServletInputStream {
		private final ByteArrayInputStream in;

		public Body(byte[] b) {
			in = new ByteArrayInputStream(b);
		}

		public int read() {
			return in.read();
		}

		public boolean isFinished() {
			return in.available() == 0;
		}

		public boolean isReady() {
			return true;
		}

		/**
		 * The listener is dropped here, whereas a container's stream keeps it and calls it back as
		 * data arrives.
		 */
		public void setReadListener(ReadListener l) {
		}
	}
}
