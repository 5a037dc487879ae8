/*
 * Searches for a method across a whole directory tree of jars by walking every subdirectory,
 * opening each jar and running each class entry through MethodFinderCV. main reads -method and
 * -path, and the directory overload of process then calls the jar overload for each jar it meets.
 * The static methodName is set once in main and then read by the directory walk, so it must be
 * assigned before process starts. A class that fails to parse is reported and skipped, so one bad
 * entry never stops the scan.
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
 * Command-line tool that scans every jar under a directory tree and hands each class to MethodFinderCV
 * with the method name to look for.
 */
public class ClassMethodFinder {

	/**
	 * Holds the name to search for; main overwrites the "flush" default before any scan runs.
	 */
	static String methodName = "flush";

	public static void main(String[] args) throws IOException {
		ShellArg sh = new ShellArg(args);
		methodName = sh.get("-method", "");
		String path = sh.get("-path");
		// An empty -method, including a missing one, prints usage and stops, because a search with
		// no name has nothing to match.
		if (methodName.equals("")) {
			usage();
			return;
		}

		File root = new File(path);
		process(root);
	}

	private static void usage() {
		System.out
				.println("java -cp "
						+ JarUtil.getJarFileName(ClassMethodFinder.class)
						+ " " + ClassMethodFinder.class.getName()
						+ "  -path /tmp -method find");
		System.exit(1);
	}

	// Recursively walks the directory tree, skipping hidden directories, and scans every jar
	private static void process(File root) throws IOException {
		// listFiles gives null for an unreadable path or a non-directory, which ends that branch
		// quietly.
		File sub[] = root.listFiles();
		if (sub == null)
			return;
		for (File f : sub) {
			if (f.isDirectory()) {
				if (f.getName().startsWith("."))
					continue;
				process(f);
			} else if (f.isFile() && f.getName().endsWith(".jar")) {
				process(f, methodName);
			}
		}
	}

	private static void process(File jarfile, String methodName)
			throws IOException {
		JarFile inFile = new JarFile(jarfile);
		Enumeration en = inFile.entries();
		while (en.hasMoreElements()) {

			JarEntry ent = (JarEntry) en.nextElement();
			String entName = ent.getName();

			if (entName.endsWith(".class")) {
				InputStream in = inFile.getInputStream(ent);
				byte classBytes[] = FileUtil.readAll(in);
				in.close();
				// A new visitor per class carries the jar path and the wanted name, so no match
				// state leaks from one class to the next.
				MethodFinderCV cv = new MethodFinderCV();
				cv.jar = jarfile.getAbsolutePath();
				cv.f_method = methodName;
				try {
					ClassReader cr = new ClassReader(classBytes);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
				} catch (Throwable t) {
					String msg = t.getMessage();
					if (msg == null)
						msg = t.toString();
					// Failures whose message mentions JSR/RET are dropped silently; every other
					// failure is printed in red after the entry name.
					if (msg.indexOf("JSR/RET") < 0)
						System.out.println(entName + " -> "
								+ AnsiPrint.red(msg));
				}
			}
		}
		inFile.close();
	}

}
