/*
 * Method visitor that, at the very start of a method body, loads local slot 1 and passes it to the
 * static logback(Object) hook on LogTracer. It then forwards visitCode so the original
 * instructions follow.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.asm.IASM;
import valvadex.logsink.fw.LogTracer;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class EncoderMV extends LocalVariablesSorter implements Opcodes {
	private static final String HOOK_CLASS = LogTracer.class.getName().replace('.', '/');
	private static final String METHOD_NAME = "logback";
	private static final String METHOD_SIGNATURE = "(Ljava/lang/Object;)V";

	public EncoderMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	public void visitCode() {
		mv.visitVarInsn(ALOAD, 1);
		mv
				.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, METHOD_NAME, METHOD_SIGNATURE, false);
		mv.visitCode();
	}
}
