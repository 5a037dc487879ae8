/*
 * Wraps every public, non-abstract method of the visited class except constructors and static
 * initializers with MethodReactorMV. Each wrapper receives the class name, a dotted full name such
 * as a.b.Mono.map(Ljava/util/function/Function;)La/b/Mono; and the HashUtil hash of that name.
 */
package valvadex.agent.asm.reactor;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

/** Hooks the public, non-abstract methods of Mono/Flux (no constructors) with MethodReactorMV. */
class MethodCV extends ClassVisitor implements Opcodes {
	private String className;

	public MethodCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & ACC_PUBLIC) == 0 || (access & ACC_ABSTRACT) != 0 || AsmUtil.isSpecial(name))
			return mv;
		// The full name carries the descriptor, so overloads of one method name get distinct names
		// and hashes.
		String fullname = AsmUtil.makeMethodFullName(className, name, desc);
		return new MethodReactorMV(access, desc, mv, className, fullname, HashUtil.hash(fullname));
	}
}
