/*
 * Provides the native system metrics interface backed by the sigar library, or a placeholder when
 * the feature is off or loading fails. create extracts the "lib3" entries of the agent jar, which
 * include platform native libraries, into a directory next to the jar, then gets a URLClassLoader
 * over them from LoaderManager.getSigarLoader and instantiates valvadex.xtra.sigar.SigarMain
 * reflectively. Extraction must come first: the loader is built from that directory and polls for
 * the ".done" marker written at the end of deployLib.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.sigar.Cpu;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystem;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetInterfaceConfig;
import valvadex.sigar.NetInterfaceStat;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.ProcMem;
import valvadex.sigar.Swap;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StopWatch;
import valvadex.util.SystemUtil;

public class SigarFactory {
	private static final String SIGAR = "valvadex.xtra.sigar.SigarMain";

	/**
	 * Placeholder whose isOk is false and getError is null; it returns empty arrays and
	 * default-constructed value objects, so callers can iterate results without null checks.
	 */
	public static final ISigar dummy = new ISigar() {

		@Override
		public boolean isOk() {
			return false;
		}

		@Override
		public String getError() {
			return null;
		}

		@Override
		public long getPid() {
			return 0;
		}

		@Override
		public long getProcFd(long pid) {
			return 0;
		}

		@Override
		public ProcCpu getProcCpu(long pid) {
			return new ProcCpu();
		}

		@Override
		public ProcMem getProcMem(long pid) {
			return new ProcMem();
		}

		@Override
		public CpuPerc getCpuPerc() {
			return new CpuPerc();
		}

		@Override
		public CpuPerc[] getCpuPercList() {
			return new CpuPerc[0];
		}

		@Override
		public Cpu getCpu() {
			return new Cpu();
		}

		@Override
		public Cpu[] getCpuList() {
			return new Cpu[0];
		}

		@Override
		public Mem getMem() {
			return new Mem();
		}

		@Override
		public NetStat getNetStat() {
			return new NetStat();
		}

		@Override
		public Swap getSwap() {
			return new Swap();
		}

		@Override
		public FileSystem[] getFileSystemList() {
			return new FileSystem[0];
		}

		@Override
		public FileSystemUsage getFileSystemUsage(String dir) {
			return new FileSystemUsage();
		}

		@Override
		public String[] getNetInterfaceList() {
			return new String[0];
		}

		@Override
	    public NetInterfaceConfig getNetInterfaceConfig(String name){
			return new NetInterfaceConfig();
		}

		@Override
	    public NetInterfaceStat getNetInterfaceStat(String name){
			return new NetInterfaceStat();
		}

	};

	public static ISigar create() {
		if (ConfSysMon.sigar_enabled == false)
			return dummy;
		try {
			// Extraction has to finish before the loader is requested, since getSigarLoader builds
			// from the extracted files.
			deployLib("lib3");
			ClassLoader loader = LoaderManager.getSigarLoader("lib3");
			if (loader == null)
				return dummy;

			// Loading with initialization through the module loader lets SigarMain set itself up
			// there; a failure in that setup is caught below and yields the placeholder.
			Class<?> c = Class.forName(SIGAR, true, loader);
			return (ISigar) c.newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.println("A141", 10, "fail to create", e);
		}

		return dummy;
	}

	private static void deployLib(String libname) {
		StopWatch sw = new StopWatch();
		String thisJarPath = JarUtil.getThisJarName(SigarFactory.class);
		String location = new File(thisJarPath).getParent();
		File base = new File(location, libname);
		// An existing directory counts as installed even when its marker is missing, so files from
		// an interrupted run are reused.
		if (base.exists()) {
			Logger.println("SysCpu", "[" + libname + "] is already installed");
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
				// Only entries whose names begin with the library name are copied; directory
				// entries are skipped because their files come as separate entries.
				if (ent.getName().startsWith(libname) == false)
					continue;
				if (ent.isDirectory())
					continue;
				// The path inside the jar is dropped and only the file name kept, e.g. "lib3/x.so"
				// is saved as "<agent dir>/lib3/x.so".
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
			// The empty marker is saved last, so its presence tells getSigarLoader the copy loop
			// finished without an exception.
			FileUtil.save(new File(base, libname + ".done"), new byte[0]);

		} catch (Exception e) {
			Logger.println("SigarFactory", 10, e);
		} finally {
			FileUtil.close(jarFile);
		}

		Logger.println("SigarFactory", 10, "[" + libname + "] is just installed " + sw.getTime() + " ms");
	}

}
