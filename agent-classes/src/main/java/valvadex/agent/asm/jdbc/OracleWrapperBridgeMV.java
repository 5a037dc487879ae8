/*
 * At every return of the instrumented method, calls TraceSQL.stmtInit(this). When the first
 * argument is an object or array that is an instance of innerType, it also copies that argument's
 * _wsqlparam_ into this object's own _wsqlparam_.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class OracleWrapperBridgeMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;
	private static final String METHOD_INIT = "stmtInit";
	private static final String SIGNATURE_INIT = "(Ljava/lang/Object;)V";
	private static final String SQLPARAM_DESC = "Lvalvadex/agent/trace/SqlParameter;";

	private final String owner;
	private final String innerType;
	private final boolean emitBridge;

	public OracleWrapperBridgeMV(int access, String desc, MethodVisitor mv, String owner, String innerType) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		this.innerType = innerType;
		Type[] args = Type.getArgumentTypes(desc);
		// With no arguments the sort is 0, which is Type.VOID, so emitBridge is false. A primitive
		// first argument also gives false, since slot 1 could not be loaded with ALOAD.
		int sort = args.length > 0 ? args[0].getSort() : 0;
		this.emitBridge = sort == Type.OBJECT || sort == Type.ARRAY;
	}

	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD_INIT, SIGNATURE_INIT, false);
			if (emitBridge) {
				// copy the wrapped statement's sql parameters into this wrapper
				Label Endif = new Label();
				// Slot 1 holds the first argument only in an instance method, where slot 0 is
				// this.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitTypeInsn(INSTANCEOF, innerType);
				// INSTANCEOF gives 0 for null or for any other type, which skips the copy, so the
				// CHECKCAST below cannot fail.
				mv.visitJumpInsn(IFEQ, Endif);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitVarInsn(ALOAD, 1);
				mv.visitTypeInsn(CHECKCAST, innerType);
				mv.visitFieldInsn(GETFIELD, innerType, JdbcAsm.PSTMT_PARAM_FIELD, SQLPARAM_DESC);
				mv.visitFieldInsn(PUTFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, SQLPARAM_DESC);
				mv.visitLabel(Endif);
			}
		}
		mv.visitInsn(opcode);
	}
}
