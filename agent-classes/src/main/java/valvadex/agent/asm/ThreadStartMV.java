/*
 * Instruments a method so that, on entry, it passes local slot 0 to TraceFutureTask.startThread.
 * That descriptor takes a Thread, so slot 0 must hold a Thread when the method runs.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceFutureTask;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class ThreadStartMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEFUTURE = TraceFutureTask.class.getName().replace('.', '/');
	private static final String START_METHOD = "startThread";
	private static final String START_SIGNATURE = "(Ljava/lang/Thread;)V";

	public ThreadStartMV(int access, String name, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitCode() {
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESTATIC, TRACEFUTURE, START_METHOD, START_SIGNATURE, false);
		mv.visitCode();
	}

}
