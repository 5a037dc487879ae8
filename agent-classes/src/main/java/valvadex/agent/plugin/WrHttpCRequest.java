/*
 * Wraps an outgoing HTTP client request, either a HttpURLConnection or an IHttpClient with its
 * host and request objects, so plugins can add headers and read the URL, host and port. The
 * connection is used when set; otherwise calls go through the IHttpClient, and with neither they
 * return null or 0. The first Throwable from header, url, host or port turns enabled false and
 * keeps the error for error(); after that those four methods return early.
 */
package valvadex.agent.plugin;

import java.net.HttpURLConnection;

import valvadex.agent.Logger;
import valvadex.agent.proxy.IHttpClient;
import valvadex.util.ObjectUtil;

public class WrHttpCRequest extends Wrapper {
	/**
	 * Two-String parameter-type array, kept beside the arrays inherited from Wrapper.
	 */
	protected static Class[] arg_c_ss = new Class[] { String.class, String.class };
	private IHttpClient httpclient;
	private HttpURLConnection urlCon;
	private Object reqHost;
	private Object reqObject;
	private boolean enabled = true;
	private Throwable _error;

	public WrHttpCRequest(HttpURLConnection urlCon) {
		this.urlCon = urlCon;
	}

	public WrHttpCRequest(IHttpClient httpclient, Object host, Object req) {
		this.httpclient = httpclient;
		this.reqHost = host;
		this.reqObject = req;
	}

	public void header(Object key, Object value) {
		if (enabled == false || key == null || value == null)
			return;
		try {
			if (urlCon != null) {
				urlCon.setRequestProperty(toString(key), toString(value));
			} else {
				if (httpclient == null)
					return;
				httpclient.addHeader(reqObject, toString(key), toString(value));
			}
		} catch (Throwable e) {
			enabled = false;
			_error = e;
			// Only header failures are logged; url, host and port record theirs without logging.
			Logger.println("A190", 10, e);
		}
	}

	public String url() {
		if (enabled == false)
			return null;
		try {
			if (urlCon != null) {
				// For a connection this is only the URL path, without host or query; the client
				// form comes from getURI on the host object.
				return urlCon.getURL().getPath();
			} else {
				if (httpclient == null)
					return null;
				return httpclient.getURI(reqHost);
			}
		} catch (Throwable e) {
			enabled = false;
			_error = e;
		}
		return null;
	}

	public String host() {
		if (enabled == false)
			return null;
		try {
			if (urlCon != null) {
				return urlCon.getURL().getHost();
			} else {
				if (httpclient == null)
					return null;
				return httpclient.getHost(reqHost);
			}
		} catch (Throwable e) {
			enabled = false;
			_error = e;
		}
		return null;
	}

	public int port() {
		if (enabled == false)
			return 0;
		try {
			if (urlCon != null) {
				// URL.getPort gives -1 when the URL names no port, so 0 here comes only from a
				// disabled wrapper or a missing source.
				return urlCon.getURL().getPort();
			} else {
				if (httpclient == null)
					return 0;
				return httpclient.getPort(reqHost);
			}
		} catch (Throwable e) {
			enabled = false;
			_error = e;
		}
		return 0;
	}

	// header text is cut to at most 80 characters
	private String toString(Object v) {
		String h = ObjectUtil.toString(v);
		if (h.length() > 80)
			return h.substring(0, 80);
		return h;
	}

	/**
	 * Returns the client request object, which stays null for a wrapper built from a
	 * HttpURLConnection.
	 */
	public Object inner() {
		return reqObject;
	}

	public boolean isOk() {
		return enabled;
	}

	public Throwable error() {
		return _error;
	}
}
