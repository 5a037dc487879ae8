package valvadex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command-line flags: an argument starting with '-' is a flag (the dash is part of the key), the arguments after it
 * up to the next flag are its values, e.g. "-m method Foo" gives get("-m")="method", get2("-m")="Foo".
 */
public class ShellArg {
	private final Map<String, List<String>> table = new HashMap<String, List<String>>();

	public ShellArg(String[] args) {
		List<String> values = null;
		for (String a : args) {
			// Any dash counts, so "-5" is a flag, not a value.
			if (a.startsWith("-")) {
				values = new ArrayList<String>();
				// A repeated flag replaces its earlier values.
				table.put(a, values);
			} else if (values != null) {
				// Arguments before the first flag are dropped.
				values.add(a);
			}
		}
	}

	public boolean hasKey(String key) {
		return table.containsKey(key);
	}

	public String get(String key) {
		return value(key, 0);
	}

	public String get(String key, String def) {
		String v = value(key, 0);
		return v == null ? def : v;
	}

	public String get2(String key) {
		return value(key, 1);
	}

	private String value(String key, int i) {
		List<String> v = table.get(key);
		// null when the flag is missing or has too few values.
		return v == null || v.size() <= i ? null : v.get(i);
	}
}
