/*
 * Maps standard HTTP status codes to their reason phrases, built once when the class loads, so
 * reason() is a plain lookup that falls back to the caller's default.
 */
package valvadex.lang.http;

import java.util.HashMap;
import java.util.Map;

/** Standard HTTP reason phrases. */
public class HttpStatus {
	/**
	 * Written only by the static block, so after class initialization reason() only reads it.
	 */
	private static final Map<Integer, String> reasons = new HashMap<Integer, String>();
	static {
		// Each entry is a three-digit code, one space, then the phrase; the parsing below relies
		// on that layout.
		String[] t = { "100 Continue", "101 Switching Protocols", "200 OK", "201 Created", "202 Accepted",
				"203 Non-Authoritative Information", "204 No Content", "205 Reset Content", "206 Partial Content",
				"300 Multiple Choices", "301 Moved Permanently", "302 Found", "303 See Other", "304 Not Modified",
				"305 Use Proxy", "307 Temporary Redirect", "308 Permanent Redirect", "400 Bad Request",
				"401 Unauthorized", "402 Payment Required", "403 Forbidden", "404 Not Found",
				"405 Method Not Allowed", "406 Not Acceptable", "407 Proxy Authentication Required",
				"408 Request Timeout", "409 Conflict", "410 Gone", "411 Length Required", "412 Precondition Failed",
				"413 Content Too Large", "414 URI Too Long", "415 Unsupported Media Type", "416 Range Not Satisfiable",
				"417 Expectation Failed", "421 Misdirected Request", "422 Unprocessable Content", "426 Upgrade Required",
				"428 Precondition Required", "429 Too Many Requests", "431 Request Header Fields Too Large",
				"451 Unavailable For Legal Reasons", "500 Internal Server Error", "501 Not Implemented",
				"502 Bad Gateway", "503 Service Unavailable", "504 Gateway Timeout",
				"505 HTTP Version Not Supported", "511 Network Authentication Required" };
		for (String s : t) {
			// Splits "404 Not Found" into key 404 (chars 0 to 2) and phrase "Not Found" (from char
			// 4).
			reasons.put(Integer.valueOf(s.substring(0, 3)), s.substring(4));
		}
	}

	/** The reason phrase of the status, or def when it is not a standard one. */
	public static String reason(int status, String def) {
		// status is autoboxed to Integer for the lookup; an unlisted code such as 418 yields null
		// here, so def is returned.
		String r = reasons.get(status);
		return r == null ? def : r;
	}
}
