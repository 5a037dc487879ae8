/*
 * Rewrites the lookup methods of InitialContext that return Object so that each return first hands
 * the context and the returned object to TraceMain.ctxLookup. The return value itself is
 * unchanged. reserved names the class so it is also redefined at boot, and transform returns the
 * visitor unchanged for every other class.
 */
package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * InitialContext.lookup: the object it returns goes to TraceMain.ctxLookup, which keeps the
 * DataSources looked up.
 */
public class ContextLookupASM extends IASM implements Opcodes {
	private static final String TARGET = "javax/naming/InitialContext";

	public void reserved(ReservedSet classSet) {
		classSet.addClass(Collections.singleton(TARGET));
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!TARGET.equals(className))
			return cv;
		Logger.println("BCI", "ctx-lookup " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Overloads are matched by name and by the descriptor suffix, so lookup(String)
				// and lookup(Name) both qualify.
				if (mv == null || !"lookup".equals(name) || !desc.endsWith(")Ljava/lang/Object;"))
					return mv;
				return new MethodVisitor(API, mv) {
					public void visitInsn(int opcode) {
						if (opcode == ARETURN) {
							// this, the result: ctxLookup(this, result), the result stays for the return
							mv.visitInsn(DUP);
							// Traced stack: DUP gives result, result; ALOAD 0 gives result,
							// result, this; SWAP gives result, this, result. The call then pops
							// the top two.
							mv.visitVarInsn(ALOAD, 0);
							mv.visitInsn(SWAP);
							mv.visitMethodInsn(INVOKESTATIC, TraceMain.class.getName().replace('.', '/'), "ctxLookup",
									"(Ljava/lang/Object;Ljava/lang/Object;)V", false);
						}
						mv.visitInsn(opcode);
					}

					public void visitMaxs(int maxStack, int maxLocals) {
						// Two extra slots cover the duplicated result and the pushed this at each
						// return.
						mv.visitMaxs(maxStack + 2, maxLocals);
					}
				};
			}
		};
	}
}
