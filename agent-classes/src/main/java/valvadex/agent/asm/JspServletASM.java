/*
 * Rewrites every serviceJspFile method of Jasper's JspServlet so that its first instructions pack
 * the method's arguments into an Object[] and pass it to TraceMain.jspServlet. After that call the
 * original body runs unchanged. reserved adds nothing, and every other class keeps its visitor.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Jasper's JspServlet.serviceJspFile(request, response, jspUri, precompile): its arguments go to
 * TraceMain.jspServlet at entry, which adds a JSP step with the page.
 */
public class JspServletASM extends IASM implements Opcodes {
	private static final String TARGET = "org/apache/jasper/servlet/JspServlet";

	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!TARGET.equals(className))
			return cv;
		Logger.println("BCI", "jsp " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(final int access, String name, final String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Matching is by name only, so every overload named serviceJspFile is rewritten.
				if (mv == null || !"serviceJspFile".equals(name))
					return mv;
				return new MethodVisitor(API, mv) {
					public void visitCode() {
						// The call is emitted right after mv.visitCode, before any original
						// instruction of the body.
						mv.visitCode();
						AsmUtil.PUSHARGS(mv, Type.getArgumentTypes(desc), AsmUtil.isStatic(access));
						mv.visitMethodInsn(INVOKESTATIC, TraceMain.class.getName().replace('.', '/'), "jspServlet",
								"([Ljava/lang/Object;)V", false);
					}

					public void visitMaxs(int maxStack, int maxLocals) {
						// Six extra stack slots cover building the argument array passed to
						// jspServlet.
						mv.visitMaxs(maxStack + 6, maxLocals);
					}
				};
			}
		};
	}
}
