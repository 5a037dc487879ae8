/*
 * Wraps the whole body of each method that the HookingSet matches in a catch-all handler. The
 * handler hands the exception, with the method's full name, to TraceMain.methodError and then
 * throws it again. MethodErrorCV picks the methods and builds that name from the class name,
 * method name and descriptor. MethodErrorMV marks the start of the body in visitCode and adds the
 * handler in visitMaxs, after the last original instruction.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Reports an exception leaving a matching method to TraceMain.methodError and rethrows it.
 */
class MethodErrorCV extends ClassVisitor implements Opcodes {
	private HookingSet mset;
	private String className;

	public MethodErrorCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Methods that AsmUtil.isSpecial flags, or that the set does not match, pass through
		// unchanged.
		if (mv == null || !mset.isA(name, desc) || AsmUtil.isSpecial(name))
			return mv;
		return new MethodErrorMV(access, desc, mv, AsmUtil.makeMethodFullName(className, name, desc));
	}
}

class MethodErrorMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	private Label startFinally = new Label();
	private String fullname;

	public MethodErrorMV(int access, String desc, MethodVisitor mv, String fullname) {
		super(IASM.API, access, desc, mv);
		this.fullname = fullname;
	}

	public void visitCode() {
		mv.visitCode();
		// The label comes right after visitCode, so the protected range starts at the method's
		// first original instruction.
		mv.visitLabel(startFinally);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null type catches every Throwable, and the range covers the original body. The handler
		// label sits where the range ends, and that end is exclusive, so the handler does not
		// guard itself.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The stack holds [ex]. DUP gives [ex, ex], PUSH gives [ex, ex, name] and SWAP gives [ex,
		// name, ex]. methodError takes the name and the exception, which leaves the first ex for
		// ATHROW.
		mv.visitInsn(DUP);
		AsmUtil.PUSH(mv, fullname);
		mv.visitInsn(SWAP);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "methodError", "(Ljava/lang/String;Ljava/lang/Throwable;)V", false);
		mv.visitInsn(ATHROW);
		// The handler needs at most three more slots on top of the original stack.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}
}
