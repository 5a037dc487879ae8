/*
 * Wraps logging methods with LogTomcatMV. A method qualifies only when it is in the configured
 * set, is an instance method and takes java.lang.Object as its first parameter. The method name is
 * passed on, so one visitor class serves every listed method.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/** Hooks the listed DirectJDKLog instance methods whose first argument is the message object. */
class LogTomcatCV extends ClassVisitor implements Opcodes {
	private HookingSet mset;
	private String className;

	public LogTomcatCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// The descriptor is matched as a prefix, so an overload of a listed name whose first
		// parameter is, say, a String stays unhooked.
		if (mv == null || !mset.isA(name, desc) || AsmUtil.isStatic(access) || !desc.startsWith("(Ljava/lang/Object;"))
			return mv;
		Logger.println("BCI", "tomcat-log " + className + "." + name + desc);
		return new LogTomcatMV(access, desc, mv, name);
	}
}
