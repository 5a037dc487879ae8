package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Method statistics (command 302): classes matching hook_method_stat_patterns, or whose direct
 * super or a declared interface is in hook_method_stat_supers/interfaces, report every call of the
 * matched methods to MethodStat under the class name.
 */
public class MethodStatASM extends IASM {
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfMethodStat.hook_method_stat_patterns);
	private HashMap<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(ConfMethodStat.hook_method_stat_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet
			.getHookingClassMethodSet(ConfMethodStat.hook_method_stat_interfaces);

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	/**
	 * Unlike MethodASM there is no enable flag or ignore list. Patterns come first, then the
	 * direct super, then the declared interfaces in order.
	 */
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = null;
		for (int i = 0; mset == null && i < target.size(); i++) {
			if (target.get(i).classMatch.include(className))
				mset = target.get(i);
		}
		if (mset == null)
			mset = supers.get(classDesc.superName);
		for (int i = 0; mset == null && classDesc.interfaces != null && i < classDesc.interfaces.length; i++) {
			mset = interfaces.get(classDesc.interfaces[i]);
		}
		// The class name is passed in both slash form and dot form.
		return mset == null ? cv : new MStatCV(cv, mset, className, className.replace('/', '.'));
	}
}
