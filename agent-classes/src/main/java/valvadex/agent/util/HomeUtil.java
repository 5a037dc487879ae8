/*
 * Manages tracer jars named valvadex.agent-*.jar in the directory that holds the agent jar. It
 * lists them, deletes them and rebuilds them from uploaded chunks. save() writes chunks into a
 * .tmp file, and done() renames that file to the jar name once its size and CRC match. Neither
 * delete() nor done() acts on the jar currently in use.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.TreeSet;

import valvadex.agent.boot.AgentBoot;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

public class HomeUtil {
	/**
	 * Returns matching file names in sorted order, since they are gathered in a TreeSet.
	 */
	public static String[] getTraceJarFiles() {
		TreeSet<String> out = new TreeSet<String>();
		File home = new File(HomeUtil.home);
		File[] files = home.listFiles();
		for (File file : files) {
			if (file.getName().startsWith("valvadex.agent-") == false)
				continue;
			if (file.getName().endsWith(".jar") == false)
				continue;
			out.add(file.getName());
		}
		return out.toArray(new String[out.size()]);
	}

	private static String home = JarUtil.getJarLocation(AgentBoot.class);
	/** current file name */
	private static String currentName = JarUtil.getJarFileName(AgentBoot.class);

	/**
	 * Throws for the active jar, returns false for names outside the tracer pattern, and otherwise
	 * reports the result of File.delete.
	 */
	public static boolean delete(String tracer) {
		if (isCurrentTracer(tracer)) {
			throw new RuntimeException("can not delete the activated tracer");
		}
		if (isTracer(tracer) == false)
			return false;

		return new File(home, tracer).delete();
	}

	/**
	 * Substring match against the running jar's file name; an unknown running name counts as
	 * current, which blocks any delete.
	 */
	private static boolean isCurrentTracer(String tracer) {
		return currentName == null || currentName.indexOf(tracer) >= 0;
	}

	/**
	 * Writes one chunk at byte offset pos of file.tmp. Names outside the tracer pattern are
	 * ignored.
	 */
	public static void save(String file, long pos, byte[] data) {
		if (isTracer(file) == false)
			return;
		File f = new File(home, file + ".tmp");
		// Offset 0 starts a new upload by discarding any earlier partial file.
		if (pos == 0) {
			if (f.exists()) {
				f.delete();
			}
		} else {
			// A chunk is dropped if it would leave a gap, so chunks must arrive in order or
			// overlap; e.g. with 4096 bytes on disk, pos 4096 is written and pos 8192 is ignored.
			if (f.length() < pos)
				return;
		}

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "rw");
			raf.seek(pos);
			raf.write(data);
		} catch (Exception e) {
		} finally {
			FileUtil.close(raf);
		}
	}
	/**
	 * Promotes the completed .tmp file to the real jar name, but only when its length and CRC
	 * match the expected values.
	 */
	public static void done(String file, long size, int crc32) {
		if (isCurrentTracer(file) ) {
			return;
		}
		File f = new File(home, file + ".tmp");
		if (f.length() != size)
			return;

		int fcrc = FileUtil.getCrc(f);
		// A computed CRC of 0 is rejected even if it matches.
		if (fcrc == 0 || fcrc != crc32)
			return;
		f.renameTo(new File(home, file));
	}
	private static boolean isTracer(String file) {
		return file.startsWith("valvadex.agent-") && file.endsWith(".jar");
	}
}
