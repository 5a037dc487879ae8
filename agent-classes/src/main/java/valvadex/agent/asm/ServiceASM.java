/*
 * Hooks service transaction methods. A weaving package's HookingSet takes priority; without one,
 * DynaBCIService picks the class and its methods. ServiceMV calls TraceMain.startService at entry
 * and keeps the returned object in a new local. It passes that object to endService with the boxed
 * return value before each return instruction. A catch-all handler passes it with the exception
 * instead and throws the exception again.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.control.dyna.DynaBCIService;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Service transactions: the methods chosen by command 50 (type=transaction, DynaBCIService) or by
 * a weaving package (@Tracing(tx="service"), WeavingHookSet.service) start a transaction through
 * TraceMain.startService and end it through endService on every exit.
 */
public class ServiceASM extends IASM implements Opcodes {
	/**
	 * Adds nothing, so no class that is already loaded is redefined for service hooks.
	 */
	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Even when the class is also a DynaBCIService target, a weaving set for it decides which
		// methods are hooked.
		final HookingSet weaved = WeavingHookSet.service.get(className);
		if (weaved == null && !DynaBCIService.isTargetClass(className))
			return cv;
		Logger.println("BCI", "service " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Abstract and native methods have no body, and names that AsmUtil.isSpecial flags
				// are skipped. Static methods are still hooked.
				if (mv == null || AsmUtil.isSpecial(name) || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
					return mv;
				if (weaved != null ? weaved.isA(name, desc) : DynaBCIService.isTargetMethod(name, desc))
					return new ServiceMV(access, desc, mv, className, name);
				return mv;
			}
		};
	}

	static class ServiceMV extends LocalVariablesSorter implements Opcodes {
		private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
		private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

		private final Label startFinally = new Label();
		private final String className, methodName, desc;
		private final boolean isStatic;
		private int statIdx;

		ServiceMV(int access, String desc, MethodVisitor mv, String className, String methodName) {
			super(API, access, desc, mv);
			this.className = className;
			this.methodName = methodName;
			this.desc = desc;
			this.isStatic = AsmUtil.isStatic(access);
		}

		public void visitCode() {
			mv.visitCode();
			// Pushes the six startService arguments in order: the joined class and method name,
			// the class, the method, the descriptor, this (or null in a static method) and the
			// arguments as an array.
			AsmUtil.PUSH(mv, AsmUtil.makeClassAndMethod(className, methodName));
			AsmUtil.PUSH(mv, className);
			AsmUtil.PUSH(mv, methodName);
			AsmUtil.PUSH(mv, desc);
			if (isStatic)
				AsmUtil.PUSHNULL(mv);
			else
				mv.visitVarInsn(ALOAD, 0);
			AsmUtil.PUSHARGS(mv, Type.getArgumentTypes(desc), isStatic);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "startService", START_SIGNATURE, false);
			statIdx = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, statIdx);
			// The label comes after the store, so the handler does not cover the startService
			// call.
			mv.visitLabel(startFinally);
		}

		public void visitInsn(int opcode) {
			// The range IRETURN to RETURN covers all six return opcodes.
			if (opcode >= IRETURN && opcode <= RETURN) {
				Type rt = Type.getReturnType(desc);
				if (opcode == RETURN) {
					AsmUtil.PUSHNULL(mv);
				} else {
					// For a long return, [J] becomes [J, J] and then [J, Long] after boxing. The
					// boxed copy is stored and the original stays for LRETURN.
					mv.visitInsn(rt.getSize() == 2 ? DUP2 : DUP);
					AsmUtil.box(mv, rt);
				}
				// Each return instruction gets its own new local for the boxed value.
				int rtnIdx = newLocal(Type.getType(Object.class));
				mv.visitVarInsn(ASTORE, rtnIdx);
				mv.visitVarInsn(ALOAD, statIdx);
				mv.visitVarInsn(ALOAD, rtnIdx);
				mv.visitInsn(ACONST_NULL);
				mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endService", END_SIGNATURE, false);
			}
			mv.visitInsn(opcode);
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			Label endFinally = new Label();
			mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			// The exception is copied to a local, so endService(stat, null, err) can take it while
			// one copy stays on the stack for ATHROW.
			mv.visitInsn(DUP);
			int errIdx = newLocal(Type.getType(Throwable.class));
			mv.visitVarInsn(ASTORE, errIdx);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endService", END_SIGNATURE, false);
			mv.visitInsn(ATHROW);
			mv.visitMaxs(maxStack + 8, maxLocals + 3);
		}
	}
}
