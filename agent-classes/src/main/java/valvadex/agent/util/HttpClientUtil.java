/*
 * Fetches a URL's whole response body as a String with HttpURLConnection. Any error is logged, and
 * null is returned instead.
 */
package valvadex.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import valvadex.agent.Logger;

public class HttpClientUtil {
	public static String read(String url, int timeout) {
		try {
			return read(new URL(url), timeout);
		} catch (Throwable t) {
			Logger.println(t.toString());
		}
		return null;
	}

	public static String read(URL u, int timeout) {
		HttpURLConnection uc = null;
		try {
			uc = (HttpURLConnection) u.openConnection();
			// Only the connect timeout is set; a timeout of zero or less leaves the connection
			// default in place.
			if(timeout>0){
				uc.setConnectTimeout(timeout);
			}
			uc.connect();
			InputStream in = uc.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int length = 0;
			while ((length = in.read(buf)) >= 0) {
				out.write(buf, 0, length);
			}
			// Bytes are decoded with the platform default charset.
			return new String(out.toByteArray());
		} catch (SocketTimeoutException e) {
			Logger.println(e+" timeout="+timeout+" "+u);
			return null;
		} catch (Exception e) {
			Logger.println(e.toString());
			return null;
		} finally {
			if (uc != null)
				uc.disconnect();
		}
	}

}
