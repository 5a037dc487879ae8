/*
 * Exposes the names of the response headers as an Enumeration.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface ResponseHeaders {
    Enumeration getResponseHeaderNames();
}
