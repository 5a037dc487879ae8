/*
 * Before each return, passes the int[] result and the stat object from TraceSQL.start to
 * TraceSQL.executeBatch. The int[] that call returns replaces the method's return value.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

public class PsExecuteBatch extends PsCommon {

    private static final String END_METHOD    = "executeBatch";
    private static final String END_SIGNATURE = "([ILjava/lang/Object;)[I";

	public PsExecuteBatch(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, owner, mv);
	}
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, statIdx);
	        mv.visitMethodInsn(INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE,false);
	    }
    	mv.visitInsn(opcode);
	}
}
