/*
 * Copies each non-directory jar entry into a name-to-bytes map in the constructor; findClass and
 * getResourceAsStream then serve from that map once the parent finds nothing.
 */
package valvadex.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/** A class loader over a jar held in memory (the agent's inner jars). */
public class BytesClassLoader extends ClassLoader {
	private final HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

	public BytesClassLoader(byte[] jarBytes, ClassLoader parent) throws java.io.IOException {
		super(parent);
		JarInputStream in = new JarInputStream(new ByteArrayInputStream(jarBytes));
		try {
			JarEntry e;
			while ((e = in.getNextJarEntry()) != null) {
				// readAll stops at the end of the current entry, because JarInputStream reports
				// end per entry.
				if (e.isDirectory() == false)
					entries.put(e.getName(), FileUtil.readAll(in));
			}
		} finally {
			in.close();
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] b = entries.get(name.replace('.', '/') + ".class");
		if (b == null)
			throw new ClassNotFoundException(name);
		return defineClass(name, b, 0, b.length);
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		InputStream in = super.getResourceAsStream(name);
		if (in != null)
			return in;
		// Jar entry names have no leading slash, so one is dropped before the lookup.
		byte[] b = entries.get(name.startsWith("/") ? name.substring(1) : name);
		return b == null ? null : new ByteArrayInputStream(b);
	}
}
