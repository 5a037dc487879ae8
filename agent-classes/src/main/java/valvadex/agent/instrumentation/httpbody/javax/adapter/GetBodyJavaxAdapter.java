/*
 * Rewrites every ARETURN of a javax body getter so the value goes through the static
 * HttpBodyCapture method named by wrapMethod, called with this and the value. Two extra locals,
 * allocated when the code starts, hold the original value and the wrapper. The wrapper is cast
 * back to the getter's return type and returned. If the wrapper is null, or the call or the cast
 * throws, the original value is returned instead.
 */
package valvadex.agent.instrumentation.httpbody.javax.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * javax getInputStream/getReader/getOutputStream/getWriter: at ARETURN the value is passed to
 * HttpBodyCapture.&lt;wrapMethod&gt;(this, value); a null result or any failure returns the original.
 */
public class GetBodyJavaxAdapter extends LocalVariablesSorter implements Opcodes {
	private static final String CAPTURE_CLASS = "valvadex/xtra/http/body/HttpBodyCapture";
	private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	private final String wrapMethod;
	private final String returnType;
	private int originalIdx;
	private int wrappedIdx;

	public GetBodyJavaxAdapter(int access, String desc, MethodVisitor mv, String wrapMethod) {
		super(IASM.API, access, desc, mv);
		this.wrapMethod = wrapMethod;
		// Used by the CHECKCAST, so the returned wrapper satisfies the getter's declared type,
		// such as javax/servlet/ServletInputStream.
		this.returnType = Type.getReturnType(desc).getInternalName();
	}

	@Override
	public void visitCode() {
		mv.visitCode();
		originalIdx = newLocal(Type.getType(Object.class));
		wrappedIdx = newLocal(Type.getType(Object.class));
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == ARETURN) {
			// Saving the value frees the stack for the capture call and keeps the value for the
			// fallback path.
			mv.visitVarInsn(ASTORE, originalIdx);
			Label tryStart = new Label();
			Label tryEnd = new Label();
			Label catchBlock = new Label();
			Label useOriginal = new Label();
			mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, "java/lang/Throwable");
			mv.visitLabel(tryStart);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, originalIdx);
			mv.visitMethodInsn(INVOKESTATIC, CAPTURE_CLASS, wrapMethod, WRAP_DESC, false);
			mv.visitVarInsn(ASTORE, wrappedIdx);
			mv.visitVarInsn(ALOAD, wrappedIdx);
			mv.visitJumpInsn(IFNULL, useOriginal);
			mv.visitVarInsn(ALOAD, wrappedIdx);
			mv.visitTypeInsn(CHECKCAST, returnType);
			mv.visitLabel(tryEnd);
			mv.visitInsn(ARETURN);
			mv.visitLabel(catchBlock);
			// The handler begins with the caught Throwable on the stack; it is dropped before the
			// original is loaded.
			mv.visitInsn(POP);
			mv.visitLabel(useOriginal);
			mv.visitVarInsn(ALOAD, originalIdx);
		}
		// On the fallback path this writes the ARETURN of the reloaded original; every other
		// opcode passes through unchanged.
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// Adds room for the two new locals and for the two arguments and the exception of the
		// injected code.
		mv.visitMaxs(maxStack + 4, maxLocals + 2);
	}
}
