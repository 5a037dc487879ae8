/*
 * At each return, calls TraceSQL.stmtInit(this) and, if a SQL source argument was found, ensures
 * this._wsqlparam_ holds a SqlParameter and calls TraceSQL.prepare(this, param, sql). The
 * constructor picks the argument slot: one of sqlParamType if given, else the String argument from
 * AsmUtil.getStringIdx. When neither is found and ConfHook.hook_jdbc_pstmt_none_sql_enabled is
 * set, it falls back to a PostgreSQL CachedQuery or CUBRID UStatement argument. visitInsn converts
 * that argument to a String before prepare.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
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
public class PsInitMV4Pre extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL   = JdbcAsm.TRACE_SQL;
	private static final String METHOD = "prepare";
    private static final String SIGNATURE = "(Ljava/lang/Object;Lvalvadex/agent/trace/SqlParameter;Ljava/lang/String;)V";
    private static final String METHOD_INIT = "stmtInit";
    private static final String SIGNATURE_INIT = "(Ljava/lang/Object;)V";

	private String owner;
	private int sqlIdx = -1;
	private boolean isUstatement = false;
	private boolean isPgStatement = false;
	private boolean isObject;

    public PsInitMV4Pre(int access, String desc, MethodVisitor mv, String owner, String sqlParamType) {
        super(IASM.API, access, desc, mv);
        this.owner=owner;
        if (sqlParamType != null) {
        	// isObject makes visitInsn convert the argument with CastUtil.cString, whatever its
        	// declared type.
        	isObject = true;
        	sqlIdx = AsmUtil.getTypeIdx(access,desc, Type.getType(sqlParamType));
        } else {
        	sqlIdx = AsmUtil.getStringIdx(access,desc);
        }
        // The fallbacks apply only when no direct SQL argument was found: the PostgreSQL owner
        // must match exactly, while any owner containing "cubrid" takes the UStatement path.
        if (sqlIdx < 0 && ConfHook.hook_jdbc_pstmt_none_sql_enabled) {
        	if (owner.equals("org/postgresql/jdbc/PgPreparedStatement")) {
             	sqlIdx = AsmUtil.getTypeIdx(access,desc, Type.getType("Lorg/postgresql/core/CachedQuery;"));
             	this.isPgStatement = true;
        	} else if (owner.indexOf("cubrid") >= 0) {
             	sqlIdx = AsmUtil.getTypeIdx(access,desc, Type.getType("Lcubrid/jdbc/jci/UStatement;"));
             	this.isUstatement = true;
        	}
        }
    }


	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
            mv.visitVarInsn(ALOAD, 0);
            // stmtInit is emitted at every return even when sqlIdx is negative; only the prepare
            // part depends on a SQL argument.
            mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD_INIT, SIGNATURE_INIT, false);
			if (this.sqlIdx >= 0) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
				// An existing SqlParameter is kept; a new one is created only when the field is
				// null.
				Label End = new Label();
				mv.visitJumpInsn(IFNONNULL, End);
				mv.visitVarInsn(ALOAD, 0);

				mv.visitTypeInsn(NEW, Type.getInternalName(SqlParameter.class));
				mv.visitInsn(DUP);
				mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(SqlParameter.class), "<init>", "()V", false);
				mv.visitFieldInsn(PUTFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
				mv.visitLabel(End);

				mv.visitVarInsn(ALOAD, 0);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
				// Stack is now this, this._wsqlparam_ and the raw argument; each conversion
				// replaces only the top value, so prepare still receives three parameters.
				mv.visitVarInsn(ALOAD, sqlIdx);
				// At most one conversion runs, checked in this order; with no flag set, the
				// argument came from getStringIdx and is already a String.
				if (isObject) {
					mv.visitMethodInsn(INVOKESTATIC, "valvadex/util/CastUtil", "cString","(Ljava/lang/Object;)Ljava/lang/String;", false);
                } else if (isUstatement) {
                    mv.visitMethodInsn(INVOKEVIRTUAL, "cubrid/jdbc/jci/UStatement", "getQuery",
                            "()Ljava/lang/String;", false);
                } else if (isPgStatement) {
                    // read the native SQL through the CachedQuery's query field
                    mv.visitFieldInsn(GETFIELD, "org/postgresql/core/CachedQuery", "query", "Lorg/postgresql/core/Query;");
                    mv.visitMethodInsn(INVOKEINTERFACE, "org/postgresql/core/Query", "getNativeSql", "()Ljava/lang/String;", true);
				}
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD, SIGNATURE, false);
			}
		}

		mv.visitInsn(opcode);
	}
}
