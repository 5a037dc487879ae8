/*
 * Rewrites each ARETURN of the visited method so the object being returned is first passed, with
 * the receiver, to the static wrapInputStream. A non-null result, cast to ServletInputStream, is
 * returned in its place; a null result or any Throwable from the call or the cast returns the
 * original object. visitCode reserves two locals that every rewritten return shares.
 */
package valvadex.agent.instrumentation.httpbody.jakarta.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * ServletRequest.getInputStream() ARETURN → wrapInputStream(this, is)
 */
public class GetInputStreamJakartaAdapter extends LocalVariablesSorter implements Opcodes {
    private static final String CAPTURE_CLASS = "valvadex/xtra/jakarta/body/HttpBodyCapture";
    private static final String WRAP_METHOD = "wrapInputStream";
    private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String RETURN_TYPE = "jakarta/servlet/ServletInputStream";

    private int originalIdx;
    private int wrappedIdx;

    public GetInputStreamJakartaAdapter(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    @Override
    public void visitCode() {
        mv.visitCode();
        // Reserved before any instruction passes through, so both slots exist by the time the
        // first ARETURN is rewritten.
        originalIdx = newLocal(Type.getType(Object.class));
        wrappedIdx = newLocal(Type.getType(Object.class));
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            // Saves the value being returned so it can be passed to the wrapper and reloaded on
            // fallback.
            mv.visitVarInsn(ASTORE, originalIdx);

            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchBlock = new Label();
            Label useOriginal = new Label();

            // The range stops before ARETURN, so a ClassCastException from the CHECKCAST also
            // falls back to the original.
            mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, "java/lang/Throwable");
            mv.visitLabel(tryStart);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, originalIdx);
            mv.visitMethodInsn(INVOKESTATIC, CAPTURE_CLASS, WRAP_METHOD, WRAP_DESC, false);
            mv.visitVarInsn(ASTORE, wrappedIdx);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            // A null wrapper result jumps to useOriginal, which reloads the saved object for the
            // untouched ARETURN.
            mv.visitJumpInsn(IFNULL, useOriginal);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            mv.visitTypeInsn(CHECKCAST, RETURN_TYPE);
            mv.visitLabel(tryEnd);
            mv.visitInsn(ARETURN);

            mv.visitLabel(catchBlock);
            // The handler starts with the Throwable on the stack; dropping it makes the stack
            // match the null path at useOriginal.
            mv.visitInsn(POP);
            mv.visitLabel(useOriginal);
            mv.visitVarInsn(ALOAD, originalIdx);
        }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Adds room for the two reserved locals and 4 stack slots of headroom for the inserted
        // code.
        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }
}
