/*
 * Chooses which logback encoder method gets an EncoderMV. Of the non-static methods of the visited
 * class, only encode(Object) returning byte[] or doEncode(Object) returning void qualify, and each
 * hook is logged under BCI. Every other method passes through untouched.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/** Hooks LayoutWrappingEncoder.encode(Object)[B (logback 1.2+) or doEncode(Object)V (older) with EncoderMV. */
class EncoderCV extends ClassVisitor implements Opcodes {
	private String className;

	public EncoderCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor means a later visitor dropped the method, so there is nothing to wrap.
		if (mv == null || (access & ACC_STATIC) != 0)
			return mv;
		if (("encode".equals(name) && "(Ljava/lang/Object;)[B".equals(desc))
				|| ("doEncode".equals(name) && "(Ljava/lang/Object;)V".equals(desc))) {
			Logger.println("BCI", "logback " + className + "." + name + desc);
			return new EncoderMV(access, desc, mv);
		}
		return mv;
	}
}
