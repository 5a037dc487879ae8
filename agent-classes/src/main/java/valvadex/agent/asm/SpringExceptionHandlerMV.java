/*
 * Injects a call to TraceMain.exception at the start of a hooked handler method. The argument is
 * the first parameter typed Exception, Throwable or a configured exception class, or null when no
 * such parameter exists. It also logs which of the two cases applied.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class SpringExceptionHandlerMV extends LocalVariablesSorter implements Opcodes {
	private static final String CLASS = TraceMain.class.getName().replace('.', '/');

	private static final String METHOD = "exception";
	private static final String SIGNATURE = "(Ljava/lang/Throwable;)V";

	private Type[] paramTypes;
	private boolean isStatic;
	private String classname;
	private String methodname;
	private String desc;

	public SpringExceptionHandlerMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic,
			String classname, String methodname, String methoddesc) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = paramTypes;
		this.isStatic = isStatic;
		this.classname = classname;
		this.methodname = methodname;
		this.desc = desc;
	}

	@Override
	public void visitCode() {
		boolean flag = false;

		// For instance methods slot 0 holds this, so parameters begin at slot 1.
		int sidx = isStatic ? 0 : 1;

		for (int i = 0; i < paramTypes.length; i++) {
			Type tp = paramTypes[i];

			if ("java/lang/Exception".equals(tp.getInternalName()) || "java/lang/Throwable".equals(tp.getInternalName())
					|| ConfHook.hook_exception_classes.contains(tp.getInternalName())) {
				mv.visitVarInsn(ALOAD, sidx);
				flag = true;
				break;
			}

			// Advances by each type's slot size, which is two for long and double. For example, in
			// an instance method taking (long, Exception), the long is at slot 1 and the Exception
			// is loaded from slot 3.
			sidx += tp.getSize();
		}

		Logger.println("ASM", "exception handler " + classname + "." + methodname + desc + (flag ? " ok" : " fail"));

		// Pushing null keeps the stack matching exception(Throwable), which always takes exactly
		// one argument.
		if (flag == false) {
			mv.visitInsn(Opcodes.ACONST_NULL);
		}

		mv.visitMethodInsn(INVOKESTATIC, CLASS, METHOD, SIGNATURE, false);
		super.visitCode();
	}
}
