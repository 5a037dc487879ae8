/*
 * Method visitor that, at method entry and ahead of the original instructions, hands local slot 1
 * to the static loggerUtil(LogRecord) hook on LogTracer.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.asm.IASM;
import valvadex.logsink.fw.LogTracer;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class LoggerUtilMV extends LocalVariablesSorter implements Opcodes {
	private static final String HOOK_CLASS = LogTracer.class.getName().replace('.', '/');
	private static final String METHOD_NAME = "loggerUtil";
	private static final String METHOD_SIGNATURE = "(Ljava/util/logging/LogRecord;)V";

	public LoggerUtilMV(int access, String desc, MethodVisitor mv, String methodName) {
		super(IASM.API, access, desc, mv);
	}

	public void visitCode() {

		// Slot 1 is the first argument of an instance method, since slot 0 holds this.
		mv.visitVarInsn(ALOAD, 1);
		mv
				.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, METHOD_NAME, METHOD_SIGNATURE, false);
		mv.visitCode();
	}
}
