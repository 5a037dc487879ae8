/*
 * Copies an agent jar to a new file and sets the manifest's Boot-Class-Path to the new file's
 * name. main takes the source from -from, or else the jar this class was loaded from, and requires
 * -to. process writes the changed manifest through the JarOutputStream constructor, then copies
 * every other entry.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import valvadex.agent.logo.Logo;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;

public class Rename {
	public static boolean debug = false;
	public static boolean show_dir = false;
	public static boolean show_file = false;

	public static void main(String[] args) throws Exception {
		Logo.printForUtil();
		
		ShellArg sh = new ShellArg(args);
		
		String from = sh.get("-from");
		if (from == null) {
			from = JarUtil.getJarFileName(Rename.class);
		}
		String to = sh.get("-to");
		
		// usage exits the JVM, so process runs only with a non-empty -to and an existing source.
		if (StringUtil.isEmpty(to) || new File(from).exists() == false) {
			usage();
		}
		
		File fromFile = new File(from);
		File toFile = new File(to);
		process(fromFile, toFile);
		
		System.out.println("  Org Agent: " + fromFile.getName() + " " 
				+ FormatUtil.print(fromFile.length(), "#,##0") + "bytes");
		System.out.println("  New Agent: " + toFile.getName() + " " 
				+ FormatUtil.print(toFile.length(), "#,##0") + "bytes created successfully");
		System.out.println();
	}
	
	private static void process(File from, File to) throws IOException {
		JarFile jf = new JarFile(from);
		// The source must have a manifest; getManifest returns null otherwise and the next line
		// fails.
		Manifest mf = jf.getManifest();
		// The value is the bare file name, which the JVM resolves against the agent jar's own
		// directory.
		mf.getMainAttributes().putValue("Boot-Class-Path", to.getName());

		JarOutputStream os = new JarOutputStream(new FileOutputStream(to), mf);

		Enumeration<JarEntry> en = jf.entries();
		while (en.hasMoreElements()) {
			JarEntry e = en.nextElement();
			// Skipped because the constructor has already written the changed manifest.
			if (e.getName().equals("META-INF/MANIFEST.MF"))
				continue;
			// The compressed size is left to the writer, which may compress differently.
			e.setCompressedSize(-1);
			os.putNextEntry(e);
			
			InputStream is = jf.getInputStream(e);
			byte[] b = FileUtil.readAll(is);
			os.write(b);
			is.close();
			os.closeEntry();
		}
		os.close();
	}
	
	
	private static void usage() {
		System.out.println("Usage: java -cp " 
				+ JarUtil.getJarFileName(Rename.class) 
				+ "  \\ \n\t " + Rename.class.getName() + "  [-from orginAgentJar] "
				+ " -to newAgentJar");
		System.out.println();
		System.exit(1);
	}
	
	/**
	 * Turns a slash path into dotted form, e.g. "a/b/C" becomes "a.b.C".
	 */
	public static String c(String name){
		return name.replace('/', '.');
	}

}
