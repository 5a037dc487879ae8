/*
 * Finds classes by superclass across a directory tree of jars. Every class entry of every jar is
 * run through SuperFinderCV, which receives the jar path and the superclass name to match. main
 * sets the static superName before the directory walk starts, and the walk recurses into
 * subdirectories while skipping hidden ones. A class that fails to parse is reported and skipped,
 * so the scan keeps going.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

/**
 * Like ClassMethodFinder, but it hands each class to SuperFinderCV with a superclass name to match.
 */
public class ClassSuperFinder {

	/**
	 * Stored in internal slash form and read by the directory walk, so main must set it before
	 * calling process.
	 */
	static String superName;

	public static void main(String[] args) throws IOException {
		ShellArg sh = new ShellArg(args);
		// With no -path argument the scan starts at the current directory.
		String path = sh.get("-path", ".");
		// The dotted input is turned into the internal form that ASM reports, for example
		// "java.lang.Thread" becomes "java/lang/Thread"; a missing -super leaves an empty string.
		superName = sh.get("-super", "").replace(".", "/");
		File root = new File(path);
		process(root);
	}

	private static void usage() {
		System.out
				.println("java -cp "
						+ JarUtil.getJarFileName(ClassMethodFinder.class)
						+ " " + ClassMethodFinder.class.getName()
						+ "  -path /tmp -super java.lang.Object");
		System.exit(1);
	}

	// Recursively walks the directory tree, skipping hidden directories, and scans every jar
	private static void process(File root) throws IOException {
		File sub[] = root.listFiles();
		if (sub == null)
			return;
		for (File f : sub) {
			if (f.isDirectory()) {
				if (f.getName().startsWith("."))
					continue;
				process(f);
			} else if (f.isFile() && f.getName().endsWith(".jar")) {
				process(f, superName);
			}
		}
	}

	/**
	 * The name to match arrives here as inf and goes into each new SuperFinderCV, one visitor per
	 * class.
	 */
	private static void process(File jarfile, String inf) throws IOException {
		JarFile inFile = new JarFile(jarfile);
		Enumeration en = inFile.entries();
		while (en.hasMoreElements()) {

			JarEntry ent = (JarEntry) en.nextElement();
			String entName = ent.getName();

			if (entName.endsWith(".class")) {
				InputStream in = inFile.getInputStream(ent);
				byte classBytes[] = FileUtil.readAll(in);
				in.close();
				SuperFinderCV cv = new SuperFinderCV();
				cv.jar = jarfile.getAbsolutePath();
				cv.f_inf = inf;

				try {
					ClassReader cr = new ClassReader(classBytes);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
				} catch (Throwable t) {
					String msg = t.getMessage();
					if (msg == null)
						msg = t.toString();
					// Failures whose message mentions JSR/RET are dropped silently; any other
					// failure is printed in red with its entry name.
					if (msg.indexOf("JSR/RET") < 0)
						System.out.println(entName + " -> "
								+ AnsiPrint.red(msg));
				}
			}
		}
		inFile.close();
	}
}
