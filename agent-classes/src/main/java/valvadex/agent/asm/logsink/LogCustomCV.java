/*
 * Wraps each method that the class's configured HookingSet matches with LogCustomMV, skipping
 * constructors and static initializers. It passes along the argument types and whether the method
 * is static. Those are the inputs from which parameter slots follow, as in AsmUtil.getTypeIdx,
 * since slot 0 holds this only in instance methods.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/** Hooks the configured hooklog_custom_methods with LogCustomMV (first String argument). */
class LogCustomCV extends ClassVisitor implements Opcodes {
	private HookingSet mset;
	private String className;

	public LogCustomCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// isSpecial keeps <init> and <clinit> out even when a pattern such as "*" makes isA accept
		// every name.
		if (mv == null || !mset.isA(name, desc) || AsmUtil.isSpecial(name))
			return mv;
		Logger.println("BCI", "log-custom " + className + "." + name + desc);
		return new LogCustomMV(access, desc, mv, Type.getArgumentTypes(desc), AsmUtil.isStatic(access));
	}
}
