/*
 * Adds one call to TraceMain.log with the method's full name at method entry. Returns and
 * exceptions are left alone, so each invocation logs once when it starts.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class MethodLogMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	private static final String START_METHOD = "log";
	private static final String START_SIGNATURE = "(Ljava/lang/String;)V";	
	private String fullname;

	public MethodLogMV(int access, String name, String desc, String fullname, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
		this.fullname = fullname;
	}

	/**
	 * The full name is a constant pushed with LDC, so the log call receives the same string on
	 * every invocation.
	 */
	public void visitCode() {
		mv.visitLdcInsn(fullname);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, START_METHOD, START_SIGNATURE, false);
		mv.visitCode();
	}
}
