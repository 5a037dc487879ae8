/*
 * Method visitor that wraps one Reactor publisher per method in ReactorTrace.startTx. The
 * constructor picks the target from the descriptor: the first Mono or Flux parameter if there is
 * one, otherwise a Mono or Flux return type. A parameter is replaced on entry: it is loaded,
 * passed with the class-method label to startTx, and the result is stored back. A return value is
 * passed through startTx just before each return.
 */
package valvadex.agent.asm.reactor;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class ServiceReactorMV extends LocalVariablesSorter implements Opcodes {
	final static String MONO = "Lreactor/core/publisher/Mono;";
	final static String FLUX = "Lreactor/core/publisher/Flux;";
	final static Type MONO_TYPE = Type.getType(MONO);
	final static Type FLUX_TYPE = Type.getType(FLUX);

	private static final String TRACE_CLASS = "valvadex/bci/reactor/ReactorTrace";
	private static final String METHOD_NAME = "startTx";
	private static final String MONO_SIGNATURE = "(Lreactor/core/publisher/Mono;Ljava/lang/String;)Lreactor/core/publisher/Mono;";
	private static final String FLUX_SIGNATURE = "(Lreactor/core/publisher/Flux;Ljava/lang/String;)Lreactor/core/publisher/Flux;";

	/**
	 * Each index holds the local slot of the parameter to wrap, or -1 when no such parameter was
	 * found.
	 */
	private int argMonoIdx = -1;
	private int argFluxIdx = -1;
	private boolean rtnFlux = false;;
	private boolean rtnMono = false;
	private String classMethod = null;
	/**
	 * True only when the method has no Mono or Flux parameter but returns one.
	 */
	private boolean isReturnHooking = false;

	public ServiceReactorMV(int access, String desc, MethodVisitor mv, String classMethod, Type[] paramTypes) {
		super(IASM.API, access, desc, mv);
		this.classMethod = classMethod;

		int sidx = AsmUtil.isStatic(access) ? 0 : 1;
		Type[] argTypes = Type.getArgumentTypes(desc);
		// The loop stops at the first Mono or Flux parameter, so any later publisher parameter is
		// left alone.
		for (int i = 0; argTypes != null && i < argTypes.length; i++) {
			if (MONO_TYPE.equals(argTypes[i])) {
				argMonoIdx = sidx;
				break;
			} else if (FLUX_TYPE.equals(argTypes[i])) {
				argFluxIdx = sidx;
				break;
			} else {
				// Slots follow type sizes. For a static method (long, int, Mono), the Mono lands
				// at 0 + 2 + 1 = 3.
				sidx += argTypes[i].getSize();
			}
		}

		if (argFluxIdx < 0 && argMonoIdx < 0) {
			// endsWith on the descriptor tests the return type, because the return type follows
			// the closing parenthesis.
			rtnFlux = desc.endsWith(FLUX);
			rtnMono = desc.endsWith(MONO);
			isReturnHooking = rtnFlux || rtnMono;
		}

	}

	public void visitCode() {

		if (argMonoIdx >= 0) {
			mv.visitVarInsn(ALOAD, argMonoIdx);
			AsmUtil.PUSH(mv, classMethod); // push classMethod
			mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, METHOD_NAME, MONO_SIGNATURE, false);
			// Storing the result back into the same slot means the body sees the wrapped publisher
			// instead of the caller's.
			mv.visitVarInsn(ASTORE, argMonoIdx);
			isReturnHooking = false;
		} else if (argFluxIdx >= 0) {
			mv.visitVarInsn(ALOAD, argFluxIdx);
			AsmUtil.PUSH(mv, classMethod); // push classMethod
			mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, METHOD_NAME, FLUX_SIGNATURE, false);
			mv.visitVarInsn(ASTORE, argFluxIdx);
			isReturnHooking = false;
		}

		mv.visitCode();
	}

	public void visitInsn(int opcode) {
		switch (opcode) {
			case IRETURN:
			case LRETURN:
			case FRETURN:
			case DRETURN:
			case ARETURN:
			case RETURN: {
				// At this point the returned publisher is on the stack top. Pushing the label and
				// calling startTx leaves the wrapped publisher there to be returned.
				if (isReturnHooking) {
					if (rtnMono) {
						AsmUtil.PUSH(mv, classMethod);
						mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, METHOD_NAME, MONO_SIGNATURE, false);
					} else if (rtnFlux) {
						AsmUtil.PUSH(mv, classMethod);
						mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, METHOD_NAME, FLUX_SIGNATURE, false);
					}
				}
			}
		}
		mv.visitInsn(opcode);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}

}
