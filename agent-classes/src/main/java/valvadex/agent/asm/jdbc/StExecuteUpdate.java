/*
 * Wraps the int result of an update-execute method by passing it through TRACESQL.executeUpdate
 * together with the reference kept in the local at statIdx.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class StExecuteUpdate extends StCommon {
	private static final String END_METHOD = "executeUpdate";
	private static final String END_SIGNATURE = "(ILjava/lang/Object;)I";

	public StExecuteUpdate(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv);
	}

	@Override
	public void visitInsn(int opcode) {
		// For an ireturn the count already on the stack becomes the first argument, and the int
		// returned by the traced call is what the method returns.
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, "executeUpdate", "(ILjava/lang/Object;)I",false);
		}
		mv.visitInsn(opcode);
	}
}
