/*
 * Scans one directory for jar files and keeps both the list of jars and a fingerprint of them, so
 * a later scan can tell whether anything changed. load builds the box and equals compares two
 * fingerprints. getPerfXClasses and getClassLoader then work from the same jar list.
 */
package valvadex.perfx.plugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import valvadex.agent.Logger;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class JarLibBox {
	/**
	 * Fingerprint fields filled by load: XOR of the jar names' hash codes, total byte length, and
	 * XOR of last-modified times.
	 */
	private int nameHash;
	private long sizeSum;
	private long timeHash;

	/**
	 * Two boxes match only when all three fingerprint values and the jar count agree.
	 */
	public boolean equals(JarLibBox o) {
		if (this.nameHash != o.nameHash)
			return false;
		if (this.sizeSum != o.sizeSum)
			return false;
		if (this.timeHash != o.timeHash)
			return false;
		return this.size() == o.size();
	}

	public int size() {
		return jarFiles == null ? 0 : jarFiles.size();
	}

	private List<File> jarFiles;

	public static JarLibBox load(String dir) {
		JarLibBox out = new JarLibBox();
		if (StringUtil.isEmpty(dir))
			return out;
		File dirRoot = new File(dir);
		if (dirRoot.exists() == false)
			return out;
		File[] files = dirRoot.listFiles();

		// Only direct children whose name ends in .jar, in any letter case, are taken;
		// subdirectories are not searched.
		for (File file : files) {
			if (file.getName().toLowerCase().endsWith(".jar")) {
				out.nameHash ^= file.getName().hashCode();
				out.sizeSum += file.length();
				out.timeHash ^= file.lastModified();
				if (out.jarFiles == null)
					out.jarFiles = new ArrayList<File>();
				out.jarFiles.add(file);
			}
		}
		return out;
	}

	public URL[] getURLs() {
		URL[] urls = new URL[size()];
		for (int i = 0; i < urls.length; i++) {
			try {
				urls[i] = jarFiles.get(i).toURI().toURL();
			} catch (MalformedURLException e) {
			}
		}
		return urls;
	}

	public Set<String> getPerfXClasses() {

		Set<String> out = new HashSet<String>();
		if (jarFiles == null)
			return out;

		for (File f : jarFiles) {
			JarFile jar = null;
			try {
				jar = new JarFile(f);

				Manifest mf = jar.getManifest();
				if (mf != null) {
					Attributes attr = mf.getMainAttributes();
					// The attribute holds comma-separated class names, and the set drops
					// duplicates across jars; a jar with no manifest is skipped without a log
					// line.
					String val = attr.getValue("PerfX-Classes");
					if (StringUtil.isEmpty(val)) {
						Logger.yellow(AnsiPrint.red("The attribute ‘PerfX-Classes’ is missing from " + f.getName()));
						continue;
					}
					String[] classes = StringUtil.tokenizer(val, ",");
					if (classes != null) {
						for (String className : classes) {
							out.add(className);
						}
					}
				}
			} catch (Exception e) {

			} finally {
				FileUtil.close(jar);
			}

		}

		return out;
	}

	public URLClassLoader getClassLoader(ClassLoader parent) {
		return new URLClassLoader(getURLs(), parent);
	}
}
