/*
 * At every return of the instrumented method that has a String argument, ensures this._wsqlparam_
 * holds a SqlParameter, creating one only when the field is null. It then calls
 * TraceSQL.prepare(this, param, sql) with that String argument.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 *
 * set _wsqlparam_
 *
 */
public class CstmtInitMV4Pre extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL   = JdbcAsm.TRACE_SQL;
	private static final String METHOD = "prepare";
    private static final String SIGNATURE = "(Ljava/lang/Object;Lvalvadex/agent/trace/SqlParameter;Ljava/lang/String;)V";

	private String owner;
	private int sqlIdx = -1;

    public CstmtInitMV4Pre(int access, String desc, MethodVisitor mv, String owner) {
        super(IASM.API, access, desc, mv);
        this.owner=owner;
        // A negative index, meaning no String argument was found, turns visitInsn into a plain
        // pass-through.
        sqlIdx = AsmUtil.getStringIdx(access,desc);
    }


	public void visitInsn(int opcode) {
		// IRETURN through RETURN covers all six return opcodes, so the code runs before each
		// normal exit; exits by ATHROW are not covered.
		if (sqlIdx >= 0 && opcode >= IRETURN && opcode <= RETURN) {
    		mv.visitVarInsn(ALOAD, 0);
    		mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
      		// Null check first: an existing SqlParameter is kept, and a new one is stored only
      		// when the field is empty.
      		Label End = new Label();
        	mv.visitJumpInsn(IFNONNULL, End);
        	mv.visitVarInsn(ALOAD, 0);

        	mv.visitTypeInsn(NEW, Type.getInternalName(SqlParameter.class));
      		mv.visitInsn(DUP);

    		mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(SqlParameter.class),"<init>", "()V",false);
    		mv.visitFieldInsn(PUTFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
    		mv.visitLabel(End);

	        // Pushes this, this._wsqlparam_ and the String argument to match prepare's three
	        // parameters; prepare returns void, so any return value below them is left for the
	        // original return.
	        mv.visitVarInsn(ALOAD, 0);
	        mv.visitVarInsn(ALOAD, 0);
    		mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
    		mv.visitVarInsn(ALOAD, sqlIdx);

            mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD, SIGNATURE,false);
		}

        mv.visitInsn(opcode);
	}
}
