/*
 * Passes every method through unchanged except those matching the HookingSet, which it wraps in
 * SpringExceptionHandlerMV with the argument types and static flag needed to locate the exception
 * parameter.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class SpringExceptionHandlerCV extends ClassVisitor implements Opcodes {
	public String className;
	private HookingSet methodSet;

	public SpringExceptionHandlerCV(ClassVisitor cv, HookingSet methodSet, String className) {
		super(IASM.API, cv);
		this.className = className;
		this.methodSet = methodSet;

	}

	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
			String[] exceptions) {

		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);

		// A null visitor means no code will be visited for this method, so there is nothing to
		// wrap.
		if (mv == null) {
			return mv;
		}

		if (mv != null && methodSet.isA(methodName, desc)) {
			// Names that AsmUtil.isSpecial accepts are returned unwrapped even when the set
			// matches them.
			if (AsmUtil.isSpecial(methodName))
				return mv;

			return new SpringExceptionHandlerMV(access, desc, mv, Type.getArgumentTypes(desc), AsmUtil.isStatic(access), className, methodName,
					desc);
		} else {
			return mv;
		}

	}
}
