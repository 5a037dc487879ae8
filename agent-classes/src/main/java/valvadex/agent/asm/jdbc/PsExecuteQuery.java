/*
 * Before each return, passes the query result and the stat object to TraceSQL.executeQuery, and
 * that call's result becomes the returned value.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.MethodVisitor;

public class PsExecuteQuery extends PsCommon {

    private static final String END_METHOD    = "executeQuery";
    private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	public PsExecuteQuery(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, owner, mv);
		Logger.println("BCI", "jdbc-pstmt-executeQuery" + desc + " for " + owner);
	}
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, statIdx);
	        mv.visitMethodInsn(INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
	        // executeQuery is declared to return Object, so the cast restores the ResultSet type
	        // for the verifier at the return.
	        mv.visitTypeInsn(CHECKCAST, "java/sql/ResultSet");
	    }
    	mv.visitInsn(opcode);
	}
}
