/*
 * Decides which classes get general method tracing through MethodCV. The checks run in this order:
 * the global enable flag, whether any hook source exists at all, the ignore lists, the woven hook
 * set, the configured class patterns, the direct superclass map, the interface map, and last the
 * dynamic profile. The first match wins, and its HookingSet decides which methods MethodCV wraps.
 * A dynamic profile entry changes its own state as a side effect, so each redefine or reset
 * request is acted on once.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.util.HookingSetUtil;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.control.profile.DynaHook;
import valvadex.agent.control.profile.DynaMethodProfile;
import valvadex.agent.control.profile.DynaMode;
import valvadex.agent.control.profile.DynaProfileControl;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StrMatch;

public class MethodASM extends IASM implements Opcodes {
	/**
	 * Each HookingSet pairs a class matcher (classMatch) with method rules; built from
	 * configuration once, when the object is created.
	 */
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_method_patterns);
	/**
	 * Keyed by superclass internal name, looked up with classDesc.superName.
	 */
	private HashMap<String, HookingSet> supers = HookingSet
			.getHookingClassMethodSet(ConfHook.hook_method_supers);

	private HashMap<String, HookingSet> interfaces = HookingSet
			.getHookingClassMethodSet(ConfHook.hook_method_interfaces);

	private boolean hasConf;

	private List<StrMatch> ignoreClassPattern = HookingSetUtil.getMatchList(ConfHook.hook_method_ignore_class_patterns);

	/**
	 * The shared profile's table is read on every transform, so dynamic entries added later take
	 * effect without rebuilding this object.
	 */
	private DynaMethodProfile dynaProfile = DynaProfileControl.methodProfile;

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public MethodASM() {
		// Set after the field initializers have run, and it covers only the static configuration;
		// woven and dynamic sources are checked separately on each call.
		hasConf = target.size() > 0 || supers.size() > 0 || interfaces.size() > 0;
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = null;
		if (ConfHook.hook_methods_enabled == false)
			return cv;

		// With no static configuration, no woven entries and no dynamic profile, nothing is hooked.
		if (hasConf == false && WeavingHookSet.method.size() == 0 && dynaProfile.table.size() == 0)
			return cv;

		if (ConfHook.isIgnoreMethodClass(className))
			return cv;

		// Any single matching ignore pattern skips the whole class.
		if (ignoreClassPattern.size() > 0) {
			for (int i = 0; i < ignoreClassPattern.size(); i++) {
				StrMatch sm = ignoreClassPattern.get(i);
				if (sm.include(className))
					return cv;
			}
		}
		// Woven entries take precedence over every static pattern.
		mset = WeavingHookSet.method.get(className);
		if (mset != null) {
			return new MethodCV(cv, mset, className);
		}
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new MethodCV(cv, mset, className);
			}
		}
		// Only the direct superclass is looked up, so a class two levels below a configured super
		// does not match here.
		mset = supers.get(classDesc.superName);
		if (mset != null) {
			return new MethodCV(cv, mset, className);
		}
		// Interfaces are tried in declared order, and the first one with an entry decides the set.
		if (interfaces.size() > 0 && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null) {
					return new MethodCV(cv, mset, className);
				}
			}
		}

		// The profile is keyed by dotted names, so for example "a/b/C" is looked up as "a.b.C".
		DynaHook dynaHook = dynaProfile.getDyna(className.replace('/', '.'));
		if (dynaHook != null) {
			switch (dynaHook.stat) {
			// The state moves to INSTRUMENTED before returning. A missing or empty method list
			// hooks every method, and otherwise only the listed ones.
			case DynaMode.READY_TO_REDEFINE:
				dynaHook.stat = DynaMode.INSTRUMENTED;
				if (dynaHook.method == null || dynaHook.method.size() == 0) {
					return new MethodCV(cv, new HookingSet().setAll(), className);
				} else {
					return new MethodCV(cv, new HookingSet().addList(dynaHook.method), className);
				}

			// Rewriting with the empty set wraps no method, which leaves the class without hooks
			// and the entry at NONE. Other states fall through and leave the class untouched.
			case DynaMode.READY_TO_RESET:
				dynaHook.stat = DynaMode.NONE;
				return new MethodCV(cv, HookingSet.empty, className);
			}
		}
		return cv;
	}

}
