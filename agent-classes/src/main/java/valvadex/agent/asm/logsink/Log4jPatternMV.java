/*
 * Method visitor that routes each return through LogTracer.log4j. Just before every return opcode
 * it emits a static call that takes the StringBuilder on the stack top and leaves the hook's
 * StringBuilder in its place.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.asm.IASM;
import valvadex.logsink.fw.LogTracer;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class Log4jPatternMV extends LocalVariablesSorter implements Opcodes {
	private static final String CLASS = LogTracer.class.getName().replace('.', '/');
	private static final String METHOD = "log4j";
	private static final String SIGNATURE = "(Ljava/lang/StringBuilder;)Ljava/lang/StringBuilder;";

	
	public Log4jPatternMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	public void visitInsn(int opcode) {
		switch (opcode) {
			case IRETURN:
			case LRETURN:
			case FRETURN:
			case DRETURN:
			case ARETURN:
			case RETURN:
				// pass the returned StringBuilder through the hook
				mv.visitMethodInsn(INVOKESTATIC, CLASS, METHOD, SIGNATURE, false);
				break;
		}
		// The original opcode is always written after the hook call, so the method returns
		// whatever the hook returned.
		mv.visitInsn(opcode);
	}

}
