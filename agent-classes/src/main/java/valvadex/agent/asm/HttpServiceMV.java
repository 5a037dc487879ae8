/*
 * Builds the transaction bracket in three steps. visitCode emits the start and reject calls and
 * stores the start token in a new local. visitInsn adds a normal-completion call with a null
 * Throwable before each RETURN. visitMaxs appends the catch-all handler. The reject exit is
 * emitted before the guarded range begins, so it is never routed through the handler.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Brackets a void (request, response, ...) entry of a web container: owner.start(req, res) at entry,
 * then owner.reject(stat); a non-null answer ends the transaction with it and skips the body. Every
 * exit calls owner.endHttpService(stat, thr), a catch-all handler with the exception, which it rethrows.
 */
class HttpServiceMV extends LocalVariablesSorter implements Opcodes {
	private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String REJECT_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	private final String owner, start;
	private final Label startFinally = new Label();
	/**
	 * Stays -1 until visitCode runs, so visitInsn emits no end call before the token's slot
	 * exists.
	 */
	private int statIdx = -1;

	public HttpServiceMV(int access, String desc, MethodVisitor mv, String owner, String start) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		this.start = start;
	}

	public void visitCode() {
		mv.visitCode();
		// Locals 1 and 2 are the request and response; only non-static methods reach here from
		// HttpServiceCV.
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitMethodInsn(INVOKESTATIC, owner, start, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);

		int rejectIdx = newLocal(Type.getType(Object.class));
		Label run = new Label();
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitMethodInsn(INVOKESTATIC, owner, "reject", REJECT_SIGNATURE, false);
		mv.visitVarInsn(ASTORE, rejectIdx);
		mv.visitVarInsn(ALOAD, rejectIdx);
		// A null reject result jumps to the body. A non-null one, cast to Throwable, ends the
		// transaction, and the method returns without running its body.
		mv.visitJumpInsn(IFNULL, run);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, rejectIdx);
		mv.visitTypeInsn(CHECKCAST, "java/lang/Throwable");
		mv.visitMethodInsn(INVOKESTATIC, owner, "endHttpService", END_SIGNATURE, false);
		// This RETURN is written to mv, not to visitInsn, so it gets no second endHttpService
		// call.
		mv.visitInsn(RETURN);
		mv.visitLabel(run);
		// startFinally follows the early-return block, which keeps the reject path outside the
		// handler's range.
		mv.visitLabel(startFinally);
	}

	public void visitInsn(int opcode) {
		if (opcode == RETURN && statIdx >= 0) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, owner, "endHttpService", END_SIGNATURE, false);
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
		mv.visitMethodInsn(INVOKESTATIC, owner, "endHttpService", END_SIGNATURE, false);
		mv.visitInsn(ATHROW);
		// Extra stack covers the injected pushes; three locals cover the stat, reject and error
		// slots.
		mv.visitMaxs(maxStack + 4, maxLocals + 3);
	}
}
