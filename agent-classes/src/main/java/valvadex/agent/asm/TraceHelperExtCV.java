/*
 * Wraps each method that matches its HookingSet in TraceHelperExtMV and logs it with class, name
 * and descriptor. Methods that AsmUtil.isInitMethod reports are left unwrapped.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class TraceHelperExtCV extends ClassVisitor implements Opcodes {
	public String className;
	private HookingSet mset;

	public TraceHelperExtCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
			String[] exceptions) {

		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);

		// A null visitor from the chain means no code will be visited, so the method is not
		// wrapped or logged.
		if (mv != null && mset.isA(methodName, desc)) {
			if (AsmUtil.isInitMethod(methodName))
				return mv;
			Logger.println("A101", 10, "tracehelper: " + className + "." + methodName + desc);
			return new TraceHelperExtMV(access, desc, mv, Type.getArgumentTypes(desc), (access & Opcodes.ACC_STATIC) != 0, className,
					methodName, desc);
		} else {
			return mv;
		}

	}

}
