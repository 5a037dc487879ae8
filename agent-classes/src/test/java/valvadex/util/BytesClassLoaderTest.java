/*
 * Takes the bytecode of Probe and writes it into a new jar with JarUtil. It loads that jar's bytes
 * with BytesClassLoader and checks three things: the class is defined by that loader, it runs, and
 * it gives back the same bytecode.
 */
package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.junit.Test;

public class BytesClassLoaderTest {
	/**
	 * Probe is public and static with an implicit no-arg constructor, so the copy loaded from the
	 * jar can be built by reflection.
	 */
	public static class Probe {
		public String toString() {
			return "probe";
		}
	}

	@Test
	public void loadsClassesFromJarBytes() throws Exception {
		String name = Probe.class.getName();
		byte[] code = ClassUtil.getByteCode(Probe.class);
		assertNotNull(code);
		Map<String, byte[]> classes = new HashMap<String, byte[]>();
		classes.put(name, code);
		String jar = JarUtil.createJarFile("test", classes);
		JarFile jf = new JarFile(jar);
		// Jar entries use '/' separators and the ".class" suffix, so the binary name is converted
		// before the lookup.
		assertNotNull(jf.getEntry(name.replace('.', '/') + ".class"));
		jf.close();

		BytesClassLoader loader = new BytesClassLoader(Files.readAllBytes(new File(jar).toPath()), null);
		Class<?> c = loader.loadClass(name);
		// The identity check shows the class came from the jar bytes and was not delegated to the
		// test's own loader, which also has Probe.
		assertTrue(c.getClassLoader() == loader);
		assertEquals("probe", c.getDeclaredConstructor().newInstance().toString());
		// The bytecode read from the loaded class must match the bytes that were packed.
		assertArrayEquals(code, ClassUtil.getByteCode(c));
	}
}
