/*
 * Builds a copy of an agent jar with extra files added under weaving/, writing to a new numbered
 * file beside it so the source jar is left untouched. The agent path comes from -to or, if absent,
 * the jar this class was loaded from. The weaving file list comes from -weaving. main validates
 * the arguments, then process streams every existing entry across before appending the weaving
 * files.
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
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;

public class AppendWeaving {
	public static boolean debug = false;

	public static void main(String[] args) throws Exception {
		Logo.printForUtil();
		ShellArg sh = new ShellArg(args);

		String agent = sh.get("-to");
		if (agent == null) {
			agent = JarUtil.getJarFileName(AppendWeaving.class);
		}
		// pick the first numbered output name that does not exist yet
		int n = 1;
		// n++ hands out 1 and then increments, so if valvadex.jar.1 already exists the loop
		// settles on valvadex.jar.2.
		String target = agent + "." + n++;
		while (new File(target).exists())
			target = agent + "." + n++;

		String weaving = sh.get("-weaving");

		// usage ends the JVM with System.exit(1), so process is only reached when the agent jar
		// exists and a weaving list was given.
		if (new File(agent).exists() == false || StringUtil.isEmpty(weaving)) {
			usage();
		}

		// The -weaving value may name several files, split by StringUtil.tokenizer on the ", "
		// delimiters.
		String[] weavingFiles = StringUtil.tokenizer(weaving, ", ");
		
		File agentFile = new File(agent);
		File targetFile = new File(target);
		process(agentFile, targetFile, weavingFiles);

		System.out.println();
		System.out.println("saved file: " + target);
		System.out.println();
	}

	private static void process(File agent, File target, String[] weavingNames) throws IOException {
		JarFile jf = new JarFile(agent);
		JarOutputStream os = new JarOutputStream(new FileOutputStream(target));
		Enumeration<JarEntry> en = jf.entries();
		// Each entry is copied byte for byte, reusing the source entry's metadata.
		while (en.hasMoreElements()) {
			JarEntry e = en.nextElement();
			// The compressed size is left to the writer, which may compress differently.
			e.setCompressedSize(-1);
			os.putNextEntry(e);
			InputStream is = jf.getInputStream(e);
			byte[] b = FileUtil.readAll(is);
			is.close();
			os.write(b);
			os.closeEntry();
		}
		
		
		// Weaving files are written after all original entries, so the output holds the whole
		// source jar plus the new weaving/ entries.
		for(String fileName: weavingNames) {
			File weavingFile = new File(fileName);
			// Only the file's base name is kept under weaving/; two weaving files with the same
			// name from different folders make putNextEntry throw on the duplicate entry.
			JarEntry e = new JarEntry("weaving/" + weavingFile.getName());
			os.putNextEntry(e);
			byte[] b = FileUtil.readAll(weavingFile);
			os.write(b);
			os.closeEntry();
		}

		// Closing the stream writes the zip central directory; without it the output is not a
		// readable jar.
		os.close();

		System.out.println();
	}

	private static void usage() {
		System.out.println("Usage: java -cp " + JarUtil.getJarFileName(AppendWeaving.class) + "  \\ \n\t "
				+ AppendWeaving.class.getName() + "  [-to valvadex.jar] -weaving weavingfile");

		System.out.println();
		System.exit(1);
	}

	/**
	 * Turns an internal slash-separated class name into dotted form, e.g. a/b/C becomes a.b.C.
	 */
	public static String c(String name) {
		return name.replace('/', '.');
	}
}
