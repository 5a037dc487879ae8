/*
 * Routes the int result of an instrumented method through TRACESQL.updateCount together with the
 * receiver, so the traced call can see and replace the returned count.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class UpdateCountMV extends MethodVisitor implements Opcodes {

	private static final String TRACESQL = JdbcAsm.TRACE_SQL;
	private static final String METHOD = "updateCount";
	private static final String SIGNATURE = "(ILjava/lang/Object;)I";

	public UpdateCountMV(MethodVisitor mv) {
		super(IASM.API,mv);
	}

	public void visitInsn( int opcode){
		// Only ireturn is changed; the count on the stack and slot 0, the receiver of an instance
		// method, are passed in, and the int that comes back is returned.
		if ( opcode == Opcodes.IRETURN){
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, METHOD, SIGNATURE,false);
		}
		mv.visitInsn(opcode);
	}

}
