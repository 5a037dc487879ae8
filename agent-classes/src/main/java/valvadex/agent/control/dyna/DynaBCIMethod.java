/*
 * Keeps the set of classes chosen for method hooking, together with the access and
 * auto-transaction options, and applies changes by redefining the affected loaded classes. apply
 * first replaces the six flags from the option list. It then builds the new hooked set, swaps it
 * in and redefines the classes whose hooked state changed. Hooked names are stored in slash form
 * (a/b/C), while the maps exchanged with callers use dotted names, so each lookup converts with
 * replace('.', '/'). option reports the flags using the same strings that upate accepts.
 */
package valvadex.agent.control.dyna;

import java.lang.instrument.ClassDefinition;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.ClassUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class DynaBCIMethod {

	/**
	 * Slash-separated names of the classes to hook; apply replaces the whole set.
	 */
	public static StringLinkedSet hookedSet = new StringLinkedSet().setMax(10000);
	/**
	 * These start from configuration when the class loads; apply overwrites them.
	 */
	public static boolean isPublic = ConfHook.hook_method_access_public_enabled;
	public static boolean isPrivate = ConfHook.hook_method_access_private_enabled;
	public static boolean isProtected = ConfHook.hook_method_access_protected_enabled;
	public static boolean isNone = ConfHook.hook_method_access_none_enabled;

	public static boolean isAutoTxStart = Configure.getInstance().trace_auto_transaction_enabled;
	public static boolean isAutoTxBackstack = Configure.getInstance().trace_auto_transaction_backstack_enabled;

	public static boolean isTargetClass(String cname) {
		return hookedSet.contains(cname);
	}

	public static boolean hasTarget() {
		return hookedSet.size() > 0;
	}

	/**
	 * Sets to true the entries of a getClassList map that are currently hooked; returns at once
	 * when nothing is hooked.
	 */
	public static void update(StringKeyLinkedMap<Boolean> classMap) {
		if (hookedSet.size() == 0)
			return;

		StringEnumer en = classMap.keys();
		while (en.hasMoreElements()) {
			String cname = en.nextString();
			if (hookedSet.contains(cname.replace('.', '/')))
				classMap.put(cname, true);
		}
	}

	public static ListValue option() {
		ListValue out = new ListValue();
		if (isPublic)
			out.add("public");
		if (isPrivate)
			out.add("private");
		if (isProtected)
			out.add("protected");
		if (isNone)
			out.add("none");
		if (isAutoTxStart)
			out.add("auto_tx_start");
		if (isAutoTxBackstack)
			out.add("auto_tx_backstack");
		return out;
	}

	public static String apply(MapValue classes, ListValue oplist) {
		upate(oplist);
		StringLinkedSet m2 = new StringLinkedSet();
		HashSet<String> redefSet = new HashSet<String>();
		StringEnumer en = classes.keys();
		while (en.hasMoreElements()) {
			String className = en.nextString();
			boolean doHooking = classes.getBoolean(className);
			if (doHooking)
				m2.put(className.replace('.', '/'));
			// Only a change of state triggers redefinition: with a/B hooked and classes
			// {a.B=false, a.C=true}, the new set is {a/C} and both a.B and a.C are redefined.
			if (doHooking != hookedSet.contains(className.replace('.', '/')))
				redefSet.add(className);
		}
		// The new set is installed before redefinition, so isTargetClass already answers for the
		// new state while the classes are redefined.
		hookedSet = m2;
		return redefine(redefSet);
	}

	/**
	 * All flags are cleared first, so any option missing from the list is turned off; entries are
	 * trimmed and unknown strings are ignored.
	 */
	private static void upate(ListValue oplist) {
		isAutoTxBackstack = false;
		isAutoTxStart = false;
		isNone = false;
		isPrivate = false;
		isProtected = false;
		isPublic = false;
		for (int i = 0; i < oplist.size(); i++) {
			String op = StringUtil.trim(oplist.getString(i));
			if ("public".equals(op))
				isPublic = true;
			else if ("protected".equals(op))
				isProtected = true;
			else if ("private".equals(op))
				isPrivate = true;
			else if ("none".equals(op))
				isNone = true;
			else if ("auto_tx_start".equals(op))
				isAutoTxStart = true;
			else if ("auto_tx_backstack".equals(op))
				isAutoTxBackstack = true;

		}
	}

	/**
	 * Reloads each named loaded class from its current byte code via ClassUtil.getByteCode and
	 * redefines them all in one redefineClasses call. Classes without byte code are logged and
	 * skipped. Returns null on success or when nothing matched, otherwise the logged error text.
	 */
	private static String redefine(HashSet<String> classes) {
		Class<?>[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		List<ClassDefinition> classDefList = new ArrayList<ClassDefinition>();
		for (Class<?> c : loadedClasses) {
			// Names are compared with Class.getName, so this set holds dotted names.
			if (classes.contains(c.getName())) {
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null)
					classDefList.add(new ClassDefinition(c, body));
				else
					Logger.println("dynamic method redefine: " + c.getName() + " has no body");
			}
		}
		if (classDefList.size() > 0) {
			ClassDefinition[] cd = classDefList.toArray(new ClassDefinition[classDefList.size()]);
			try {
				JavaAgent.instrumentation.redefineClasses(cd);
				return null;
			} catch (Throwable e) {
				Logger.println("dynamic method redefine:" + e);
				return "dynamic method redefine:" + e;
			}
		}
		return null;
	}
}
