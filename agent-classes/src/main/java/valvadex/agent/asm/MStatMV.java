/*
 * Brackets a method body with MethodStat.start(name_index) at entry and MethodStat.end(stat,
 * error) at exit. The Object returned by start is kept in a new local. Each return passes it to
 * end with a null error, and a catch-all handler, added in visitMaxs after all original
 * instructions, passes it with the thrown value and rethrows. ASM calls visitCode first, then
 * visitInsn for each instruction, and visitMaxs last, which is why the handler is appended there.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.MethodStat;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class MStatMV extends LocalVariablesSorter implements Opcodes {

	private static final String METHOD_STAT = MethodStat.class.getName().replace('.', '/');
	private static final String START_METHOD = "start";
	private static final String START_SIGNATURE = "(I)Ljava/lang/Object;";
	private static final String END_METHOD = "end";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	private int statIdx;
	/**
	 * Marks where the protected range begins; it is placed after the store of the start result, so
	 * the start call itself is not covered by the handler.
	 */
	private Label startFinally = new Label();

	private int name_index;

	public MStatMV(int access, String desc, MethodVisitor mv, int name_index) {
		super(IASM.API, access, desc, mv);
		this.name_index = name_index;
	}

	public void visitCode() {
		// the code of an inner visitor comes first, so the protected ranges of chained hooks nest
		mv.visitCode();
		AsmUtil.PUSH(mv, name_index);
		mv.visitMethodInsn(INVOKESTATIC, METHOD_STAT, START_METHOD, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(Opcodes.ASTORE, statIdx);
		mv.visitLabel(startFinally);
	}

	public void visitInsn(int opcode) {
		// IRETURN through RETURN are the six consecutive return opcodes. The return value stays on
		// the stack below the two pushed arguments, and end consumes both and returns void, so the
		// stack is as it was before the return.
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, METHOD_STAT, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null type catches every Throwable, like a finally. The range ends at the handler's own
		// label, so it covers all original code but not the handler.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// One copy of the exception is stored for the end call, and the other stays on the stack
		// for ATHROW.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(Opcodes.ASTORE, errIdx);
		mv.visitVarInsn(Opcodes.ALOAD, statIdx);
		mv.visitVarInsn(Opcodes.ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, METHOD_STAT, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(ATHROW);
		// Raises the limits to make room for the added stack values and the two new locals (stat
		// and err).
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
