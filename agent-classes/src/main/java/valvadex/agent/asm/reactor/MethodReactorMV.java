/*
 * Method visitor that, before the original body runs, calls TxMethod.reactor with the class name,
 * a precomputed hash of the full method name, and the name itself. It also widens the frame limits
 * to fit.
 */
package valvadex.agent.asm.reactor;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class MethodReactorMV extends LocalVariablesSorter implements Opcodes {

	private static final String TX_METHOD = TxMethod.class.getName().replace('.', '/');
	private static final String START_METHOD = "reactor";
	private static final String START_SIGNATURE = "(Ljava/lang/String;ILjava/lang/String;)V";

	/**
	 * These values are fixed per visited method at construction time and pushed into the bytecode
	 * as constants.
	 */
	private int fullname_hash;
	private String fullname;
	private String className;

	public MethodReactorMV(int access, String desc, MethodVisitor mv, String className, String fullname,
			int fullname_hash) {
		super(IASM.API, access, desc, mv);
		this.className = className;
		this.fullname = fullname;
		this.fullname_hash = fullname_hash;
	}

	public void visitCode() {
		// Push order must follow the (String, int, String) descriptor: class name, then hash, then
		// full name.
		AsmUtil.PUSH(mv, className);
		AsmUtil.PUSH(mv, fullname_hash);
		AsmUtil.PUSH(mv, fullname);
		mv.visitMethodInsn(INVOKESTATIC, TX_METHOD, START_METHOD, START_SIGNATURE, false);

		mv.visitCode();
	}

	/**
	 * Rather than computing exact limits, it adds fixed margins to both stack and locals.
	 */
	public void visitMaxs(int maxStack, int maxLocals) {
		// leave room for the injected hook call
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}

}
