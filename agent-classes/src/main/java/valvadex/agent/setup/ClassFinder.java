/*
 * Searches jars from the command line, either the one given by -jar or every .jar directly inside
 * the -path folder. The -m mode picks the search: entry names, manifest text, method callers,
 * implementers, subclasses, or printing matching classes. Each jar is walked entry by entry, and
 * nested jars are extracted to temp files and searched recursively with a deeper indent. Class
 * bodies are parsed with ASM visitors that match the search term as a substring of dotted names.
 * Caller and print modes hand work to ClassCV-family visitors through their static fields, which
 * are set just before each parse.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

public class ClassFinder {
	public static boolean debug = false;
	public static boolean show_dir = false;
	public static boolean show_file = false;

	public static void main(String[] args) throws Exception {

		ShellArg sh = new ShellArg(args);

		String path = sh.get("-path");

		String jarfile = null;
		if (path == null) {
			jarfile = sh.get("-jar");
			if (jarfile == null)
				usage();
			if (new File(jarfile).exists() == false)
				usage();
		}

		show_dir = sh.hasKey("-show:dir");
		show_file = sh.hasKey("-show:file");
		debug = sh.hasKey("-debug");

		String mode = sh.get("-m");
		// The search term is read from -m through get2, separately from the mode read by get.
		String classMethod = sh.get2("-m");

		if (mode == null || classMethod == null)
			usage();

		// When -path is set it takes precedence over -jar, and only files directly in that folder
		// are searched, not subfolders.
		if (path != null) {
			File[] sub = new File(path).listFiles();
			for (File f : sub) {
				if (f.isFile() && f.getName().endsWith(".jar")) {
					System.out.println("finding " + AnsiPrint.cyan(f.getAbsoluteFile()));
					process(f, mode, classMethod, "    ");
				}
			}
		} else {
			process(new File(jarfile), mode, classMethod, "    ");
		}

	}

	/**
	 * Routes every entry by mode: "class" and "mf" decide from the entry name or manifest text
	 * alone and skip parsing. Other non-class entries are only recursed into when they are jars,
	 * or listed under the show flags. Class bodies are parsed by the matching f_ method, and an
	 * unknown mode reaches usage and exits at the first class entry.
	 */
	private static void process(File jarfile, String mode, String classMethod, final String space) throws IOException {
		JarFile inFile = new JarFile(jarfile);
		Enumeration<JarEntry> en = inFile.entries();
		while (en.hasMoreElements()) {
			JarEntry ent = en.nextElement();

			if ("class".equals(mode)) {
				try {
					// Matches against the raw slash-separated entry name, so valvadex/agent
					// matches but valvadex.agent does not.
					if (ent.getName().indexOf(classMethod) >= 0) {
						System.out.println(space + AnsiPrint.green(ent.getName()) + " at " + jarfile.getName());
					}
				} catch (Exception e) {
					System.out.println(e);
				}
				continue;
			}

			if ("mf".equals(mode)) {
				String nm = ent.getName().toLowerCase();
				if (nm.endsWith(".mf")) {
					InputStream in = inFile.getInputStream(ent);
					byte[] b = FileUtil.readAll(in);
					in.close();
					// Manifest bytes are decoded with the platform default charset before the
					// substring test.
					String x = new String(b);
					if (x.indexOf(classMethod) >= 0) {
						System.out.println(space + AnsiPrint.green("found " + ent.getName() + " at " + jarfile.getName()));
					}
				}
				continue;
			}

			if (ent.getName().endsWith(".class") == false) {
				if (ent.getName().endsWith(".jar")) {
					// nested jar: extract to a temp file and search it recursively
					InputStream in = inFile.getInputStream(ent);
					byte[] b = FileUtil.readAll(in);
					in.close();
					File f = File.createTempFile(ent.getName().replace('/', '.'), "jar");
					FileUtil.save(f, b);
					System.out.println(space + AnsiPrint.green("searching " + ent.getName()));
					// The added tab indents output from the nested jar under the line that
					// announced it.
					process(f, mode, classMethod, space + "\t");
				} else if (show_dir && ent.getName().endsWith("/")) {
					System.out.println(ent.getName());
				} else if (show_file) {
					if (!ent.getName().endsWith("/")) {
						System.out.println(ent.getName());
					}
				}
				continue;
			}

			if (debug)
				System.out.println(space + c(ent.getName()));

			InputStream in = inFile.getInputStream(ent);
			byte[] b = FileUtil.readAll(in);
			in.close();

			// Entries with no bytes cannot be parsed, so they are reported and skipped.
			if (b == null || b.length == 0) {
				System.err.println(ent.getName() + " has no body");
				continue;
			}

			if ("caller".equals(mode) || "caller:class".equals(mode)) {
				f_caller(mode, b, classMethod, space);
			} else if ("interface".equals(mode)) {
				try {
					f_interface(b, classMethod, space);
				} catch (Exception e) {
					System.out.println(e);
				}
			} else if ("super".equals(mode)) {
				try {
					f_super(b, classMethod, space);
				} catch (Exception e) {
					System.out.println(e);
				}
			} else if ("print:init".equals(mode)) {
				try {
					f_init(b, classMethod, space);
				} catch (Exception e) {
					System.out.println(e);
				}
			} else if ("print".equals(mode)) {
				try {
					f_print(b, classMethod, space);
				} catch (Exception e) {
					System.out.println(e);
				}
			} else {
				usage();
			}
		}
		inFile.close();
	}

	private static void usage() {
		System.out.println(
				"java -cp " + JarUtil.getJarFileName(ClassFinder.class) + " " + ClassFinder.class.getName() + "  -jar [jarfile] -m [mode] [class/method]");
		System.out.println("             mode : caller, class, caller:class, interface, super, print:init, print");
		System.exit(1);
	}

	public static String c(String name) {
		return name.replace('/', '.');
	}

	/**
	 * Reads only the class header (flags 0) and prints the class when its dotted superclass name
	 * contains the term.
	 */
	private static void f_super(byte[] b, final String className, final String space) {
		ClassReader cr = new ClassReader(b);
		cr.accept(new ClassVisitor(IASM.API) {
			public void visit(int version, int access, String name, String signature, String superName,
					String[] interfaces) {
				super.visit(version, access, name, signature, superName, interfaces);

				if (debug)
					System.out.println(space + "\t" + "debug " + name + " extends " + superName);

				name = c(name);
				superName = c(superName);

				if (superName.indexOf(className) >= 0) {
					String pre = AsmUtil.getClassAccessString(access);
					System.out.println(space + pre + AnsiPrint.yellow(name) + " extends " + superName);
				}
			}

		}, 0);

	}

	/**
	 * Rewrites the interface array to dotted names in place, then prints the class once on its
	 * first matching interface along with the whole list. Interfaces are shown as extending and
	 * classes as implementing.
	 */
	private static void f_interface(byte[] b, final String interfaceName, final String space) {
		ClassReader cr = new ClassReader(b);
		cr.accept(new ClassVisitor(IASM.API) {

			public void visit(int version, int access, String name, String signature, String superName,
					String[] interfaces) {
				super.visit(version, access, name, signature, superName, interfaces);
				name = c(name);

				for (int i = 0; i < interfaces.length; i++) {
					interfaces[i] = c(interfaces[i]);
				}

				if (debug)
					System.out.println(space + "\t" + "debug " + name + " implements " + AsmUtil.infToString(interfaces));

				for (int i = 0; i < interfaces.length; i++) {
					if (interfaces[i].indexOf(interfaceName) >= 0) {
						String pre = AsmUtil.getClassAccessString(access);
						String impl = AsmUtil.isInterface(access) ? " extends " : " implements ";
						System.out.println(space + pre + AnsiPrint.green(name) + impl +  AsmUtil.infToString(interfaces));
						return;
					}
				}

			}

		}, 0);
	}

	/**
	 * Loads the term and indent onto ClassCV's caller and spacing stacks for the method visitors
	 * to peek at. It pops them after the parse, even when the parse throws, because the exception
	 * is caught here; that keeps the stacks balanced for the next class.
	 */
	private static void f_caller(String mode, byte[] b, String classMethod, String space) {
		ClassCV.classOnly = "caller:class".equals(mode);
		ClassCV.classDesc.version = findClassVersion(b);
		ClassCV.caller.push(classMethod);
		ClassCV.spacing.push(space);
		ClassReader cr = new ClassReader(b);
		try {
			cr.accept(new ClassCV(), ClassReader.EXPAND_FRAMES);
		} catch (Exception e) {
			System.out.println(e);
		}
		ClassCV.caller.pop();
		ClassCV.spacing.pop();
	}

	private static void f_method(String mode, byte[] b, String classMethod, String space) {
		MethodFinderCV.classOnly = "caller:class".equals(mode);
		MethodFinderCV.classDesc.version = findClassVersion(b);

		ClassReader cr = new ClassReader(b);
		cr.accept(new MethodFinderCV(), ClassReader.EXPAND_FRAMES);
	}
	
	/**
	 * The first pass only reads the header; when the dotted class name contains the term, it
	 * records the class version in ClassCV.classDesc and parses the same bytes again with
	 * ClassInitCV.
	 */
	private static void f_init(byte[] b, final String className, final String space) {
		ClassReader cr = new ClassReader(b);
		cr.accept(new ClassVisitor(IASM.API) {
			
			public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
				name = c(name);
				
				if (name.indexOf(className)>=0){
					ClassCV.classDesc.version = version;
					ClassReader cr = new ClassReader(b);
					cr.accept(new ClassInitCV(), ClassReader.EXPAND_FRAMES);
				}
				}
			},0);
	}

	/**
	 * Works like f_init but hands matching classes to ClassPrintCV.
	 */
	private static void f_print(byte[] b, final String className, final String space) {
		ClassReader cr = new ClassReader(b);
		cr.accept(new ClassVisitor(IASM.API) {

			public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
				name = c(name);

				if (name.indexOf(className) >= 0) {
					ClassCV.classDesc.version = version;
					ClassReader cr = new ClassReader(b);
					cr.accept(new ClassPrintCV(), ClassReader.EXPAND_FRAMES);
				}
			}
		}, 0);
	}

	/**
	 * Parses just the header to get the class file version. The value is stored in a local
	 * ClassDesc because the anonymous visitor can only write through a final reference.
	 */
	private static int findClassVersion(byte[] b) {
		final ClassDesc classDesc = new ClassDesc();
		ClassReader cr = new ClassReader(b);
		cr.accept(new ClassVisitor(IASM.API) {
			public void visit(int version, int access, String name, String signature, String superName,
					String[] interfaces) {
				super.visit(version, access, name, signature, superName, interfaces);
				classDesc.version = version;
				return;
			}

		}, 0);
		return classDesc.version;
	}
}
