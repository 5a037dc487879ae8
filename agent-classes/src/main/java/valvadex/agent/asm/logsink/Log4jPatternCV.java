/*
 * Chooses which PatternLayout methods get a Log4jPatternMV. A method is wrapped only when the
 * configured HookingSet lists it, by name, name plus descriptor or pattern, and its descriptor
 * ends in a StringBuilder return. All other methods, and methods a later visitor dropped, go
 * through unchanged.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/** Hooks the listed PatternLayout methods that return a StringBuilder (Log4jPatternMV passes every return value on). */
class Log4jPatternCV extends ClassVisitor implements Opcodes {
	private HookingSet mset;
	private String className;

	public Log4jPatternCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// The return-type test applies even to listed methods, so a listed overload returning
		// anything other than StringBuilder is left alone.
		if (mv == null || !mset.isA(name, desc) || !desc.endsWith(")Ljava/lang/StringBuilder;"))
			return mv;
		Logger.println("BCI", "log4j " + className + "." + name + desc);
		return new Log4jPatternMV(access, desc, mv);
	}
}
