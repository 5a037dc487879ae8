/*
 * Resolves settings for a packaged agent install: the package home directory, access key,
 * collector server address and host id. Each lookup first tries an environment variable or system
 * property. Otherwise it reads conf/collector.conf or conf/host.id under the home. The home, the
 * parsed collector properties and a found host id are cached in static fields after the first
 * read.
 */
package valvadex.agent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import valvadex.util.FileUtil;
import valvadex.util.SocketAddr;
import valvadex.util.StringUtil;

public class PkgConfig {

	private static final String FILE_HOST_ID = "conf/host.id";
	private static final String FILE_COLLECTOR_CONF = "conf/collector.conf";

	/**
	 * The system property is checked before the environment variable. An empty string, not null,
	 * is cached when neither is set, so later calls return at once and isPkgAgent reports false.
	 */
	public static String getHomeDir() {
		try {
			if (valvadexPkgHome != null) {
				return valvadexPkgHome;
			}

			String dir = System.getProperty("valvadex.pkg.home");
			if (dir != null) {
				valvadexPkgHome = dir;
				return dir;
			}

			dir = System.getenv("VALVADEX_PKG_HOME");
			if (dir != null) {
				valvadexPkgHome = dir;
				return dir;
			}

		} catch (Throwable e) {

		}

		valvadexPkgHome = "";
		return valvadexPkgHome;
	}

	public static boolean isPkgAgent() {
		String pkg = getHomeDir();
		return StringUtil.isNotEmpty(pkg);
	}

	public static String getAccessKey() {
		String v = getEnv("VALVADEX_ACCESSKEY", "valvadex.accesskey");
		if (v != null)
			return v;

		initAccess();
		return StringUtil.trim(access.getProperty("accesskey"));
	}

	/**
	 * The environment variable wins over the system property; null when neither is set.
	 */
	private static String getEnv(String env, String prop) {
		String v = System.getenv(env);
		if (v != null)
			return v;

		return System.getProperty(prop);
	}

	private static String getServerAddr() {
		String v = getEnv("VALVADEX_SERVER_ADDRESS", "valvadex.server.address");
		if (v != null)
			return v;

		initAccess();
		// The key 'address' is preferred, and 'addr' is read only when that lookup gives null.
		String addr = StringUtil.trim(access.getProperty("address"));
		if (addr != null)
			return addr;

		return StringUtil.trim(access.getProperty("addr"));
	}

	public static SocketAddr getServerSocketAddr(String defaultHost, int defaultPort) {
		String addr = getServerAddr();
		if (addr == null)
			return new SocketAddr(defaultHost, defaultPort);
		try {
			// Splits at the first colon: "collector:6600" gives host collector and port 6600. With
			// no colon, defaultPort is kept. A non-numeric port makes the catch return both
			// defaults.
			int x = addr.indexOf(':');
			if (x < 0)
				return new SocketAddr(addr, defaultPort);

			return new SocketAddr(addr.substring(0, x), Integer.parseInt(addr.substring(x + 1)));
		} catch (Exception e) {
			return new SocketAddr(defaultHost, defaultPort);
		}
	}

	/**
	 * Loads at most once. A missing or unreadable file still leaves an empty Properties, so
	 * getProperty returns null instead of access being null.
	 */
	private static void initAccess() {
		if (access == null) {
			String home = getHomeDir();
			File file = new File(home, FILE_COLLECTOR_CONF);
			Properties p = new Properties();
			if (file.exists()) {
				BufferedInputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(file));
					p.load(in);
				} catch (Exception e) {
				} finally {
					FileUtil.close(in);
				}
			}
			access = p;
		}
	}

	private static Properties access;

	private static String valvadexPkgHome;

	private static String host_id;

	public static String getHostId() {
		if (StringUtil.isNotEmpty(host_id))
			return host_id;

		if (!PkgConfig.isPkgAgent()) {
			return null;
		}
		try {
			String pkgHome = PkgConfig.getHomeDir();
			File hostIdFile = new File(pkgHome, FILE_HOST_ID);
			String uuid = "";
			// A missing or empty host.id returns null without caching, so a later call checks the
			// file again; content is kept untrimmed.
			if (hostIdFile.exists() && hostIdFile.length() != 0) {
				byte[] bytes = FileUtil.readAll(hostIdFile);
				if (bytes != null) {
					uuid = new String(bytes);
				}
			} else {
				return null;
			}
			host_id = uuid;
		} catch (Exception e) {
		}

		return host_id;
	}
}
