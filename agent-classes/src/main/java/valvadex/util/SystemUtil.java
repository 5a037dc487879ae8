/*
 * Reads os.name, java.vendor, java.version and java.class.version once, at class load, into flags
 * and numbers. os.name is lowercased so the prefix tests match whatever case the JVM reports.
 * Missing properties default to empty text or "0", so a missing property never throws here.
 */
package valvadex.util;

public class SystemUtil {
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static final boolean IS_WINDOWS = OS.startsWith("windows");
	public static final boolean IS_LINUX = OS.startsWith("linux");
	public static final boolean IS_MAC = OS.startsWith("mac");
	public static final boolean IS_MAC_OSX = OS.startsWith("mac os x");
	public static final boolean IS_AIX = OS.startsWith("aix");
	public static final boolean IS_HP_UX = OS.startsWith("hp-ux");
	/**
	 * Both names are accepted because either may be reported for the same system.
	 */
	public static final boolean IS_SUNOS = OS.startsWith("sunos") || OS.startsWith("solaris");

	public static String JAVA_VERSION = System.getProperty("java.version", "");
	public static final boolean IS_JAVA_1_5 = JAVA_VERSION.startsWith("1.5");
	public static final boolean IS_JAVA_IBM = System.getProperty("java.vendor", "").contains("IBM");

	/** Class-file major version of the running JVM: 52 = Java 8, 55 = 11, 65 = 21. */
	public static int majorVersion = (int) Double.parseDouble(System.getProperty("java.class.version", "0"));

	public static int getMajorVersion() {
		return majorVersion;
	}

	/** Java 9 or later. */
	public static boolean IS_JAVA_OVER9() {
		return majorVersion >= 53;
	}

	/** Java 10 or later. */
	public static boolean IS_JAVA_OVER10() {
		return majorVersion >= 54;
	}

	/** The Java release of a class-file major version: 50 gives "1.6", 55 gives "11". */
	public static String getJavaVersion(int classMajor) {
		// 52 is below 53, so it gives "1." + 8 = "1.8"; 61 gives "17".
		return classMajor >= 53 ? Integer.toString(classMajor - 44) : "1." + (classMajor - 44);
	}
}
