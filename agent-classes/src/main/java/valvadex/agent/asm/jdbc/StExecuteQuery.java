/*
 * Wraps the value a Statement query method returns. Just before each ARETURN it loads the TraceSQL
 * context that StCommon stored at entry. It hands the returned value and that context to
 * TraceSQL.executeQuery and returns what the helper gives back.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/** Statement.executeQuery(String): the ResultSet goes through TraceSQL.executeQuery before it is returned. */
public class StExecuteQuery extends StCommon {
	private String returnType;

	public StExecuteQuery(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv);
		returnType = Type.getReturnType(desc).getInternalName();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == Opcodes.ARETURN) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, "executeQuery", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			// The helper is declared to return Object, so without this cast the verifier would
			// reject returning it as the method's declared return type.
			mv.visitTypeInsn(Opcodes.CHECKCAST, returnType);
		}
		mv.visitInsn(opcode);
	}
}
