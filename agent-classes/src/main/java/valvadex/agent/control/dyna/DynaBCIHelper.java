/*
 * Lists what the JVM has loaded, through JavaAgent.instrumentation, so a caller can drill down
 * from top-level package prefixes to packages and then to classes. Each query walks
 * getAllLoadedClasses afresh and returns an empty result when instrumentation or the class array
 * is null. isIgnore drops JDK, agent and lambda classes in the two package queries, while
 * getClassList applies only the kind filters. getClassList marks every class false, and toMap
 * turns that map into a MapValue.
 */
package valvadex.agent.control.dyna;

import java.util.HashSet;

import valvadex.agent.JavaAgent;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class DynaBCIHelper {

	/**
	 * Prefixes skipped by isIgnore; "[" matches array class names, which start with that bracket.
	 */
	static String[] startFilter = { "java.", "jdk.", "oshi.", "com.sun.", "sun.", "valvadex.", "[" };
	/**
	 * Substrings skipped anywhere in a name, here lambda classes.
	 */
	static String[] indexFilter = { "$$Lambda" };

	public static MapValue getTopPackage() {
		MapValue topPackages = new MapValue();
		if (JavaAgent.instrumentation == null)
			return topPackages;

		Class<?>[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		if (loadedClasses == null)
			return topPackages;

		for (int i = 0; i < loadedClasses.length; i++) {
			Class<?> clazz = loadedClasses[i];
			if (isIgnore(clazz.getName())) {
				continue;
			}
			checkUnderTwoDepth(clazz.getName(), topPackages);
		}
		return topPackages;
	}

	/**
	 * Maps the first one or two dot segments to their depth: "org.apache.Foo" gives x=3, y=10 and
	 * key "org.apache" with 2, while "Foo.Bar" gives "Foo" with 1. Names with no dot or a leading
	 * dot are skipped, and repeats overwrite the same key.
	 */
	private static void checkUnderTwoDepth(String className, MapValue out) {
		int x = className.indexOf(".");
		if (x > 0) {
			int y = className.indexOf('.', x + 1);
			if (y < 0) {
				out.put(className.substring(0, x), 1);
			} else {
				out.put(className.substring(0, y), 2);
			}
		}
	}

	public static ListValue getPackageList(String top) {
		if (JavaAgent.instrumentation == null)
			return new ListValue();

		Class<?>[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		if (loadedClasses == null)
			return new ListValue();

		HashSet<String> p = new HashSet<String>();
		// The trailing dot keeps a top of "org.a" from matching classes under "org.ab".
		if (!top.endsWith(".")) {
			top = top + ".";
		}

		for (int i = 0; i < loadedClasses.length; i++) {
			Class<?> clazz = loadedClasses[i];
			if (clazz.isInterface() || clazz.isArray() || clazz.isAnonymousClass() || clazz.isEnum())
				continue;

			if (isIgnore(clazz.getName()))
				continue;

			String className = clazz.getName();
			if (className.startsWith(top)) {
				p.add(StringUtil.cutOut(className, '.'));
			}
		}

		// The HashSet has already removed duplicates, and SortUtil.sort_string gives the list a
		// stable order.
		ListValue out = new ListValue();
		for (String i : SortUtil.sort_string(p.iterator(), p.size())) {
			out.add(i);
		}
		return out;
	}

	public static StringKeyLinkedMap<Boolean> getClassList(String pkgName) {
		StringKeyLinkedMap<Boolean> p = new StringKeyLinkedMap<Boolean>();
		if (JavaAgent.instrumentation == null)
			return p;

		Class<?>[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		if (loadedClasses == null)
			return p;

		for (int i = 0; i < loadedClasses.length; i++) {
			Class<?> clazz = loadedClasses[i];
			if (clazz.isInterface() || clazz.isArray() || clazz.isAnonymousClass() || clazz.isEnum())
				continue;
			// Plain prefix match with no dot appended, so a pkgName of "org.a" also takes classes
			// under "org.ab".
			if (clazz.getName().startsWith(pkgName)) {
				// Every class starts unhooked; DynaBCIMethod.update or DynaBCIService.update then
				// sets the hooked ones to true.
				p.put(clazz.getName(), false);
			}
		}
		return p;
	}

	private static boolean isIgnore(String name) {
		for (int i = 0; i < startFilter.length; i++) {
			if (name.startsWith(startFilter[i]))
				return true;
		}
		for (int i = 0; i < indexFilter.length; i++) {
			if (name.indexOf(indexFilter[i]) >= 0)
				return true;
		}
		return false;
	}

	public static MapValue toMap(StringKeyLinkedMap<Boolean> m) {
		MapValue out = new MapValue();
		StringEnumer en = m.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			out.put(key, m.get(key).booleanValue());
		}
		return out;
	}

}
