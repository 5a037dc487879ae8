/*
 * Rewrites each ARETURN of the visited method so the returned object is first handed, together
 * with the receiver in slot 0, to the static wrapOutputStream. A non-null result is cast to
 * ServletOutputStream and returned instead; a null result, or any Throwable thrown by the call or
 * the cast, returns the original object. The two locals reserved in visitCode are reused by every
 * rewritten return.
 */
package valvadex.agent.instrumentation.httpbody.jakarta.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * ServletResponse.getOutputStream() ARETURN → wrapOutputStream(this, os)
 */
public class GetOutputStreamJakartaAdapter extends LocalVariablesSorter implements Opcodes {
    private static final String CAPTURE_CLASS = "valvadex/xtra/jakarta/body/HttpBodyCapture";
    private static final String WRAP_METHOD = "wrapOutputStream";
    private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String RETURN_TYPE = "jakarta/servlet/ServletOutputStream";

    private int originalIdx;
    private int wrappedIdx;

    public GetOutputStreamJakartaAdapter(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    @Override
    public void visitCode() {
        mv.visitCode();
        // Allocated at method start so the indices are known before any ARETURN is seen.
        originalIdx = newLocal(Type.getType(Object.class));
        wrappedIdx = newLocal(Type.getType(Object.class));
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            // Moves the returned value into a local so it can be used twice.
            mv.visitVarInsn(ASTORE, originalIdx);

            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchBlock = new Label();
            Label useOriginal = new Label();

            // The guarded range ends before the ARETURN, so it covers both the static call and the
            // CHECKCAST.
            mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, "java/lang/Throwable");
            mv.visitLabel(tryStart);
            // Loads slot 0 as the first argument, which presumes an instance method.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, originalIdx);
            mv.visitMethodInsn(INVOKESTATIC, CAPTURE_CLASS, WRAP_METHOD, WRAP_DESC, false);
            mv.visitVarInsn(ASTORE, wrappedIdx);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            // When the wrapper returns null, control jumps to useOriginal and the original object
            // is returned.
            mv.visitJumpInsn(IFNULL, useOriginal);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            mv.visitTypeInsn(CHECKCAST, RETURN_TYPE);
            mv.visitLabel(tryEnd);
            mv.visitInsn(ARETURN);

            mv.visitLabel(catchBlock);
            // Pops the caught Throwable so the stack matches the null path before useOriginal.
            mv.visitInsn(POP);
            mv.visitLabel(useOriginal);
            mv.visitVarInsn(ALOAD, originalIdx);
        }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // The two extra locals match the two newLocal calls; the 4 extra stack slots cover the
        // inserted loads.
        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }
}
