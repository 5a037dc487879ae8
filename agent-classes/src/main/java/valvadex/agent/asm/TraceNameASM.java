/*
 * Picks classes for the transaction-name hook, but only when hook_serivce_enabled is set. It tries
 * three sources in order: the configured name patterns, then the direct superclass name, then each
 * directly declared interface name. The first HookingSet found becomes the TraceNameCV method
 * filter, and later sources are not consulted.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class TraceNameASM extends IASM implements Opcodes {
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_tx_name_patterns);

	private HashMap<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(ConfHook.hook_tx_name_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet.getHookingClassMethodSet(ConfHook.hook_tx_name_interfaces);

	public void reserved(ReservedSet classSet) {

		// Only the pattern sets are reported as reserved. The superclass and interface maps are
		// matched only at transform time.
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_serivce_enabled) {
			return cv;
		}

		for (int i = 0; i < target.size(); i++) {
			HookingSet mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new TraceNameCV(cv, mset, className);
			}
		}

		HookingSet mset = supers.get(classDesc.superName);

		if (mset != null) {
			return new TraceNameCV(cv, mset, className);
		}

		// Skips the loop when no interfaces are configured or when the class declares none.
		if (interfaces.size() > 0 && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null) {
					return new TraceNameCV(cv, mset, className);
				}
			}
		}

		return cv;
	}
}
