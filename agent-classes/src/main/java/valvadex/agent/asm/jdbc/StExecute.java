/*
 * Wraps the boolean result of an execute-style method by passing it through TRACESQL.execute
 * together with the reference kept in the local at statIdx.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class StExecute extends StCommon {
	private static final String END_METHOD = "execute";
	private static final String END_SIGNATURE = "(ZLjava/lang/Object;)Z";

	public StExecute(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv);
	}

	@Override
	public void visitInsn(int opcode) {
		// For a boolean return the value already on the stack becomes the first argument, and the
		// traced call's boolean result is what gets returned.
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, "execute", "(ZLjava/lang/Object;)Z",false);
		}
		mv.visitInsn(opcode);
	}
}
