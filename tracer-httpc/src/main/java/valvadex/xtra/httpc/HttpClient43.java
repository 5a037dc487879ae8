package valvadex.xtra.httpc;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import valvadex.agent.proxy.IHttpClient;

/**
 * Apache HttpClient 4.3+ for ForHttpClient43 (doExecute(HttpHost, HttpRequest, HttpContext)): the
 * target host, the request's path and headers, the response's status.
 */
public class HttpClient43 implements IHttpClient {
	public String getHost(Object host) {
		// Any other host type gives null; getPort, by contrast, casts and takes only an HttpHost.
		return host instanceof HttpHost ? ((HttpHost) host).getHostName() : null;
	}

	/** A target without a port takes the scheme's default. */
	public int getPort(Object host) {
		HttpHost h = (HttpHost) host;
		// HttpHost keeps -1 when no port was given.
		if (h.getPort() > 0)
			return h.getPort();
		return "https".equalsIgnoreCase(h.getSchemeName()) ? 443 : 80;
	}

	public void addHeader(Object req, String header, String value) {
		((HttpRequest) req).addHeader(header, value);
	}

	/** The path of the request line, which may be an absolute URI. */
	public String getURI(Object req) {
		String uri = ((HttpRequest) req).getRequestLine().getUri();
		try {
			return new URI(uri).getRawPath();
		} catch (Exception e) {
			return uri;
		}
	}

	public String getHeader(Object res, String header) {
		Header h = ((HttpResponse) res).getFirstHeader(header);
		return h == null ? null : h.getValue();
	}

	public int getStatus(Object res) {
		return ((HttpResponse) res).getStatusLine().getStatusCode();
	}

	public String getStatusReason(Object res) {
		return ((HttpResponse) res).getStatusLine().getReasonPhrase();
	}
}
