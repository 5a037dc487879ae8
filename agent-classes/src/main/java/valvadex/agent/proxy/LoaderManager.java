/*
 * Builds and caches class loaders for optional tracer modules that ship as jars embedded in the
 * agent. Every public getter ends in createLoader, which reads the resource "/<key>.jar" through
 * deploy and wraps its bytes in a BytesClassLoader over the caller's parent, caching the result by
 * parent identity and key. The tools, sigar and oshi getters first build and remember a
 * URLClassLoader over files on disk (the JDK tools jar, or a library directory next to the agent
 * jar) and use it as that parent. For sigar and oshi, the matching factory must first extract the
 * directory and its ".done" marker from the agent jar.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.util.ArrayUtil;
import valvadex.util.BytesClassLoader;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.JarUtil;
import valvadex.util.StringSet;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class LoaderManager {

	/**
	 * Set only on the pre-Java-9 path, so on Java 9 and later the parent is looked up again on
	 * every call.
	 */
	private static ClassLoader toolsLoader;

	public static synchronized ClassLoader getToolsLoader() {
		if (toolsLoader != null)
			return createLoader(toolsLoader, "valvadex.tracer.tools");

		try {
			if (SystemUtil.IS_JAVA_OVER9()) {
				// The weak reference may already be cleared, in which case get() yields null and
				// the tools jar is loaded with no parent.
				WeakReference<ClassLoader> w = HttpTraceFactory.httpLoader;
				if (w != null)
					return createLoader(w.get(), "valvadex.tracer.tools");
				return createLoader(null, "valvadex.tracer.tools");
			}

			File tools = JarUtil.getToolsFile();
			// The one-argument URLClassLoader constructor uses the system class loader as parent;
			// if building it throws, toolsLoader stays null and the call below gets a null parent.
			toolsLoader = new URLClassLoader(new URL[] { tools.toURI().toURL() });
		} catch (Throwable e) {
			Logger.println("JavaAttach", 10, e);
		}
		return createLoader(toolsLoader, "valvadex.tracer.tools");
	}

	private static ClassLoader sigarLoader = null;

	public synchronized static ClassLoader getSigarLoader(String libname) {
		if (sigarLoader != null)
			return createLoader(sigarLoader, "valvadex.tracer.sigar");

		try {
			String jar = JarUtil.getThisJarName(LoaderManager.class);
			String libDir = null;
			if (SystemUtil.IS_WINDOWS) {
				// The directory is the agent jar path cut at its last separator, e.g.
				// "/opt/agent/agent.jar" gives "/opt/agent"; a path with no separator makes
				// substring throw, which the catch logs while sigarLoader stays null.
				libDir = jar.substring(0, jar.lastIndexOf('\\'));
			} else {
				libDir = jar.substring(0, jar.lastIndexOf('/'));
			}
			File libDirFile = new File(libDir);

			if (libDirFile.exists()) {
				File done = new File(libDirFile, libname + "/" + libname + ".done");
				// Waits through at most five short sleeps for the marker that
				// SigarFactory.deployLib writes last, then carries on whether or not it appeared.
				for (int i = 0; i < 5 && done.exists() == false; i++) {
					ThreadUtil.sleep(5);
				}

				ArrayList<URL> urls = new ArrayList<URL>();
				StringSet extSet = new StringSet();
				// Jars plus the native library extension of the current platform are collected, so
				// the shared libraries sit on the same loader as the jars.
				extSet.put("jar");
				if (SystemUtil.IS_HP_UX) {
					extSet.put("sl");
				} else if (SystemUtil.IS_MAC_OSX) {
					extSet.put("dylib");
				} else if (SystemUtil.IS_WINDOWS) {
					extSet.put("dll");
				} else {
					extSet.put("so");
				}
				List<File> files = JarUtil.getAllFiles(libDir + "/" + libname, null, extSet);
				for (int i = 0; i < files.size(); i++) {
					urls.add(files.get(i).toURI().toURL());
				}
				// Parent is this class's own loader; if libDir does not exist the field stays null
				// and the embedded jar is loaded with no parent.
				sigarLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), LoaderManager.class.getClassLoader());
			}
		} catch (Throwable e) {
			Logger.println("A153", 10, e);
		}

		return createLoader(sigarLoader, "valvadex.tracer.sigar");
	}

	private static ClassLoader oshiLoader = null;

	public synchronized static ClassLoader getOshiLoader(String libname) {
		if (oshiLoader != null)
			return createLoader(oshiLoader, "valvadex.tracer.oshi");

		try {
			String jar = JarUtil.getThisJarName(LoaderManager.class);
			String libDir = null;
			if (SystemUtil.IS_WINDOWS) {
				libDir = jar.substring(0, jar.lastIndexOf('\\'));
			} else {
				libDir = jar.substring(0, jar.lastIndexOf('/'));
			}
			File libDirFile = new File(libDir);

			if (libDirFile.exists()) {
				// Same marker wait as for sigar, here for the file OshiFactory.deployLib writes
				// once extraction ends.
				File done = new File(libDirFile, libname + "/" + libname + ".done");
				for (int i = 0; i < 5 && done.exists() == false; i++) {
					ThreadUtil.sleep(5);
				}

				ArrayList<URL> urls = new ArrayList<URL>();
				StringSet extSet = new StringSet();
				// Only jars are gathered for this loader; no native extensions are added.
				extSet.put("jar");
				List<File> files = JarUtil.getAllFiles(libDir + "/" + libname, null, extSet);
				for (int i = 0; i < files.size(); i++) {
					urls.add(files.get(i).toURI().toURL());
				}
				oshiLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), LoaderManager.class.getClassLoader());
			}
		} catch (Throwable e) {
			Logger.println("OSHI", e.getMessage());
		}

		return createLoader(oshiLoader, "valvadex.tracer.oshi");
	}

	public static ClassLoader getHttpLoader(ClassLoader parent) {
		return createLoader(parent, "valvadex.tracer.http");
	}

	public static ClassLoader getSqlTraceLoader(ClassLoader parent) {
		return createLoader(parent, "valvadex.tracer.sql");
	}

	public static ClassLoader getHttpClient(ClassLoader parent) {
		return createLoader(parent, "valvadex.tracer.httpc");
	}

	public static ClassLoader getHttpClient11(ClassLoader parent) {
		return createLoader(parent, "valvadex.tracer.httpc11");
	}

	public static ClassLoader getPlay2Loader(ClassLoader parent) {
		return createLoader(parent, "valvadex.tracer.play2");
	}

	public static ClassLoader getQuantileLoader(ClassLoader parent) {
		return createLoader(parent, "valvadex.tracer.quantile");
	}

	public static ClassLoader getHttpJakartaLoader(ClassLoader parent) {
		return createLoader(parent, "valvadex.tracer.jakarta");
	}

	/**
	 * One cache shared by every module key, capped at 20 entries through setMax.
	 */
	private static IntKeyLinkedMap<ClassLoader> loaders = new IntKeyLinkedMap<ClassLoader>().setMax(20);

	private synchronized static ClassLoader createLoader(ClassLoader parent, String key) {
		// The cache key is the parent's identity hash XOR the hash of the module key; a null
		// parent contributes 0.
		int hashKey = parent == null ? 0 : System.identityHashCode(parent);
		hashKey ^= HashUtil.hash(key);
		ClassLoader loader = loaders.get(hashKey);
		if (loader == null) {

			try {
				// When deploy returns null nothing is cached, so each later call retries and
				// callers receive null.
				byte[] bytes = deploy(key);
				if (bytes != null) {
					loader = new BytesClassLoader(bytes, parent);
					loaders.put(hashKey, loader);
				}
			} catch (Throwable e) {
				Logger.println("InnerJar", key + " fail " + e);
			}
		}
		return loader;
	}

	private static byte[] deploy(String jarname) {
		try {
			// The resource name is the key plus ".jar", e.g. "valvadex.tracer.sql" becomes
			// "/valvadex.tracer.sql.jar" on the agent's classpath.
			InputStream is = JavaAgent.class.getResourceAsStream("/" + jarname + ".jar");
			if (is == null && jarname.equals("play2")) {
				is = LoaderManager.class.getResourceAsStream("/" + jarname + ".jar");
				if (is == null) {
					is = LoaderManager.class.getResourceAsStream(jarname + ".jar");
				}
			}
			// A missing resource leaves is null, which fails before the return and ends in the
			// catch, so the method returns null.
			byte[] newBytes = FileUtil.readAll(is);
			is.close();
			Logger.println("InnerJar", jarname + ".jar loaded " + ArrayUtil.len(newBytes) + " bytes");
			return newBytes;
		} catch (Exception e) {
			Logger.println("InnerJar", jarname + ".jar fail " + e);
		}
		return null;
	}
}
