/*
 * Maps class names to DynaHook entries and pushes pending changes to the JVM. apply collects the
 * classes marked READY_TO_REDEFINE or READY_TO_RESET and hands them to RedefineUtil in one batch.
 * getDyna hides entries still in NONE, and newDyna replaces any existing entry with a fresh one.
 */
package valvadex.agent.control.profile;

import java.lang.instrument.ClassDefinition;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;

public class DynaMethodProfile {
	public StringKeyLinkedMap<DynaHook> table = new StringKeyLinkedMap<DynaHook>().setMax(10000);

	public String apply() {
		StringLinkedSet target = new StringLinkedSet();
		StringEnumer en = table.keys();
		while (en.hasMoreElements()) {
			String className = en.nextString();
			DynaHook m = table.get(className);
			switch (m.stat) {
			case DynaMode.READY_TO_REDEFINE:
			case DynaMode.READY_TO_RESET:
				target.put(className);
			}
		}
		// With no pending class, no redefinition is attempted and "ok-none" is returned.
		if (target.size() == 0)
			return "ok-none";

		try {
			// RedefineUtil returns null after redefining and an empty list when no loaded class
			// matched; either way the answer is "ok".
			List<ClassDefinition> result = RedefineUtil.redefine(target);
			if (result != null) {
				for (ClassDefinition c : result) {
					String className = c.getDefinitionClass().getName();
					target.remove(className);
					DynaHook m = table.get(className);
					if (m != null)
						target.remove(className);
				}
			}
			return "ok";

		} catch (Exception e) {
			Logger.println(e.toString());
			return "error-" + e.getMessage();
		}
	}

	public DynaHook getDyna(String className) {
		if (table.size() == 0)
			return null;
		else {
			DynaHook h = table.get(className);
			if (h == null)
				return null;
			else
				return h.stat == DynaMode.NONE ? null : h;
		}
	}

	/**
	 * Replaces any earlier hook for the class, so its method list starts empty and its stat starts
	 * at NONE.
	 */
	public DynaHook newDyna(String className) {
		DynaHook h = new DynaHook();
		table.put(className, h);
		return h;
	}
}
