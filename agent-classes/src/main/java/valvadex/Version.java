package valvadex;

import java.io.InputStream;
import java.util.Properties;

/**
 * The agent version, from the resource valvadex/version.properties that the Maven build filters. An unfiltered
 * value (a run from the sources) reads as "dev" for the version and "" for the build.
 */
public class Version {
	private static final Properties props = new Properties();
	static {
		// A missing resource or a failed load leaves props empty, so every getter falls back to
		// its default.
		InputStream in = Version.class.getResourceAsStream("/valvadex/version.properties");
		try {
			if (in != null) {
				props.load(in);
				in.close();
			}
		} catch (Exception e) {
		}
	}

	static String get(String key, String def) {
		String v = props.getProperty(key, "").trim();
		// A value still starting with "${" was not filtered by the build and counts as unset.
		return v.length() == 0 || v.startsWith("${") ? def : v;
	}

	public static String getVersion() {
		return get("version", "dev");
	}

	public static String getBuild() {
		return get("build", "");
	}

	public static String getFullVersion() {
		String b = getBuild();
		return b.length() == 0 ? getVersion() : getVersion() + " (" + b + ")";
	}
}
