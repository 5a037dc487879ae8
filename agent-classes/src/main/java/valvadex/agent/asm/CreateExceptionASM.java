/*
 * Only when trace_create_exception_enabled is on, injects a call into every Throwable constructor
 * that passes the new object to TraceMain.create_exception just before the constructor returns.
 * The same flag gates both reserved and transform. With the flag off, Throwable is neither listed
 * for redefinition nor rewritten.
 */
package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * With trace_create_exception_enabled, every Throwable constructor hands the new object to
 * TraceMain.create_exception before it returns. Throwable is loaded before the agent, so it is
 * redefined at boot.
 */
public class CreateExceptionASM extends IASM implements Opcodes {
	private static final String TARGET = "java/lang/Throwable";

	public void reserved(ReservedSet classSet) {
		if (ConfTrace.trace_create_exception_enabled)
			classSet.addClass(Collections.singleton(TARGET));
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfTrace.trace_create_exception_enabled || !TARGET.equals(className))
			return cv;
		Logger.println("BCI", "create-exception " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Every <init> overload is rewritten, so a Throwable is reported whichever
				// constructor built it.
				if (mv == null || !"<init>".equals(name))
					return mv;
				return new MethodVisitor(API, mv) {
					public void visitInsn(int opcode) {
						// Inserting before RETURN means the call sees the object after the
						// constructor body has set its fields. A constructor that exits by
						// throwing never reaches this call.
						if (opcode == RETURN) {
							mv.visitVarInsn(ALOAD, 0);
							mv.visitMethodInsn(INVOKESTATIC, TraceMain.class.getName().replace('.', '/'), "create_exception",
									"(Ljava/lang/Object;)V", false);
						}
						mv.visitInsn(opcode);
					}

					public void visitMaxs(int maxStack, int maxLocals) {
						// One extra stack slot holds this, pushed as the call's only argument.
						mv.visitMaxs(maxStack + 1, maxLocals);
					}
				};
			}
		};
	}
}
