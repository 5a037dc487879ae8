/*
 * Base for prepared-statement execute instrumenters. visitCode calls TraceSQL.start on entry,
 * passing this and also this._wsqlparam_ when ConfHook.sqlparam_field_enabled is set, and stores
 * the result in a new local. visitMaxs appends a catch-all handler over the original body that
 * calls TraceSQL.end(stat, error) and rethrows. Subclasses load statIdx at each normal return to
 * report completion.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class PsCommon extends LocalVariablesSorter implements Opcodes {
	private String owner;

	public PsCommon(int access, String desc, String owner, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
		this.owner=owner;
	}

	/**
	 * Placed after the stat local is stored, so the handler's range covers the original body but
	 * not TraceSQL.start itself.
	 */
	protected Label startFinally = new Label();
	protected int statIdx;

	protected static final String TRACESQL = JdbcAsm.TRACE_SQL;

	protected static final String START_METHOD = "start";
	protected static final String START_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";
	protected static final String START_SIGNATURE4Pre = "(Ljava/lang/Object;Lvalvadex/agent/trace/SqlParameter;)Ljava/lang/Object;";
	protected static final String END_ERROR = "end";
	protected static final String END_SIGNATURE_ERROR = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";


	public void visitCode() {
		mv.visitVarInsn(ALOAD, 0);
		if (ConfHook.sqlparam_field_enabled) {
			mv.visitVarInsn(ALOAD,0);
			mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE4Pre,false);
		} else {
            mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE,false);
		}
		// newLocal from LocalVariablesSorter allocates a slot beyond the method's own locals, so
		// original slots are never overwritten.
		statIdx =newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		mv.visitLabel(startFinally);
 		mv.visitCode();
	}

	// catch-all handler: report the error to TraceSQL.end and rethrow
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// Registered in visitMaxs, after all other code, with a null type, so it catches any
		// Throwable; the range stops at endFinally, so the handler does not cover itself.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
      	// DUP keeps the exception on the stack for ATHROW while the copy goes into errIdx.
      	mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
	    mv.visitMethodInsn(INVOKESTATIC, TRACESQL, END_ERROR, END_SIGNATURE_ERROR, false);
		mv.visitInsn(ATHROW);
        // Stack and local limits are raised by fixed margins to fit the injected code.
        mv.visitMaxs(maxStack+8, maxLocals+2);
	}
}
