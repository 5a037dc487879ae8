package valvadex.agent.asm;

import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Brackets the method body with TraceMain.startMethod and endMethod; a catch-all handler reports the
 * exception to endMethod and rethrows it. The weaving is MethodCompomentMV's.
 */
class MethodMV extends MethodCompomentMV {
	/**
	 * Here start returns Object, so the context local is Object-typed.
	 */
	public MethodMV(int access, String desc, MethodVisitor mv, String fullname, int fullname_hash) {
		super(access, desc, mv, TraceMain.class.getName().replace('.', '/'), "startMethod",
				"(ILjava/lang/String;)Ljava/lang/Object;", "endMethod", "(Ljava/lang/Object;Ljava/lang/Throwable;)V",
				fullname_hash, fullname);
	}
}
