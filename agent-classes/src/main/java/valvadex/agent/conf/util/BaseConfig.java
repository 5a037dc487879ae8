/*
 * Merges remotely received settings, held in the shared static property map, with a local
 * Properties object, letting local values win; filetime records the version of the remote settings
 * last stored.
 */
package valvadex.agent.conf.util;

import java.util.Enumeration;
import java.util.Properties;

import valvadex.lang.value.MapValue;
import valvadex.util.StringEnumer;

public class BaseConfig {
	public static long filetime;
	public static MapValue property;

	public static Properties create(Properties temp) {
		if (property == null || property.size() == 0) {
			return temp;
		}
		Properties out = new Properties();
		StringEnumer en1 = property.keys();
		while (en1.hasMoreElements()) {
			String key = en1.nextString();
			String value = property.getText(key);
			out.setProperty(key, value);
		}
		// Local entries are copied after the remote ones, so a key present in both ends up with
		// the local value.
		@SuppressWarnings("unchecked")
		Enumeration<String> en2 = (Enumeration<String>) temp.propertyNames();
		while (en2.hasMoreElements()) {
			String key = en2.nextElement();
			String value = temp.getProperty(key);
			out.setProperty(key, value);
		}
		return out;
	}
}
