/*
 * Lists every entry of a jar with its size, then prints the entry count and the total bytes. The
 * jar comes from the first argument, or else is the jar that holds this class.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.logo.Logo;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;

public class JarSize {

	public static boolean debug = false;
	public static boolean show_dir = false;
	public static boolean show_file = false;

	public static void main(String[] args) throws Exception {
		Logo.printForUtil();
		String jar;
		if (args.length >= 1) {
			jar = args[0];
		} else
			jar = JarUtil.getJarFileName(JarSize.class);
		process(new File(jar));
	}

	private static void process(File from) throws IOException {
		int cnt = 0;
		long tot = 0;
		JarFile jf = new JarFile(from);
		Enumeration<JarEntry> en = jf.entries();
		while (en.hasMoreElements()) {
			JarEntry e = en.nextElement();
			InputStream is = jf.getInputStream(e);
			// Sizes come from the bytes actually read, so they are uncompressed sizes, and the
			// total is their sum.
			byte b[] = FileUtil.readAll(is);
			cnt++;
			tot += b.length;
			// Sizes are printed with thousands separators, for example 12345 as "12,345".
			System.out.println(" " + e.getName() + " " + FormatUtil.print(b.length, "#,##0"));
		}
		System.out.println();
		System.out.println(" entry " + cnt + " size " + FormatUtil.print(tot, "#,##0"));
		System.out.println();
	}

}
