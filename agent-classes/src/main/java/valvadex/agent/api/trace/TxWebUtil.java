package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

public class TxWebUtil {
	// 설정값 
	static Configure conf = Configure.getInstance();

	private static final String VALVADEX_R = "VALVADEX";
	/**
	 * Reads the client id from the VALVADEX cookie as a Hexa32 value; returns 0 after asking the
	 * response to set a new cookie when none is usable, or defValue when the cookie header is
	 * already at the size limit.
	 */
	public static long getWCID(Request req, Response res, long defValue) {
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie != null) {
				int x1 = indexOfCookie(cookie, VALVADEX_R);
				if (x1 >= 0) {
					// 153251871=1260?host=127.0.0.1; VALVADEX=123;
					String value = null;
					int x2 = cookie.indexOf(';', x1);
					if (x2 > 0) {
						// Skips the key and its '='; for "VALVADEX=123;" the value is "123".
						value = cookie.substring(x1 + VALVADEX_R.length() + 1, x2);
					} else {
						value = cookie.substring(x1 + VALVADEX_R.length() + 1);
					}
					try {
						// A value that does not parse falls through to the size check and a new
						// cookie, not an exception.
						return Hexa32.toLong32(value);
					} catch (Throwable t) {
					}
				}
				// A header at or over wclient_cookie_limit gets no new cookie, so it does not grow
				// further.
				if (cookie.length() >= ConfUser.wclient_cookie_limit)
					return defValue;
			}
			// WClient용 ID를 새로 생성
			res.setNewClientCookie(KeyGen.next());
			// Returns 0 for a fresh id; the generated key is only set on the response, not
			// returned.
			return 0;
		} catch (Throwable t) {
			Logger.println("A502", 10, "" + t);
		}
		return 0;
	}

	/** Where "key=" starts a cookie of the header, or -1; a longer name that ends with key is skipped. */
	private static int indexOfCookie(String cookie, String key) {
		int x = cookie.indexOf(key + "=");
		while (x > 0 && cookie.charAt(x - 1) != ' ' && cookie.charAt(x - 1) != ';')
			x = cookie.indexOf(key + "=", x + 1);
		return x;
	}

	/**
	 * Returns the text after "key=" up to the next ';' or the end, or null when the key is absent;
	 * surrounding quotes are kept.
	 */
	public static String parseCookie(String cookie, String key) {
		try {
			int x1 = indexOfCookie(cookie, key);
			if (x1 < 0) {
				return null;
			}

			// 153251871=1260?host=127.0.0.1; VALVADEX=123;
			String value = null;
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0) {
				value = cookie.substring(x1 + key.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + key.length() + 1);
			}

			return value;
		} catch (Throwable t) {
			Logger.println("A504", 10, "" + t);
		}

		return null;
	}

	/**
	 * Hashes the raw value of the named cookie into an id; returns 0 for an empty key, no header
	 * or no match.
	 */
	public static long getWCIDCustom(Request req, Response res, String key) {
		if (key == null || key.length() == 0) {
			return 0;
		}
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie == null)
				return 0;
			int x1 = indexOfCookie(cookie, key);
			if (x1 < 0) {
				return 0;
			}
			// 153251871=1260?host=127.0.0.1; VALVADEX=123;
			String value = null;
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0) {
				value = cookie.substring(x1 + key.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + key.length() + 1);
			}
			if (value == null)
				return 0;
			return HashUtil.hash(value);
		} catch (Throwable t) {
			Logger.println("A503", 10, "" + t);
		}
		return 0;
	}

	/**
	 * Hashes the configured header value; an absent or empty header gives 0.
	 */
	public static long getWCIDFromHeader(Request req) {
		String ticket = req.getHeader(ConfUser.wclient_header_key);
		if (ticket != null && ticket.length() > 0) {
			return HashUtil.hash(ticket);
		}
		return 0;
	}

	/**
	 * A name with no dot, or one starting with its only dot, is never static; "a/b.css" checks
	 * "css".
	 */
	public static boolean isStaticContents(String serviceName) {
		// jsp, servlet 과 같은 동적인 요소가 없는 것
		int dot = serviceName.lastIndexOf('.');
		if (dot <= 0)
			return false;
		try {
			String ext = serviceName.substring(dot + 1);
			return conf.isStaticContents(ext);
		} catch (Exception e) {
			return false;
		}
	}

	public static void main(String[] args) {
		String cookie = "lang=en; wa=\"WA_TOKEN_PLACEHOLDER\"; JSESSIONID=SESSION_ID_PLACEHOLDER";
		String key = "JSESSIONID";
		try {
			int x1 = cookie.indexOf(key + "=");
			if (x1 >= 0) {
				String value = null;
				int x2 = cookie.indexOf(';', x1);
				System.out.println("x2>0 ? " + (x2 > 0));
				if (x2 > 0) {
					value = cookie.substring(x1 + key.length() + 1, x2);
				} else {
					value = cookie.substring(x1 + key.length() + 1);
				}
				System.out.println("value=" + value);
			}
		} catch (Throwable t) {
			System.out.println(t.getMessage() + "\n" + t);
		}
	}
}
