/*
 * Provides the host metrics reader for the OSHI path, or a placeholder that reports zeros when the
 * feature is off or loading fails. create extracts the "lib5" entries of the agent jar into a
 * directory beside it, asks LoaderManager.getOshiLoader for a loader over those jars, and
 * instantiates valvadex.xtra.oshi.OshiMain reflectively through it. Extraction has to finish
 * first, because the loader reads the directory and waits for the ".done" marker written here.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StopWatch;
import valvadex.util.SystemUtil;

public class OshiFactory {
	private static final String OSHI = "valvadex.xtra.oshi.OshiMain";

	/**
	 * Placeholder that reports zeros and an empty Cpu; network() returns null, so callers must
	 * check that value.
	 */
	public static final IOshi dummy = new IOshi() {

		@Override
		public void loadPlugin() {
		}

		@Override
		public float disk(String diskName) {
			return 0.0F;
		}

		@Override
		public int pid() {
			return 0;
		}

		@Override
		public float mem() {
			return 0.0F;
		}

		@Override
		public float swap() {
			return 0.0F;
		}

		@Override
		public float procCpu(int pid) {
			return 0.0F;
		}

		@Override
		public long procMemRss(int pid) {
			return 0;
		}

		@Override
		public Cpu getCpu() {
			return new Cpu();
		}

		@Override
		public TagCountPack network() {
			return null;
		}

	};

	public static IOshi create() {
		if (ConfSysMon.oshi_enabled == false)
			return dummy;
		try {
			deployLib("lib5");
			ClassLoader loader = LoaderManager.getOshiLoader("lib5");
			if (loader == null)
				return dummy;

			// Initializing through the module loader runs OshiMain's static setup there;
			// newInstance needs a public no-argument constructor.
			Class<?> c = Class.forName(OSHI, true, loader);
			return (IOshi) c.newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.println("OSHI", 10, "fail to create", e);
		}

		return dummy;
	}

	/**
	 * Extraction is skipped whenever the target directory exists at all, even if an earlier run
	 * stopped before writing the marker.
	 */
	private static void deployLib(String libname) {
		StopWatch sw = new StopWatch();
		String thisJarPath = JarUtil.getThisJarName(OshiFactory.class);
		String location = new File(thisJarPath).getParent();
		File base = new File(location, libname);
		if (base.exists()) {
			Logger.println("OSHI", "[" + libname + "] is already installed");
			return;
		}

		if (SystemUtil.IS_JAVA_1_5 == false) {
			try {
				base.setWritable(true);
				base.setExecutable(true);
			} catch (Throwable t) {
			}
		}

		base.mkdirs();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(thisJarPath);
			Enumeration<JarEntry> en = jarFile.entries();
			while (en.hasMoreElements()) {
				JarEntry ent = en.nextElement();
				if (ent.getName().startsWith(libname) == false)
					continue;
				if (ent.isDirectory())
					continue;
				// Entry paths are flattened to their last segment, e.g. "lib5/x.jar" is saved as
				// "<agent dir>/lib5/x.jar".
				String justFileName = ent.getName().substring(ent.getName().lastIndexOf("/") + 1);
				InputStream input = null;
				try {
					input = jarFile.getInputStream(ent);
					byte[] b = FileUtil.readAll(input);
					File dist = new File(base, justFileName);
					FileUtil.save(dist, b);
				} finally {
					FileUtil.close(input);
				}
			}
			// The empty marker is written only after every matching entry is saved, which is what
			// getOshiLoader waits for.
			FileUtil.save(new File(base, libname + ".done"), new byte[0]);

		} catch (Exception e) {
			Logger.println("A143", 10, e);
		} finally {
			FileUtil.close(jarFile);
		}

		Logger.println("A144", 10, "[" + libname + "] is just installed " + sw.getTime() + " ms");
	}

}
