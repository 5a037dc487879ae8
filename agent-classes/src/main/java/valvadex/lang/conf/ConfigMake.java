package valvadex.lang.conf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import valvadex.agent.Logger;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;

/**
 * Edits the agent property file in place. Lines of other keys, comments and blanks stay as they are; a set key
 * replaces its first line (later duplicates are dropped) or is appended; values are escaped as Properties.store
 * does. Lines pass through byte for byte (ISO-8859-1); values are read as UTF-8, as Configure reads them.
 */
public class ConfigMake {

	/**
	 * keys and values are parallel lists: values.get(i) is the value of keys.get(i). The whole
	 * file is rewritten from the lines read at the start.
	 */
	public static void reset(File file, List<String> keys, List<String> values, List<String> removes) throws IOException {
		List<String> out = new ArrayList<String>();
		// done[i] is set once key i has been written, so later lines of the same key are dropped
		// and the key is not appended again at the end.
		boolean[] done = new boolean[keys.size()];
		boolean skip = false;
		for (String line : lines(file)) {
			// A replaced or removed entry may run on over continuation lines; those lines are
			// dropped together with it.
			if (skip) {
				skip = continues(line);
				continue;
			}
			String k = keyOf(line);
			int i = k == null ? -1 : keys.indexOf(k);
			if (i >= 0 || (k != null && removes.contains(k))) {
				if (i >= 0 && !done[i]) {
					out.add(entry(k, values.get(i)));
					done[i] = true;
				}
				skip = continues(line);
			} else {
				out.add(line);
			}
		}
		// Keys not found in the file go to the end in list order, unless they are also listed in
		// removes.
		for (int i = 0; i < done.length; i++) {
			if (!done[i] && !removes.contains(keys.get(i)))
				out.add(entry(keys.get(i), values.get(i)));
		}
		StringBuilder sb = new StringBuilder();
		for (String line : out)
			sb.append(line).append('\n');
		if (FileUtil.save(file, sb.toString().getBytes("ISO-8859-1")) < 0)
			throw new IOException("cannot write " + file);
	}

	public static MapValue load(File file) throws IOException {
		MapValue m = new MapValue();
		Properties p = properties(file);
		for (String k : p.stringPropertyNames())
			m.put(k, p.getProperty(k));
		return m;
	}

	/** Adds value to the comma list of key; false when it is there already or the file cannot be written. */
	public static boolean addProfile(File file, String key, String value) {
		try {
			// Example: the old value "a, b" with value "c" becomes "a, b,c". The value "b" returns
			// false and the file is left unwritten.
			String old = properties(file).getProperty(key, "").trim();
			for (String s : old.split(","))
				if (s.trim().equals(value))
					return false;
			String v = old.length() == 0 ? value : old + "," + value;
			reset(file, Arrays.asList(key), Arrays.asList(v), new ArrayList<String>());
			return true;
		} catch (IOException e) {
			Logger.println("ConfigMake", e);
			return false;
		}
	}

	private static Properties properties(File file) throws IOException {
		Properties p = new Properties();
		String text = FileUtil.load(file, "UTF-8");
		// When FileUtil.load gives null, the result is an empty Properties.
		if (text != null)
			p.load(new StringReader(text));
		return p;
	}

	private static List<String> lines(File file) {
		List<String> list = new ArrayList<String>();
		String text = FileUtil.load(file, "ISO-8859-1");
		if (text != null) {
			// The -1 limit keeps trailing empty strings. The single empty element after a final
			// newline is removed, so that saving does not add a blank line each time.
			list.addAll(Arrays.asList(text.split("\r?\n", -1)));
			if (list.get(list.size() - 1).length() == 0)
				list.remove(list.size() - 1);
		}
		return list;
	}

	/**
	 * Returns the raw key text up to the first '=', ':', space, tab or form feed; escapes are not
	 * decoded. Blank lines and comment lines starting with # or ! have no key.
	 */
	private static String keyOf(String line) {
		String s = line.trim();
		if (s.length() == 0 || s.charAt(0) == '#' || s.charAt(0) == '!')
			return null;
		int i = 0;
		while (i < s.length() && "=: \t\f".indexOf(s.charAt(i)) < 0)
			i++;
		return s.substring(0, i);
	}

	/**
	 * A line continues only on an odd run of trailing backslashes. "a\" continues; "a\\" ends with
	 * an escaped backslash and does not.
	 */
	private static boolean continues(String line) {
		int n = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
			n++;
		return n % 2 == 1;
	}

	/**
	 * Properties.store writes a date comment line before the entry. The first non-comment line is
	 * therefore the escaped key=value.
	 */
	private static String entry(String key, String value) throws IOException {
		Properties p = new Properties();
		p.setProperty(key, value);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		p.store(b, null);
		for (String s : new String(b.toByteArray(), "ISO-8859-1").split("\r?\n"))
			if (s.length() > 0 && s.charAt(0) != '#')
				return s;
		return key + "=";
	}
}
