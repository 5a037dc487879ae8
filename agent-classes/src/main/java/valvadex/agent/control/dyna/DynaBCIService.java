/*
 * Follows the same hooking flow as DynaBCIMethod, but its options are free strings naming methods
 * rather than fixed access flags. apply replaces the options, swaps in the new slash-form hooked
 * set and redefines the classes whose hooked state changed. isTargetClass and isTargetMethod then
 * answer lookups against that set and those options.
 */
package valvadex.agent.control.dyna;

import java.lang.instrument.ClassDefinition;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.ClassUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class DynaBCIService {

	public static StringLinkedSet hookedSet = new StringLinkedSet().setMax(10000);
	/**
	 * Method names, or a name plus descriptor, trimmed, as given to the last apply.
	 */
	public static StringLinkedSet options = new StringLinkedSet();

	public static boolean isTargetClass(String cname) {
		return hookedSet.contains(cname);
	}

	/**
	 * An entry "run" matches every overload of run, while "run()V" matches only the method with
	 * that descriptor.
	 */
	public static boolean isTargetMethod(String name, String desc) {
		return options.contains(name) || options.contains(name+desc);
	}

	public static boolean hasTarget() {
		return hookedSet.size() > 0;
	}

	/**
	 * Marks hooked entries of a dotted-name class map true; returns at once when nothing is
	 * hooked.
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
		StringEnumer en = options.elements();
		while (en.hasMoreElements()) {
			out.add(en.nextString());
		}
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
			// Redefines only classes whose hooked state differs between the old and the new set.
			if (doHooking != hookedSet.contains(className.replace('.', '/')))
				redefSet.add(className);
		}
		// Swapped in before redefinition so isTargetClass reflects the new choice while it runs.
		hookedSet = m2;
		return redefine(redefSet);
	}

	/**
	 * Replaces the options wholesale with the trimmed entries, so anything left out is dropped.
	 */
	private static void upate(ListValue oplist) {
		StringLinkedSet newOption = new StringLinkedSet();
		for (int i = 0; i < oplist.size(); i++) {
			newOption.put(StringUtil.trim(oplist.getString(i)));
		}
		options = newOption;
	}

	/**
	 * Works like DynaBCIMethod's redefine: classes without byte code are logged and skipped, and
	 * the result is null or the error text.
	 */
	private static String redefine(HashSet<String> classes) {
		Class<?>[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		List<ClassDefinition> classDefList = new ArrayList<ClassDefinition>();
		for (Class<?> c : loadedClasses) {
			if (classes.contains(c.getName())) {
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null)
					classDefList.add(new ClassDefinition(c, body));
				else
					Logger.println("dynamic transaction redefine: " + c.getName() + " has no body");
			}
		}
		if (classDefList.size() > 0) {
			ClassDefinition[] cd = classDefList.toArray(new ClassDefinition[classDefList.size()]);
			try {
				JavaAgent.instrumentation.redefineClasses(cd);
				return null;
			} catch (Throwable e) {
				Logger.println("dynamic transaction redefine:" + e);
				return "dynamic transaction redefine:" + e;
			}
		}
		return null;
	}
}
