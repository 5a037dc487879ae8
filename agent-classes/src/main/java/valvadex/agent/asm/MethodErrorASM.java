/*
 * Chooses classes for MethodErrorCV using the static configuration only. It tries the class
 * patterns first, then the direct superclass, then the declared interfaces in order, and the first
 * match supplies the HookingSet. Unlike MethodASM, it consults no ignore lists, woven set or
 * dynamic profile. Nothing is rewritten when method hooking is disabled.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class MethodErrorASM extends IASM implements Opcodes {
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_method_error_patterns);
	private HashMap<String, HookingSet> supers = HookingSet
			.getHookingClassMethodSet(ConfHook.hook_method_error_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet
			.getHookingClassMethodSet(ConfHook.hook_method_error_interfaces);

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	private boolean hasConf = target.size() > 0 || supers.size() > 0 || interfaces.size() > 0;

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = null;
		if (ConfHook.hook_methods_enabled == false)
			return cv;
		// The first pattern whose class matcher accepts the name wins, so pattern order in the
		// configuration matters.
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new MethodErrorCV(cv, mset, className);
			}
		}
		mset = supers.get(classDesc.superName);
		if (mset != null) {
			return new MethodErrorCV(cv, mset, className);
		}
		// classDesc.interfaces may be null, and the loop is skipped then.
		if (interfaces.size() > 0 && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null) {
					return new MethodErrorCV(cv, mset, className);
				}
			}
		}
		return cv;
	}
}
