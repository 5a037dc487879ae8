/*
 * Loads an IAppCtx implementation by class name from a jar file and keeps it in static fields as a
 * cache. A call with the same class name, jar path and jar modification time returns the cached
 * instance, while an empty path or a missing file clears the cache and returns null.
 */
package valvadex.agent.app;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import valvadex.agent.Logger;
import valvadex.util.AnsiPrint;
import valvadex.util.StringUtil;

public class AppCtxParserLoader {
	private static String jarpath = null;
	private static String appCtxClass = null;
	private static long jarFileTime = -1;
	private static IAppCtx ctxParser = null;

	public static IAppCtx load(String newJarpath, String className) {
		try {
			if (StringUtil.isEmpty(newJarpath)) {
				jarpath = null;
				jarFileTime = -1;
				ctxParser = null;
				return null;
			}
			File jarFile = new File(newJarpath);
			if (jarFile.exists() == false) {
				jarpath = null;
				jarFileTime = -1;
				ctxParser = null;
				return null;
			}
			// Replacing the jar changes its lastModified time, which forces a reload on the next
			// call.
			if (ctxParser != null && className.equals(appCtxClass) && newJarpath.equals(jarpath)
					&& jarFile.lastModified() == jarFileTime) {
				return ctxParser;
			}

			// The cache keys are updated before instantiation, so if the class fails to load,
			// ctxParser keeps its earlier value (possibly null) and that is returned.
			jarFileTime = jarFile.lastModified();
			jarpath = newJarpath;
			appCtxClass = className;
			// The parent is this class's loader, so the class in the jar resolves IAppCtx from the
			// same loader.
			URLClassLoader loader = new URLClassLoader(new URL[] { jarFile.toURI().toURL() },
					AppCtxParserLoader.class.getClassLoader());
			try {
				ctxParser = (IAppCtx) (Class.forName(className, true, loader).newInstance());
				Logger.yellow("IAppCtx load: " + className);
			} catch (Exception e) {
				Logger.yellow("IAppCtx load fail: " + className + " " + e.getMessage());
			}
		} catch (RuntimeException t) {
			Logger.yellow(AnsiPrint.red("IAppCtx dir=" + newJarpath + " load fail: " + t));
		} catch (Throwable t) {
			Logger.yellow(AnsiPrint.red("IAppCtx dir=" + newJarpath + " load fail: " + t));
		}
		return ctxParser;
	}
}
