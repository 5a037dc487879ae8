/*
 * Lists configuration fields and their current values, sorted by name. Each class's public fields
 * are read by reflection into one TreeMap, which maps each field name to its value and its
 * declaring class. The map is printed last, with internal-looking names left out. With an
 * argument, only that one class in the valvadex.agent.conf package is read.
 */
package valvadex.agent.setup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.TreeMap;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfInfra;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.agent.conf.ConfProduct;
import valvadex.agent.conf.ConfVersion;
import valvadex.reqlog.ReqLogConf;

/**
 * Prints the public configuration fields sorted by name. With an argument it prints only that
 * valvadex.agent.conf class.
 */
public class PrintConf {

	public static void main(String args[]) throws Exception {
		// Keyed by field name, so output comes out in alphabetical order. When two classes declare
		// the same name, the class read later overwrites the earlier entry.
		TreeMap<String, String[]> m = new TreeMap<String, String[]>();
		Class c = null;
		if (args.length > 0) {
			// The argument is a simple class name in the conf package, for example ConfLog. An
			// unknown name throws ClassNotFoundException out of main.
			c = Class.forName("valvadex.agent.conf." + args[0]);
			printStaticFields(c, m);
		} else {
			c = Configure.class;
			printStaticFields(c, m);
			// Adds Configure's public instance fields, read from a Configure(false) instance,
			// after its static ones.
			printFields(c, new Configure(false), m);

			printStaticFields(ConfActiveStack.class, m);
			printStaticFields(ConfAgentTags.class, m);
			printStaticFields(ConfApdex.class, m);
			printStaticFields(ConfCollection.class, m);
			printStaticFields(ConfDebug.class, m);
			printStaticFields(ConfDiskUsage.class, m);
			printStaticFields(ConfHook.class, m);
			printStaticFields(ConfLog.class, m);
			printStaticFields(ConfLogSink.class, m);
			printStaticFields(ConfMethodStat.class, m);
			printStaticFields(ConfMTrace.class, m);
			printStaticFields(ConfPerfX.class, m);
			printStaticFields(ConfPool.class, m);
			printStaticFields(ConfStat.class, m);
			printStaticFields(ConfSysMon.class, m);
			printStaticFields(ConfThrottle.class, m);
			printStaticFields(ConfTrace.class, m);
			printStaticFields(ConfUser.class, m);
			printStaticFields(ConfWeaving.class, m);
			printStaticFields(ConfDBC.class, m);
			printStaticFields(ConfDiagnosis.class, m);
			printStaticFields(ConfInfra.class, m);
			printStaticFields(ConfInstrumentation.class, m);
			printStaticFields(ConfOpenMx.class, m);
			printStaticFields(ConfPIIMask.class, m);
			printStaticFields(ConfProduct.class, m);
			printStaticFields(ConfVersion.class, m);
			printStaticFields(ReqLogConf.class, m);
		}

		Iterator<String> itr = m.keySet().iterator();
		int i = 0, x = 0;;
		while (itr.hasNext()) {
			String key = itr.next();
			String value[] = m.get(key);
			// Names starting with an underscore are hidden, and so are names whose first four
			// characters are all capitals or underscores, such as TCP_SESSION_ALLOWED. x numbers
			// only the printed lines, while i counts every key.
			if (!key.startsWith("_") && !isUpper(key.toCharArray())) {
				System.out.println(x++ + " " + key + " = " + value[0] + " \t" + value[1]);
			}
			i++;
		}
	}

	/**
	 * Checks up to four leading characters. "AB" and an empty name both count as upper, while
	 * "tcp" fails at its first character.
	 */
	private static boolean isUpper(char[] chars) {
		for (int i = 0; i < 4 && i < chars.length; i++) {
			if (chars[i] != '_' && Character.isUpperCase(chars[i]) == false)
				return false;
		}
		return true;
	}

	/**
	 * Only public static fields are read, with f.get(null). Despite its name, this method only
	 * fills the map, and main prints later.
	 */
	protected static void printStaticFields(Class c, TreeMap<String, String[]> out) throws Exception {

		String cname = c.getSimpleName();
		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			int m = f.getModifiers();
			if (!(Modifier.isStatic(m) && Modifier.isPublic(m)))
				continue;

			out.put(f.getName(), new String[] { toString(f.get(null)), cname });
		}
	}

	/**
	 * Covers the opposite set to printStaticFields: public non-static fields, read from the
	 * instance o.
	 */
	protected static void printFields(Class c, Object o, TreeMap<String, String[]> out) throws Exception {

		String cname = c.getSimpleName();
		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) || !Modifier.isPublic(m))
				continue;

			out.put(f.getName(), new String[] { toString(f.get(o)), cname });
		}
	}

	/**
	 * A null value comes back as null and prints as "null". A String[] is joined with commas and
	 * wrapped in quotes, so {"a","b"} prints as "a,b" in quotes. Any other value uses its own
	 * toString.
	 */
	private static String toString(Object o) {
		if (o == null)
			return null;
		if (o instanceof String[])
			return "\"" + toString((String[]) o) + "\"";
		return o.toString();
	}

	private static String toString(String[] o) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < o.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(o[i]);
		}
		return sb.toString();
	}

}
