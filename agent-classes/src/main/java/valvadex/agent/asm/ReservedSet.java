/*
 * Collects three kinds of targets: exact internal names, HookingSet class patterns and interface
 * names. include then tests an already loaded Class against them in that order and returns on the
 * first hit.
 */
package valvadex.agent.asm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import valvadex.agent.asm.util.HookingSet;

/**
 * The already loaded classes the hooks want redefined at boot: by internal name, by class
 * pattern, or by a directly implemented interface.
 */
public class ReservedSet {
	private final HashSet<String> classes = new HashSet<String>();
	private final List<HookingSet> patterns = new ArrayList<HookingSet>();
	private final HashSet<String> interfaces = new HashSet<String>();

	public void addClass(Collection<String> internalNames) {
		classes.addAll(internalNames);
	}

	public void addClass(List<HookingSet> sets) {
		patterns.addAll(sets);
	}

	public void addInterface(String internalName) {
		interfaces.add(internalName);
	}

	public boolean include(Class<?> c) {
		// Converts the Class name to the slash form, such as java/lang/String, which the sets are
		// keyed by.
		String name = c.getName().replace('.', '/');
		if (classes.contains(name))
			return true;
		// A pattern set matches on its class match alone; its method patterns play no part here.
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).classMatch.include(name))
				return true;
		}
		// getInterfaces lists only the interfaces the class itself declares. Interfaces gained
		// through a super class or a super interface do not count.
		if (interfaces.size() > 0) {
			for (Class<?> inf : c.getInterfaces()) {
				if (interfaces.contains(inf.getName().replace('.', '/')))
					return true;
			}
		}
		return false;
	}
}
