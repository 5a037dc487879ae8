package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import valvadex.util.FileUtil;

/**
 * ${valvadex.home}/container.conf: keys a container (for example a mounted config map) sets over
 * valvadex.conf and under the system properties. Configure merges read() on every load; load() runs
 * on every counter tick and reloads Configure only when the file's lastModified changed.
 */
public class ContainerConf {
	private static long last_modified = 0;

	static File getFile() {
		return new File(Configure.getHomeDir(), "container.conf");
	}

	public static void load() {
		long t = getFile().lastModified();
		if (t == last_modified)
			return;
		last_modified = t;
		Configure.getInstance().reload();
	}

	static Properties read() {
		File f = getFile();
		last_modified = f.lastModified();
		Properties p = new Properties();
		if (f.canRead() == false)
			return p;
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(f), "UTF-8");
			p.load(in);
		} catch (Exception e) {
			Logger.println("CONF-CONTAINER", 60, "cannot read " + f + " " + e);
		} finally {
			FileUtil.close(in);
		}
		return p;
	}
}
