/*
 * Builds a slimmer copy of an agent jar. The copy goes to a new file next to the source, and the
 * entries it drops are chosen by path prefix. main picks the source jar and the first unused
 * output name, then process copies each entry that skip does not reject and counts directories,
 * classes and other files. Under the weaving and lib1 prefixes, an entry is kept only if its name
 * contains one of the given words. lib1 jar files are kept in any case.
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

import valvadex.agent.logo.Logo;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class Compact {

	public static boolean debug = false;

	public static void main(String[] args) throws Exception {
		Logo.printForUtil();
		ShellArg sh = new ShellArg(args);
		String from = sh.get("-from");
		if (from == null)
			from = JarUtil.getJarFileName(Compact.class);
		// The output name is the source name plus the first free numeric suffix. For example, if
		// agent.jar.1 exists but agent.jar.2 does not, the output is agent.jar.2.
		int n = 1;
		String to = from + "." + n++;
		while (new File(to).exists()) {
			to = from + "." + n++;
		}

		String weaving = sh.get("-weaving", "valvadex");
		String[] weavingWords = StringUtil.tokenizer(weaving, ", ");
		// The lib1 keep-words default to this machine's platform name from getLib1Name.
		String lib1 = sh.get("-lib1", getLib1Name());
		String[] libw = StringUtil.tokenizer(lib1, ", ");

		// usage exits the process, so a missing source jar never reaches process.
		if (StringUtil.isEmpty(to) || !new File(from).exists()) {
			usage();
		}
		File fromFile = new File(from);
		File toFile = new File(to);
		process(fromFile, toFile, weavingWords, libw);
		System.out.println();
		System.out.println("saved file: " + to);
		System.out.println();
	}

	private static void process(File from, File to, String[] weavingWords, String[] libWords) throws IOException {
		JarFile jf = new JarFile(from);

		int classNum = 0;
		int others = 0;
		int dirs = 0;
		JarOutputStream os = new JarOutputStream(new FileOutputStream(to));
		Enumeration<JarEntry> en = jf.entries();
		while (en.hasMoreElements()) {
			JarEntry e = en.nextElement();
			String name = e.getName();

			// Any entry with /maven/ in its path is left out without a message.
			if (name.contains("/maven/"))
				continue;

			if (skip(name, "weaving", weavingWords)) {
				System.out.println(AnsiPrint.red("\tdrop " + name));
				continue;
			}
			
			// A lib1 entry that skip rejects is still copied when it is itself a .jar.
			if (skip(name, "lib1", libWords)) {
				if (!name.endsWith(".jar")) {
					System.out.println(AnsiPrint.red("\tdrop " + name));
					continue;
				}
			}

			if (e.getName().endsWith("/"))
				dirs++;
			else if (e.getName().endsWith(".class")) {
				classNum++;
			} else {
				others++;
				System.out.println("\t" + e.getName());
			}

			// The original JarEntry is reused, so its metadata, except the compressed size, goes
			// into the new jar with the content.
			e.setCompressedSize(-1);
			os.putNextEntry(e);
			InputStream is = jf.getInputStream(e);
			byte b[] = FileUtil.readAll(is);
			os.write(b);
			is.close();
			os.closeEntry();
		}
		os.close();
		System.out.println();
		System.out.println(AnsiPrint.green("\tcopy dirs #" + dirs));
		System.out.println(AnsiPrint.green("\tcopy classes #" + classNum));
		System.out.println(AnsiPrint.green("\tcopy others #" + others));

	}

	/**
	 * Directories are always kept. A name under the prefix is dropped unless it contains one of
	 * the words. For example, with words {"linux"}, "lib1/osx/a.so" is dropped and
	 * "lib1/linux/a.so" is kept. With no words, everything under the prefix is dropped. The prefix
	 * has no slash, so "weavingX/..." also counts as under "weaving".
	 */
	private static boolean skip(String name, String prefix, String[] words) {
		if(name.endsWith("/"))
			return false;
		
		if(name.startsWith(prefix)){
			if(words ==null || words.length == 0)
				return true;
			for(String w : words){
				if(name.contains(w))
					return false;
			}
			return true;
		}
		return false;
	}

	private static void usage() {
		System.out.println(
				"Usage: java -cp " + JarUtil.getJarFileName(Compact.class) + "  \\ \n\t " + Compact.class.getName()
						+ " " + " [-from orginAgentJar]  -to newAgentJar");
		System.out.println();
		System.exit(1);
	}

	public static String c(String name) {
		return name.replace('/', '.');
	}

	/**
	 * Maps the running OS to a short keep-word for lib1 entries. Any other OS falls back to the
	 * raw os.name property.
	 */
	private static String getLib1Name() {
		if (SystemUtil.IS_AIX)
			return "aix";
		if (SystemUtil.IS_HP_UX)
			return "hpux";
		if (SystemUtil.IS_LINUX)
			return "linux";
		if (SystemUtil.IS_MAC)
			return "osx";
		if (SystemUtil.IS_SUNOS)
			return "solaris";
		return System.getProperty("os.name");

	}
}
