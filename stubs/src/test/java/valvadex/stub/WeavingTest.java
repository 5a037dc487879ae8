package valvadex.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

import valvadex.agent.asm.weaving.WeavingASM;
import valvadex.util.FileUtil;
import valvadex.util.SystemUtil;

/**
 * Builds the weave package target/weave/w.jar (README "Weaving packages" uses it): w.GreeterWeave
 * replaces example.Greeter.greet and calls the original through OriginMethod.call(); w.Tag is a
 * plain class. This JVM runs with -javaagent, so Greeter is woven as it loads.
 */
public class WeavingTest {
	static final File DIR = new File("target/weave");

	@Test
	public void aWovenMethodCallsTheOriginal() throws Exception {
		File host = javac("host", "example/Greeter", "package example; public class Greeter {"
				+ " public String greet(String who) { return \"hello \" + who; }"
				+ " public static void main(String[] a) { System.out.println(new Greeter().greet(\"valvadex\")); } }");
		File w = javac("w", "w/GreeterWeave", "package w; import valvadex.agent.api.weaving.*;"
				+ " @Weaving(name = \"example.Greeter\") public class GreeterWeave {"
				+ " public String greet(String who) { String s = OriginMethod.call(); return Tag.mark() + s; } }",
				"w/Tag", "package w; public class Tag { public static String mark() { return \"[woven] \"; } }");
		byte[] jar = jar(w, "w/GreeterWeave.class", "w/Tag.class");
		FileUtil.save(new File(DIR, "w.jar"), jar);
		assertTrue(WeavingASM.load("w", jar));

		Class<?> c = new URLClassLoader(new URL[] { host.toURI().toURL() }, null).loadClass("example.Greeter");
		Object greeter = c.newInstance();
		assertEquals("[woven] hello valvadex", c.getMethod("greet", String.class).invoke(greeter, "valvadex"));
	}

	@Test
	public void aPackageForANewerJavaIsRefused() throws Exception {
		File dir = javac("newer", "n/Weave", "package n; @valvadex.agent.api.weaving.Weaving(name = \"n.Target\") public class Weave {}");
		byte[] b = FileUtil.readAll(new File(dir, "n/Weave.class"));
		b[7] = (byte) (SystemUtil.majorVersion + 1);
		FileUtil.save(new File(dir, "n/Weave.class"), b);
		assertFalse(WeavingASM.load("newer", jar(dir, "n/Weave.class")));
	}

	/** Pairs of class name and source, compiled for Java 8 against this class path into target/weave/<name>. */
	static File javac(String name, String... sources) throws Exception {
		File out = new File(DIR, name);
		String[] args = new String[6 + sources.length / 2];
		args[0] = "--release";
		args[1] = "8";
		args[2] = "-cp";
		args[3] = System.getProperty("java.class.path");
		args[4] = "-d";
		args[5] = out.getPath();
		for (int i = 0; i < sources.length; i += 2) {
			File f = new File(DIR, "src/" + sources[i] + ".java");
			f.getParentFile().mkdirs();
			FileUtil.save(f, sources[i + 1].getBytes("UTF-8"));
			args[6 + i / 2] = f.getPath();
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
		return out;
	}

	static byte[] jar(File dir, String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(bytes);
		for (String e : entries) {
			jar.putNextEntry(new JarEntry(e));
			jar.write(FileUtil.readAll(new File(dir, e)));
		}
		jar.close();
		return bytes.toByteArray();
	}
}
