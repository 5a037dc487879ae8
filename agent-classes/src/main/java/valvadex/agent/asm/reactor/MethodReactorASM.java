/*
 * Class transformer that wraps Reactor's Mono and Flux classes in MethodCV when
 * ConfHook.hook_reactor_methods_enabled is on. The same static target set is reported as reserved.
 */
package valvadex.agent.asm.reactor;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class MethodReactorASM extends IASM implements Opcodes {

	/**
	 * This set is shared by all instances and filled once by the static block. Its names are
	 * slash-separated, because they are compared directly against className.
	 */
	static HashSet<String> target = new HashSet<String>();
	static {

		target.add("reactor/core/publisher/Mono");
		target.add("reactor/core/publisher/Flux");
	}

	@Override
	public void reserved(ReservedSet classSet) {
			classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_reactor_methods_enabled == false)
			return cv;
		if (target.contains(className)) {
			return new MethodCV(cv, className);
		}
		return cv;
	}

}
