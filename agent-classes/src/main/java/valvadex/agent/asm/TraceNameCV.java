/*
 * Hooks the methods the HookingSet matches, and not those AsmUtil.isSpecial flags, with
 * TraceNameMV. It passes along the argument types, the static flag and the method name and
 * descriptor.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/** Hooks matching methods with TraceNameMV, passing the dotted class name. */
class TraceNameCV extends ClassVisitor implements Opcodes {
	private HookingSet mset;
	private String className;

	public TraceNameCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || !mset.isA(name, desc) || AsmUtil.isSpecial(name))
			return mv;
		// The class name is passed in dotted form, so valvadex/agent/Foo becomes
		// valvadex.agent.Foo.
		return new TraceNameMV(access, desc, mv, Type.getArgumentTypes(desc), AsmUtil.isStatic(access),
				className.replace('/', '.'), name, desc);
	}
}
