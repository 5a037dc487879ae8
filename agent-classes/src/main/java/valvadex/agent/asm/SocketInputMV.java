/*
 * Rewrites a method so that each return instruction first passes the value being returned, plus
 * local slot 0, to TraceHttpc.getSocketInputStream, and the result of that call is returned in its
 * place.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class SocketInputMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACE_HTTPC = TraceHttpc.class.getName().replace('.', '/');
	private static final String METHOD = "getSocketInputStream";
	private static final String SIGNATURE = "(Ljava/io/InputStream;Ljava/net/Socket;)Ljava/io/InputStream;";

	public SocketInputMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are the six return opcodes. The call's descriptor needs an
		// InputStream on the stack and a Socket in slot 0.
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, METHOD, SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

}
