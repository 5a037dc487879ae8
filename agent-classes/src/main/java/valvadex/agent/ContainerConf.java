package valvadex.agent;

import java.io.File;
import java.util.Properties;

/**
 * ${valvadex.home}/container.conf: keys a container (for example a mounted config map) sets over
 * valvadex.conf and under the system properties. Configure merges read() on every load; load() runs
 * on every counter tick and reloads Configure only when the file's lastModified changed.
 */
public class ContainerConf {
	/**
	 * 0 matches what File.lastModified returns for a missing file, so load() does not reload until
	 * the file first appears.
	 */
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
		// Recorded here so the next load() tick does not reload Configure again for the version
		// just merged.
		last_modified = f.lastModified();
		return Configure.load(f);
	}
}
