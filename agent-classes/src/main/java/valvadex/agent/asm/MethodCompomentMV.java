/*
 * Brackets a method body with a static start call that takes the component hash and name, and a
 * static end call that takes the start result and an error. The default target is
 * TxMethod.startComponent and endComponent. The protected constructor lets subclasses point the
 * same bracket at other owners and entry points. Each return instruction first calls end with a
 * null error. A catch-all handler, appended in visitMaxs after all original code, calls end with
 * the thrown value and rethrows it. The start result lives in a local created by newLocal.
 */
package valvadex.agent.asm;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class MethodCompomentMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACE_CLASS = TxMethod.class.getName().replace('.', '/');
	private static final String START_METHOD = "startComponent";
	private static final String START_SIGNATURE = "(ILjava/lang/String;)Lvalvadex/agent/api/trace/TxMethodCtx;";
	private static final String END_METHOD = "endComponent";
	private static final String END_SIGNATURE = "(Lvalvadex/agent/api/trace/TxMethodCtx;Ljava/lang/Throwable;)V";

	private final Label startFinally = new Label();
	private final int compHash;
	private final String compName;
	/**
	 * The owner and entry points are used for both the start and end calls. The start signature
	 * must return an object reference, because the result is stored and loaded with ASTORE and
	 * ALOAD.
	 */
	private final String owner, start, startSig, end, endSig;
	/**
	 * Stays -1 until visitCode runs; visitInsn only adds end calls once the local exists.
	 */
	private int statIdx = -1;

	public MethodCompomentMV(int access, String desc, MethodVisitor mv, int compHash, String compName) {
		this(access, desc, mv, TRACE_CLASS, START_METHOD, START_SIGNATURE, END_METHOD, END_SIGNATURE, compHash, compName);
	}

	/** The same bracket around other static start(int, String) and end(stat, Throwable) entry points (MethodMV). */
	protected MethodCompomentMV(int access, String desc, MethodVisitor mv, String owner, String start, String startSig,
			String end, String endSig, int compHash, String compName) {
		super(IASM.API, access, desc, mv);
		this.compName = compName;
		this.compHash = compHash;
		this.owner = owner;
		this.start = start;
		this.startSig = startSig;
		this.end = end;
		this.endSig = endSig;
	}

	public void visitCode() {
		// the code of an inner visitor comes first, so the protected ranges of chained hooks nest
		mv.visitCode();
		AsmUtil.PUSH(mv, compHash);
		// Pushes the component name as a constant, the second start argument after the hash.
		mv.visitLdcInsn(compName);
		mv.visitMethodInsn(INVOKESTATIC, owner, start, startSig, false);
		// The local's type is taken from the start signature's return type, TxMethodCtx for the
		// default entry point.
		statIdx = newLocal(Type.getReturnType(startSig));

		mv.visitVarInsn(Opcodes.ASTORE, statIdx);
		mv.visitLabel(startFinally);
	}

	public void visitInsn(int opcode) {
		// These are the six return opcodes. The return value stays under the two pushed arguments,
		// and the void end call consumes just those two.
		if (opcode >= IRETURN && opcode <= RETURN && statIdx >= 0) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, owner, end, endSig, false);
		}
		mv.visitInsn(opcode);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null catch type catches every Throwable. The range runs from after the start store up
		// to the handler label, covering all original code.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// One copy of the exception goes to the end call, and the other stays on the stack for
		// ATHROW.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(Opcodes.ASTORE, errIdx);
		mv.visitVarInsn(Opcodes.ALOAD, statIdx);
		mv.visitVarInsn(Opcodes.ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, owner, end, endSig, false);
		mv.visitInsn(ATHROW);
		// Adds room for the extra stack values and the two new locals.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
