/*
 * Shows how a file's bytes read under different character encodings, after printing the JVM's
 * file.encoding. With -enc the file is decoded once. With -enc1, -enc2 and -enc3 it is decoded
 * with the first charset, re-encoded with the second and decoded again with the third, and both
 * results are printed. Missing arguments or a missing file end in usage, which exits.
 */
package valvadex.agent.setup;

import java.io.File;

import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

public class EncodingTool {

	public static void main(String[] args) throws Exception {
		ShellArg ar = new ShellArg(args);

		System.out.println();
		System.out.println(AnsiPrint.green("\tfile.encoding=" + System.getProperty("file.encoding")));
		System.out.println();

		String file = ar.get("-f");
		if (file == null) {
			usage();
			return;
		}

		// -enc takes precedence, so when it is present the three-step options are ignored.
		String enc = ar.get("-enc");
		if (enc != null) {
			print(file, enc);
			return;
		}
		String enc1 = ar.get("-enc1");
		String enc2 = ar.get("-enc2");
		String enc3 = ar.get("-enc3");
		// All three step charsets are required; if any one is missing, the program falls through
		// to usage.
		if (enc1 != null && enc2 != null && enc3 != null) {
			print(file, enc1, enc2, enc3);
			return;
		}

		usage();
	}

	private static void print(String file, String enc) throws Exception {
		File ff = new File(file);
		if (!ff.exists()) {
			System.out.println("can't read " + ff);
			usage();
			return;
		}
		byte data[] = FileUtil.readAll(ff);

		// An unknown charset name throws here, and main passes the exception on.
		String s = new String(data, enc);
		System.out.println(AnsiPrint.yellow("Result(" + enc + "): ") + s);

	}

	private static void print(String file, String enc1, String enc2, String enc3) throws Exception {

		File ff = new File(file);
		if (!ff.exists()) {
			System.out.println("can't read " + ff);
			usage();
			return;
		}

		byte data[] = FileUtil.readAll(ff);
		String s = new String(data, enc1);
		System.out.println(AnsiPrint.yellow("Result(" + enc1 + "): ") + s);
		// This round trip shows what happens when text decoded with one charset is re-encoded with
		// another, as when a string decoded as 8859_1 is written back out with the platform
		// encoding.
		byte b2[] = s.getBytes(enc2);
		String s2 = new String(b2, enc3);
		System.out.println(AnsiPrint.yellow("Result(String(" + enc1 + ")->getBytes(" + enc2 + ")->String(" + enc3 + ")): ") + s2);

	}

	private static void usage() {
		System.out.println("java -cp " + JarUtil.getThisJarName(EncodingTool.class) + " " + EncodingTool.class.getName());
		System.out.println("\t  -f data"); // 데이터파일
		System.out.println("\t  -enc EUC-KR "); // 1단계 인코딩
		System.out.println(
				"\t  -enc1 8859_1 -enc2 " + System.getProperty("file.encoding") + " -enc3 UTF8"); // 3단계
		System.exit(1);
	}

}
