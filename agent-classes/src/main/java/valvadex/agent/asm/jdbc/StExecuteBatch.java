/*
 * Wraps the int array result of a batch-execute method by passing it through TRACESQL.executeBatch
 * together with the reference kept in the local at statIdx.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class StExecuteBatch extends StCommon {
	private static final String END_METHOD = "executeBatch";
	private static final String END_SIGNATURE = "([ILjava/lang/Object;)[I";

	public StExecuteBatch(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv);
	}

	@Override
	public void visitInsn(int opcode) {
		// For an areturn the array already on the stack becomes the first argument, and the array
		// returned by the traced call is what the method returns.
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, "executeBatch", "([ILjava/lang/Object;)[I",false);
		}
		mv.visitInsn(opcode);
	}
}
