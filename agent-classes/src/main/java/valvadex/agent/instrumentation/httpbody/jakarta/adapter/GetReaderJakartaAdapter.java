/*
 * Rewrites each ARETURN of the visited method so the returned object is first passed, with the
 * receiver, to the static wrapReader. A non-null result is cast to BufferedReader and returned in
 * its place, while a null result or any Throwable from the call or the cast returns the original.
 * visitCode reserves two locals that every rewritten return shares.
 */
package valvadex.agent.instrumentation.httpbody.jakarta.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * ServletRequest.getReader() ARETURN → wrapReader(this, reader)
 */
public class GetReaderJakartaAdapter extends LocalVariablesSorter implements Opcodes {
    private static final String CAPTURE_CLASS = "valvadex/xtra/jakarta/body/HttpBodyCapture";
    private static final String WRAP_METHOD = "wrapReader";
    private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String RETURN_TYPE = "java/io/BufferedReader";

    private int originalIdx;
    private int wrappedIdx;

    public GetReaderJakartaAdapter(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    @Override
    public void visitCode() {
        mv.visitCode();
        // Reserved before the body is visited so every ARETURN can reuse the same pair of slots.
        originalIdx = newLocal(Type.getType(Object.class));
        wrappedIdx = newLocal(Type.getType(Object.class));
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            // Stores the value about to be returned so it can be passed on and reloaded if the
            // wrapper fails.
            mv.visitVarInsn(ASTORE, originalIdx);

            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchBlock = new Label();
            Label useOriginal = new Label();

            // A ClassCastException from the CHECKCAST falls inside this range and therefore also
            // falls back.
            mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, "java/lang/Throwable");
            mv.visitLabel(tryStart);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, originalIdx);
            mv.visitMethodInsn(INVOKESTATIC, CAPTURE_CLASS, WRAP_METHOD, WRAP_DESC, false);
            mv.visitVarInsn(ASTORE, wrappedIdx);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            // For example, a null from wrapReader skips the cast and returns the saved reader
            // unchanged.
            mv.visitJumpInsn(IFNULL, useOriginal);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            mv.visitTypeInsn(CHECKCAST, RETURN_TYPE);
            mv.visitLabel(tryEnd);
            mv.visitInsn(ARETURN);

            mv.visitLabel(catchBlock);
            // Discards the Throwable so both fallback paths reach useOriginal with an empty stack.
            mv.visitInsn(POP);
            mv.visitLabel(useOriginal);
            mv.visitVarInsn(ALOAD, originalIdx);
        }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Widens the limits for the two added locals and the extra stack used by the inserted
        // code.
        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }
}
