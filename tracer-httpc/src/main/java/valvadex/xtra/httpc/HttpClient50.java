package valvadex.xtra.httpc;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.net.URIAuthority;

import valvadex.agent.proxy.IHttpClient;

/**
 * Apache HttpClient 5 classic for ForHttpClient50 (doExecute(HttpHost, ClassicHttpRequest,
 * HttpContext)): the host comes from the target or, when that is null, from the request's authority.
 */
public class HttpClient50 implements IHttpClient {
	public String getHost(Object o) {
		// Takes either the target or the request; a request without an authority, or any other
		// object, gives null.
		if (o instanceof HttpHost)
			return ((HttpHost) o).getHostName();
		if (o instanceof HttpRequest) {
			URIAuthority a = ((HttpRequest) o).getAuthority();
			return a == null ? null : a.getHostName();
		}
		return null;
	}

	/** A host or authority without a port takes the scheme's default. */
	public int getPort(Object o) {
		// -1 and a null scheme stand for "not found" and end in port 80.
		int port = -1;
		String scheme = null;
		if (o instanceof HttpHost) {
			port = ((HttpHost) o).getPort();
			scheme = ((HttpHost) o).getSchemeName();
		} else if (o instanceof HttpRequest && ((HttpRequest) o).getAuthority() != null) {
			port = ((HttpRequest) o).getAuthority().getPort();
			scheme = ((HttpRequest) o).getScheme();
		}
		if (port > 0)
			return port;
		return "https".equalsIgnoreCase(scheme) ? 443 : 80;
	}

	public void addHeader(Object req, String header, String value) {
		((HttpRequest) req).addHeader(header, value);
	}

	/** The request path without its query. */
	public String getURI(Object req) {
		String path = ((HttpRequest) req).getPath();
		// getPath may carry the query: "/a/b?x=1" gives "/a/b"; a null path stays null.
		int q = path == null ? -1 : path.indexOf('?');
		return q < 0 ? path : path.substring(0, q);
	}

	public String getHeader(Object res, String header) {
		Header h = ((HttpResponse) res).getFirstHeader(header);
		return h == null ? null : h.getValue();
	}

	public int getStatus(Object res) {
		return ((HttpResponse) res).getCode();
	}

	public String getStatusReason(Object res) {
		return ((HttpResponse) res).getReasonPhrase();
	}
}
