/*
 * Chooses classes for the trace-helper hook, but only when hook_methods_enabled is set. The
 * reserved map is checked first, then each configured pattern set in list order. The first set
 * whose class matcher includes the class name drives a TraceHelperExtCV.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class TraceHelperASM extends IASM implements Opcodes {
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_trace_helper_patterns);
	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());

	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_methods_enabled) {
			return cv;
		}

		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new TraceHelperExtCV(cv, mset, className);
		}

		// Only the first matching set is applied. Methods that only later sets would match in the
		// same class are not wrapped.
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new TraceHelperExtCV(cv, mset, className);
			}
		}

		return cv;
	}

}
