package valvadex.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class JarUtil {

	/** The absolute path of the jar holding c, or null when c is not loaded from a jar. */
	public static String getJarFileName(Class c) {
		try {
			// The leading slash resolves the class file from the classpath root, not from c's
			// package.
			URL url = c.getResource("/" + c.getName().replace('.', '/') + ".class");
			if (url == null || "jar".equals(url.getProtocol()) == false)
				return null;
			// For a jar URL this is "file:/dir/x.jar!/pkg/C.class"; cutting at "!/" leaves the
			// jar's own URI.
			String s = url.getFile();
			int x = s.indexOf("!/");
			// URI decodes escapes such as %20; a URI that is not a plain file gives an exception
			// and so null.
			return new File(new URI(x < 0 ? s : s.substring(0, x))).getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	/** The same path as getJarFileName. */
	public static String getThisJarName(Class c) {
		return getJarFileName(c);
	}

	/** The directory of the jar holding c, or null. */
	public static String getJarLocation(Class c) {
		String jar = getJarFileName(c);
		return jar == null ? null : new File(jar).getParent();
	}

	/** tools.jar of the running JDK (Java 8 and older). */
	public static File getToolsFile() throws FileNotFoundException {
		String home = System.getProperty("java.home");
		// "../lib/tools.jar" is for java.home pointing at the JDK's jre directory; "lib/tools.jar"
		// is for java.home pointing at the JDK itself.
		File f = new File(home, "../lib/tools.jar");
		if (f.exists() == false)
			f = new File(home, "lib/tools.jar");
		if (f.exists() == false)
			throw new FileNotFoundException("tools.jar in " + home);
		return f;
	}

	/** The files under dir (searched recursively) that pass filter and whose extension is in ext; null means any. */
	public static List<File> getAllFiles(String dir, FileFilter filter, StringSet ext) {
		List<File> out = new ArrayList<File>();
		addFiles(new File(dir), filter, ext, out);
		return out;
	}

	private static void addFiles(File dir, FileFilter filter, StringSet ext, List<File> out) {
		// null for a path that is not a directory or cannot be read; then nothing is added.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			// Directories are always descended into; filter and ext apply only to files.
			if (f.isDirectory()) {
				addFiles(f, filter, ext, out);
				continue;
			}
			if (filter != null && filter.accept(f) == false)
				continue;
			String name = f.getName();
			// The extension is the text after the last dot; a name with no dot is checked whole,
			// e.g. "Makefile".
			if (ext != null && ext.hasKey(name.substring(name.lastIndexOf('.') + 1)) == false)
				continue;
			out.add(f);
		}
	}

	/**
	 * Writes the classes (keys are class names, dotted or with '/') to a temporary jar that is
	 * deleted on exit, and returns its path.
	 */
	public static String createJarFile(String prefix, Map<String, byte[]> classes) throws IOException {
		File f = File.createTempFile(prefix, ".jar");
		// The file is removed only when the JVM exits normally.
		f.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(f));
		try {
			for (Map.Entry<String, byte[]> e : classes.entrySet()) {
				// "a.b.C" becomes the entry "a/b/C.class".
				out.putNextEntry(new JarEntry(e.getKey().replace('.', '/') + ".class"));
				out.write(e.getValue());
				out.closeEntry();
			}
		} finally {
			// Closing writes the jar's central directory; without it the file is not a readable
			// jar.
			out.close();
		}
		return f.getAbsolutePath();
	}
}
