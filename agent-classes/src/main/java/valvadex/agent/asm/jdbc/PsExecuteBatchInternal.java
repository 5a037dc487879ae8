/*
 * Before each return, passes the long[] result and the stat object from TraceSQL.start to
 * TraceSQL.executeBatchInternal. The long[] that call returns replaces the method's return value.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;

public class PsExecuteBatchInternal extends PsCommon {

    private static final String END_METHOD    = "executeBatchInternal";
    private static final String END_SIGNATURE = "([JLjava/lang/Object;)[J";

	public PsExecuteBatchInternal(int access, String desc, MethodVisitor mv, String owner, String name) {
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
