/*
 * Rewrites UnicastRef for client-side RMI tracing. invoke(Remote,Method,Object[],long) calls
 * RmiClientAdvice.start at entry and keeps its result in a new local. Before each return it calls
 * end with a null error, and a catch-all handler passes any thrown value to end and then rethrows
 * it. marshalCustomCallData calls RmiClientAdvice.marshal with its output stream before running
 * its own code.
 */
package valvadex.agent.instrumentation.rmi.visitor;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * sun.rmi.server.UnicastRef: invoke(Remote,Method,Object[],long) is bracketed by
 * RmiClientAdvice.start and end, and marshalCustomCallData first writes the caller payload.
 */
public class UnicastRefClassVisitor extends ClassVisitor implements Opcodes {
	static final String ADVICE = "valvadex/agent/instrumentation/rmi/trace/RmiClientAdvice";

	public UnicastRefClassVisitor(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (name.equals("invoke") && desc.equals("(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;"))
			return new InvokeMV(access, desc, mv);
		if (name.equals("marshalCustomCallData") && desc.equals("(Ljava/io/ObjectOutput;)V"))
			return new MethodVisitor(IASM.API, mv) {
				public void visitCode() {
					super.visitCode();
					mv.visitVarInsn(ALOAD, 1);
					mv.visitMethodInsn(INVOKESTATIC, ADVICE, "marshal", "(Ljava/io/ObjectOutput;)V", false);
				}
			};
		return mv;
	}

	static class InvokeMV extends LocalVariablesSorter implements Opcodes {
		private final Label start = new Label();
		private int stat;

		InvokeMV(int access, String desc, MethodVisitor mv) {
			super(IASM.API, access, desc, mv);
		}

		public void visitCode() {
			mv.visitCode();
			// Arguments to start: this in slot 0 and the Method in slot 2, after the Remote in
			// slot 1.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, ADVICE, "start", "(Ljava/lang/Object;Ljava/lang/reflect/Method;)Ljava/lang/Object;", false);
			stat = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, stat);
			mv.visitLabel(start);
		}

		public void visitInsn(int opcode) {
			// IRETURN through RETURN covers every return opcode, so each normal exit ends the
			// step.
			if (opcode >= IRETURN && opcode <= RETURN) {
				mv.visitVarInsn(ALOAD, stat);
				mv.visitInsn(ACONST_NULL);
				mv.visitMethodInsn(INVOKESTATIC, ADVICE, "end", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
			}
			mv.visitInsn(opcode);
		}

		/**
		 * Written after all the original code, so the handler's range from the start label covers
		 * the whole original body.
		 */
		public void visitMaxs(int maxStack, int maxLocals) {
			Label handler = new Label();
			mv.visitTryCatchBlock(start, handler, handler, null);
			mv.visitLabel(handler);
			// The stack goes from throwable to throwable, throwable, stat, and after the swap to
			// throwable, stat, throwable; end gets (stat, error), and the copy left below is
			// thrown.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, stat);
			mv.visitInsn(SWAP);
			mv.visitMethodInsn(INVOKESTATIC, ADVICE, "end", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
			mv.visitInsn(ATHROW);
			// One added local for stat, plus stack room for the handler's calls.
			mv.visitMaxs(maxStack + 4, maxLocals + 1);
		}
	}
}
