/*
 * Stores per-product system ids in a properties map keyed by product code and backed by
 * sysid.conf. read loads the file once, from the path in the sysid.conf system property or from
 * the agent home, and caches the map. reset updates one entry and rewrites the whole file under
 * the agent home, and clear deletes that file.
 */
package valvadex.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.util.CastUtil;
import valvadex.util.FileUtil;

public class WsSysConf {
	static Properties map;

	public static short read(short product) {

		if (map != null) {
			// Once a map is cached, the file is not read again, so later edits to sysid.conf are
			// not seen.
			return (short) CastUtil.cint(map.getProperty(Short.toString(product)));
		}

		File sysidConf;

		String sysid_conf = System.getProperty("sysid.conf");
		if (sysid_conf != null && sysid_conf.length() > 0) {
			sysidConf = new File(sysid_conf);
		} else {
			String home = System.getProperty("valvadex.home", ".");
			sysidConf = new File(home, "sysid.conf");
		}
		// A missing, empty or failing file returns 0 and leaves map null, so the next call tries
		// the file again.
		if (sysidConf.exists() == false) {
			return 0;
		}

		byte[] b = FileUtil.readAll(sysidConf);
		if (b == null || b.length == 0)
			return 0;

		StringReader reader = null;
		try {
			reader = new StringReader(new String(b));
			Properties tmp = new Properties();
			tmp.load(reader);
			map = tmp;
			return (short) CastUtil.cint(map.getProperty(Short.toString(product)));
		} catch (Exception t) {
			Logger.println(t.toString(), t);
			return 0;
		} finally {
			FileUtil.close(reader);
		}
	}

	public static void reset(short prod, short sysid) {
		if (sysid <= 0)
			return;
		try {
			if (map == null) {
				map = new Properties();
			}
			map.setProperty(Short.toString(prod), Short.toString(sysid));

			String home = System.getProperty("valvadex.home", ".");
			// Writes under valvadex.home even when read used the sysid.conf property path.
			File sysidConf = new File(home, "sysid.conf");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Enumeration en = map.keys();
			// Each entry becomes one key=value line, in the map's enumeration order.
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String value = map.getProperty(key);
				out.write((key + "=" + value + "\n").getBytes());
			}
			FileUtil.save(sysidConf, out.toByteArray());
		} catch (Throwable t) {
			Logger.println(t.toString(), t);
		}
	}

	public static void clear() {
		String home = System.getProperty("valvadex.home", ".");
		File sysidConf = new File(home, "sysid.conf");
		sysidConf.delete();
	}

}
