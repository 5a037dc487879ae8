package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import valvadex.util.StrMatch;
import valvadex.util.StringUtil;

/**
 * A class pattern with the methods to hook in it. A method entry is a name, a name plus
 * descriptor ("run()V"), a pattern with '*' ("get*"), or "*" for all methods.
 */
public class HookingSet {
	/**
	 * This is a single shared instance. add and setAll would change it for every holder.
	 */
	public static final HookingSet empty = new HookingSet();

	public StrMatch classMatch;
	private boolean all;
	private final HashSet<String> methods = new HashSet<String>();
	private final List<StrMatch> methodPatterns = new ArrayList<StrMatch>();

	public HookingSet setAll() {
		all = true;
		return this;
	}

	public HookingSet addList(List<String> names) {
		for (int i = 0; i < names.size(); i++)
			add(names.get(i));
		return this;
	}

	/**
	 * Any '*' in an entry makes it a pattern. Only "*" on its own turns on all methods.
	 */
	public void add(String nameOrNameDesc) {
		if ("*".equals(nameOrNameDesc))
			all = true;
		else if (nameOrNameDesc.indexOf('*') >= 0)
			methodPatterns.add(new StrMatch(nameOrNameDesc));
		else
			methods.add(nameOrNameDesc);
	}

	public boolean isA(String name, String desc) {
		// Both the bare name and name+desc are tried, so "run" matches every overload while
		// "run()V" matches only that one.
		if (all || methods.contains(name) || methods.contains(name + desc))
			return true;
		for (int i = 0; i < methodPatterns.size(); i++) {
			StrMatch m = methodPatterns.get(i);
			if (m.include(name) || m.include(name + desc))
				return true;
		}
		return false;
	}

	/**
	 * "a.b.C*.get*,a.b.C*.set*" gives one set for class pattern a/b/C* with both methods; the last
	 * dot before any '(' separates the method.
	 */
	public static List<HookingSet> getHookingMethodSet(String patterns) {
		return new ArrayList<HookingSet>(group(patterns, new LinkedHashMap<String, HookingSet>()).values());
	}

	/** "a.b.C.m1,a.b.C.m2" gives {a/b/C: m1, m2}; the key is the internal class name. */
	public static HashMap<String, HookingSet> getHookingClassMethodSet(String patterns) {
		return group(patterns, new HashMap<String, HookingSet>());
	}

	/** A comma list of class names as internal names. */
	public static HashSet<String> getHookingClassSet(String classes) {
		HashSet<String> set = new HashSet<String>();
		for (String s : words(classes))
			set.add(s.replace('.', '/'));
		return set;
	}

	/** Entries "a.b.C.method:Component" (method may carry its descriptor); others are skipped. */
	public static HookComponentMap getHookComponent(String patterns) {
		HookComponentMap map = new HookComponentMap();
		for (String w : words(patterns)) {
			int colon = w.lastIndexOf(':');
			// The last colon splits off the component, e.g. "a.b.C.m:Comp" gives class a/b/C,
			// method m, component "Comp". No colon, a leading colon or an empty component drops
			// the entry.
			String[] cm = colon > 0 ? classAndMethod(w.substring(0, colon).trim()) : null;
			String comp = colon > 0 ? w.substring(colon + 1).trim() : "";
			if (cm != null && comp.length() > 0)
				map.putMethod(cm[0], cm[1], comp);
		}
		return map;
	}

	/**
	 * Entries with the same class part share one set. With a LinkedHashMap, sets keep first-seen
	 * order.
	 */
	private static <M extends HashMap<String, HookingSet>> M group(String patterns, M sets) {
		for (String w : words(patterns)) {
			String[] cm = classAndMethod(w);
			if (cm == null)
				continue;
			HookingSet set = sets.get(cm[0]);
			if (set == null) {
				set = new HookingSet();
				set.classMatch = new StrMatch(cm[0]);
				sets.put(cm[0], set);
			}
			set.add(cm[1]);
		}
		return sets;
	}

	/** {internal class, method}, or null when there is no class part. */
	private static String[] classAndMethod(String s) {
		int paren = s.indexOf('(');
		// The search for the dot starts at '(' so dots inside the parameter part are ignored, e.g.
		// "a.b.C.run()V" gives {"a/b/C", "run()V"}.
		int dot = s.lastIndexOf('.', paren < 0 ? s.length() : paren);
		// With no dot, a leading dot or a trailing dot there is no class or no method.
		if (dot <= 0 || dot == s.length() - 1)
			return null;
		return new String[] { s.substring(0, dot).replace('.', '/'), s.substring(dot + 1) };
	}

	private static List<String> words(String s) {
		List<String> out = new ArrayList<String>();
		// Empty input gives an empty list. Words that are blank after trimming are dropped.
		if (StringUtil.isEmpty(s))
			return out;
		for (String w : StringUtil.split(s, ',')) {
			w = StringUtil.trimEmpty(w);
			if (w.length() > 0)
				out.add(w);
		}
		return out;
	}
}
