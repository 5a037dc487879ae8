package valvadex.xtra.jakarta.body;

import java.io.BufferedReader;
import java.io.PrintWriter;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.agent.trace.body.ContentTypeChecker;
import valvadex.agent.trace.body.HttpBodyConstants;

/**
 * Called by the rewritten jakarta request and response classes with the stream or reader they
 * return: one wrapped per transaction and direction, copying what passes into the transaction's
 * body buffer, which TraceHttpData commits at its end. Null keeps the original. Injected into the
 * application's loader from /valvadex.tracer.jakarta.jar.
 */
public class HttpBodyCapture {
	/** Bytes kept of each body. */
	static final int LIMIT = 8192;

	public static Object wrapInputStream(Object req, Object in) {
		Object w = ((HttpServletRequest) req).getAttribute(HttpBodyConstants.ATTR_REQ_WRAPPED);
		// A repeated call gets the wrapper kept on the request attribute instead of a new one.
		if (w instanceof ServletInputStreamWrapper)
			return w;
		BodyBuffer buf = requestBuffer((HttpServletRequest) req);
		return buf == null ? null : wrapped(req, new ServletInputStreamWrapper((ServletInputStream) in, buf));
	}

	public static Object wrapReader(Object req, Object reader) {
		Object w = ((HttpServletRequest) req).getAttribute(HttpBodyConstants.ATTR_REQ_WRAPPED);
		if (w instanceof BufferedReaderWrapper)
			return w;
		BodyBuffer buf = requestBuffer((HttpServletRequest) req);
		return buf == null ? null : wrapped(req, new BufferedReaderWrapper((BufferedReader) reader, buf));
	}

	public static Object wrapOutputStream(Object res, Object out) {
		// Already wrapped: null keeps it as it is instead of wrapping it twice.
		if (out instanceof ServletOutputStreamWrapper)
			return null;
		BodyBuffer buf = responseBuffer((HttpServletResponse) res);
		return buf == null ? null : new ServletOutputStreamWrapper((ServletOutputStream) out, buf);
	}

	public static Object wrapWriter(Object res, Object writer) {
		if (writer instanceof PrintWriterWrapper)
			return null;
		BodyBuffer buf = responseBuffer((HttpServletResponse) res);
		return buf == null ? null : new PrintWriterWrapper((PrintWriter) writer, buf);
	}

	/** The request's wrapper is kept in its attribute, so a second call (or the facade over the connector request) gets the same one. */
	private static Object wrapped(Object req, Object wrapper) {
		((HttpServletRequest) req).setAttribute(HttpBodyConstants.ATTR_REQ_WRAPPED, wrapper);
		return wrapper;
	}

	private static BodyBuffer requestBuffer(HttpServletRequest req) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Once a buffer exists, a second wrapper gets none, so only one of stream and reader is
		// captured per transaction.
		if (ctx == null || !ConfTrace.trace_http_body_enabled || ctx.requestBodyBuffer != null
				|| !ContentTypeChecker.checkAllowed(req.getContentType()))
			return null;
		return ctx.requestBodyBuffer = new BodyBuffer(LIMIT, req.getCharacterEncoding());
	}

	private static BodyBuffer responseBuffer(HttpServletResponse res) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || !ConfTrace.trace_http_body_enabled)
			return null;
		// A later stream or writer writes into this same buffer, so both end up in one body.
		if (ctx.responseOutputWrapped)
			return ctx.responseBodyBuffer;
		// A rejected type leaves the flag unset, so a later call checks again, for instance after
		// the content type was set.
		if (!ContentTypeChecker.checkAllowed(res.getContentType()))
			return null;
		ctx.responseOutputWrapped = true;
		return ctx.responseBodyBuffer = new BodyBuffer(LIMIT, res.getCharacterEncoding());
	}
}
