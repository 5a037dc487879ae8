package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Brackets the method body with TraceMain.startMethod and endMethod; a catch-all handler reports the
 * exception to endMethod and rethrows it.
 */
class MethodMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	private static final String START_METHOD = "startMethod";
	private static final String START_SIGNATURE = "(ILjava/lang/String;)Ljava/lang/Object;";
	private static final String END_METHOD = "endMethod";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	private int statIdx;
	private Label startFinally = new Label();
	private String fullname;
	private int fullname_hash;

	public MethodMV(int access, String desc, MethodVisitor mv, String fullname, int fullname_hash) {
		super(IASM.API, access, desc, mv);
		this.fullname = fullname;
		this.fullname_hash = fullname_hash;
	}

	public void visitCode() {
		AsmUtil.PUSH(mv, fullname_hash);
		AsmUtil.PUSH(mv, fullname);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, START_METHOD, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		mv.visitLabel(startFinally);
		mv.visitCode();
	}

	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
