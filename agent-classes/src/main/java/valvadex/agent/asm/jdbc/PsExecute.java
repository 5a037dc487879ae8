/*
 * Before each return of an instrumented execute method, pushes the stat local and calls
 * TraceSQL.execute(boolean, Object). That call consumes the method's boolean result and returns
 * the boolean that is actually returned.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.MethodVisitor;

public class PsExecute extends PsCommon {

    private static final String END_METHOD    = "execute";
    private static final String END_SIGNATURE = "(ZLjava/lang/Object;)Z";

	public PsExecute(int access, String desc, MethodVisitor mv,String owner, String name) {
		super(access, desc, owner, mv);
		Logger.println("BCI", "jdbc-pstmt-execute" + desc + " for " + owner);
	}
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, statIdx);
	        mv.visitMethodInsn(INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE,false);
	    }
    	mv.visitInsn(opcode);
	}
}
