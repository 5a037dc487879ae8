/*
 * Method visitor that, on method entry, calls LogTracer.tomcat with the hooked method's name and
 * the value in local slot 1, then forwards visitCode.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.asm.IASM;
import valvadex.logsink.fw.LogTracer;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class LogTomcatMV extends LocalVariablesSorter implements Opcodes {
	private static final String HOOK_CLASS = LogTracer.class.getName().replace('.', '/');
	private static final String METHOD_NAME = "tomcat";
	private static final String METHOD_SIGNATURE = "(Ljava/lang/String;Ljava/lang/Object;)V";

	private String methodName=null;

	public LogTomcatMV(int access, String desc, MethodVisitor mv, String methodName) {
		super(IASM.API, access, desc, mv);
		this.methodName=methodName;
	}

	public void visitCode() {
		
		// Push order matches the (String, Object) hook signature. The constant name goes first,
		// then slot 1, which is the first argument of an instance method.
		mv.visitLdcInsn(methodName); // push methodName
		mv.visitVarInsn(ALOAD, 1);
		mv
				.visitMethodInsn(INVOKESTATIC, HOOK_CLASS, METHOD_NAME, METHOD_SIGNATURE, false);
		mv.visitCode();
	}
}
