package valvadex.perfx.plugin;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import valvadex.agent.Logger;
import valvadex.util.AnsiPrint;
import valvadex.util.StringUtil;

/**
 * Turns a plugin directory into runnable plugin wrappers. The last jar fingerprint and plugin list
 * are kept in static fields, so a call on an unchanged directory returns the same list without
 * reloading.
 */
public class PerfXLoader {
	private static JarLibBox jarBox;
	private static List<PerfXRun> plugins;

	public static List<PerfXRun> load(String root, ClassLoader parent) {
		try {

			// A blank or missing root clears the cached state and returns null, so the next valid
			// directory is loaded fresh.
			if (StringUtil.isEmpty(root)) {
				jarBox = null;
				plugins = null;
				return null;
			}
			File file = new File(root);
			if (file.exists() == false) {
				jarBox = null;
				plugins = null;
				return null;
			}

			JarLibBox newJarBox = JarLibBox.load(root);

			if (jarBox != null && jarBox.equals(newJarBox)) {
				return plugins;
			}

			jarBox = newJarBox;

			plugins = new ArrayList<PerfXRun>();
			URLClassLoader loader = jarBox.getClassLoader(parent);

			Set<String> perfxNameSet = jarBox.getPerfXClasses();
			for (String perfxName : perfxNameSet) {
				try {
					// Each named class is loaded and initialized through a new loader over the
					// jars, built with its no-argument constructor and cast to IPerfX; a class
					// that fails is logged and skipped.
					IPerfX perfxObject = (IPerfX) Class.forName(perfxName, true, loader).newInstance();
					plugins.add(new PerfXRun(perfxObject));
					Logger.yellow("PerfX load: " + perfxName);

				} catch (Exception e) {
					Logger.yellow("PerfX load fail: " + perfxName + " " + e.getMessage());
				}
			}
		} catch (RuntimeException t) {
			Logger.yellow(AnsiPrint.red("PerfX dir=" + root + " load fail: " + t));
		} catch (Throwable t) {
			Logger.yellow(AnsiPrint.red("PerfX dir=" + root + " load fail: " + t));
		}
		return plugins;
	}
}
