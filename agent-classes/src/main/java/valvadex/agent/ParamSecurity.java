/*
 * Keeps two shared secrets, a parameter key and a thread-kill key, read from security.conf under
 * the agent home and held as byte arrays plus their hashes. loadConf creates that file when it is
 * missing, seeding both entries from paramkey.txt or the fixed default. After that it reloads only
 * when the file's modification time changes. encrypt XORs data with the parameter key, and
 * isSafeThreadKill compares a supplied key with the thread-kill key.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import valvadex.lang.ref.BYTE;
import valvadex.util.CompareUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class ParamSecurity {
	/**
	 * Modification time of security.conf at the last load; -1 makes the first loadConf call load.
	 */
	private static long lasttime = -1;

	public static void reload() {
		String home = System.getProperty("valvadex.home", ".");
		loadConf(home);
	}

	// 파일을 읽으면서 만들고,
	public static void loadConf(String home) {
		File securigtConf = new File(home, "security.conf");
		if (securigtConf.exists() == false) {
			File origin = new File(home, "paramkey.txt");
			if (origin.exists()) {
				byte[] b = FileUtil.readAll(origin);
				String password = b == null ? "" : new String(b).trim();
				// A missing, null or blank paramkey.txt content falls back to the default, and the
				// same password seeds both entries.
				if (password.length() == 0)
					password = "VALVADEX";
				save(securigtConf, password);
			} else {
				save(securigtConf, "VALVADEX");
			}
		}
		// The file is parsed again only when its timestamp moves, so repeated reload calls are
		// cheap.
		if (securigtConf.lastModified() == lasttime) {
			return;
		}
		lasttime = securigtConf.lastModified();
		load(securigtConf);
	}

	private static void load(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			Properties prop = new Properties();
			// A parse failure is ignored, so both lookups below return null and the default key is
			// used.
			try {
				prop.load(in);
			} catch (Exception e) {
			}
			// A missing or blank property keeps the default, and each hash is recomputed from the
			// bytes it belongs to.
			keyBytes = toBytes(prop.getProperty("paramkey"), PARAM_SECURITY_DEFAULT);
			keyHash = HashUtil.hash(keyBytes);
			threadKillBytes = toBytes(prop.getProperty("threadkill"), PARAM_SECURITY_DEFAULT);
			threadKillHash = HashUtil.hash(threadKillBytes);
		} catch (Exception e) {
		} finally {
			FileUtil.close(in);
		}
	}

	private static byte[] toBytes(String val, String def) {
		val = StringUtil.trim(val);
		return !StringUtil.isEmpty(val) ? val.getBytes() : def.getBytes();
	}

	private static void save(File securigtConf, String password) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(securigtConf);
			Properties prop = new Properties();
			prop.put("paramkey", password);
			prop.put("threadkill", password);
			prop.store(out, "created from paramkey.txt");
		} catch (Exception e) {
		} finally {
			FileUtil.close(out);
		}
	}

	private static final String PARAM_SECURITY_DEFAULT = "VALVADEX";
	private static byte[] keyBytes = PARAM_SECURITY_DEFAULT.getBytes();
	public static int keyHash = HashUtil.hash(keyBytes);

	private static byte[] threadKillBytes = PARAM_SECURITY_DEFAULT.getBytes();
	public static int threadKillHash = HashUtil.hash(threadKillBytes);

	public static boolean isSafeThreadKill(String userInputKey) {
		userInputKey = StringUtil.trim(userInputKey);
		// Null or blank input is rejected before any comparison.
		if (StringUtil.isEmpty(userInputKey))
			return false;
		else {
			try {
				return CompareUtil.equals(threadKillBytes, userInputKey.getBytes("UTF-8"));
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * XORs each byte in place with the key, cycling through it: with a 3-byte key, byte 3 uses key
	 * byte 0 again. crc accumulates the XOR of the plain bytes before masking, and the same array
	 * is returned.
	 */
	public static byte[] encrypt(byte[] b, BYTE crc) {
		int i = 0;
		int j = 0;
		while (i < b.length) {
			crc.value ^= b[i];
			b[i] ^= keyBytes[j];
			i++;
			j = (j + 1) % keyBytes.length;
		}

		return b;
	}
}
