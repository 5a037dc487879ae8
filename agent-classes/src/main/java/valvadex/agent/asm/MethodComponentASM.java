/*
 * Sends classes that have an entry in the component map to MethodCompomentCV when method hooking
 * is enabled. Other classes pass through untouched.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookComponentMap;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class MethodComponentASM extends IASM implements Opcodes {
	/**
	 * Built once from configuration; getMethodMap returns null for classes without components.
	 */
	private final HookComponentMap hookComp = HookingSet.getHookComponent(ConfHook.hook_component);

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_methods_enabled == false) {
			return cv;
		}
		HookComponentMap.MethodComponentMap mset = hookComp.getMethodMap(className);
		if (mset != null) {
			return new MethodCompomentCV(cv, mset, className);
		}
		return cv;
	}

	/**
	 * Registers no classes.
	 */
	@Override
	public void reserved(ReservedSet classSet) {
	}
}
