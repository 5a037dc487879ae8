/*
 * Reads host, port and URI from an HTTP client request, adds request headers, and reads response
 * headers, status and reason.
 */
package valvadex.agent.proxy;

public interface IHttpClient {
	String getHost(Object parent);
	int getPort(Object parent);
	void addHeader(Object parent, String header, String value);
	String getURI(Object parent);
	String getHeader(Object response, String header);
	int getStatus(Object response);
	String getStatusReason(Object response);
}
