/*
 * Rewrites each ARETURN of the visited method so the returned object is first passed, with the
 * receiver, to the static wrapWriter. A non-null result is cast to PrintWriter and returned in its
 * place; a null result or any Throwable from the call or the cast returns the original object. The
 * two locals reserved in visitCode are shared by every rewritten return.
 */
package valvadex.agent.instrumentation.httpbody.jakarta.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * ServletResponse.getWriter() ARETURN → wrapWriter(this, writer)
 */
public class GetWriterJakartaAdapter extends LocalVariablesSorter implements Opcodes {
    private static final String CAPTURE_CLASS = "valvadex/xtra/jakarta/body/HttpBodyCapture";
    private static final String WRAP_METHOD = "wrapWriter";
    private static final String WRAP_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String RETURN_TYPE = "java/io/PrintWriter";

    private int originalIdx;
    private int wrappedIdx;

    public GetWriterJakartaAdapter(int access, String desc, MethodVisitor mv) {
        super(IASM.API, access, desc, mv);
    }

    @Override
    public void visitCode() {
        mv.visitCode();
        // Allocated when the code starts so the slots exist before the first ARETURN.
        originalIdx = newLocal(Type.getType(Object.class));
        wrappedIdx = newLocal(Type.getType(Object.class));
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            // Keeps the returned value in a local so it can be both wrapped and returned on
            // fallback.
            mv.visitVarInsn(ASTORE, originalIdx);

            Label tryStart = new Label();
            Label tryEnd = new Label();
            Label catchBlock = new Label();
            Label useOriginal = new Label();

            // The range ends before ARETURN, so the CHECKCAST is covered and a wrongly typed
            // wrapper falls back.
            mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, "java/lang/Throwable");
            mv.visitLabel(tryStart);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, originalIdx);
            mv.visitMethodInsn(INVOKESTATIC, CAPTURE_CLASS, WRAP_METHOD, WRAP_DESC, false);
            mv.visitVarInsn(ASTORE, wrappedIdx);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            // A null result from wrapWriter branches to useOriginal, which reloads the saved
            // writer.
            mv.visitJumpInsn(IFNULL, useOriginal);
            mv.visitVarInsn(ALOAD, wrappedIdx);
            mv.visitTypeInsn(CHECKCAST, RETURN_TYPE);
            mv.visitLabel(tryEnd);
            mv.visitInsn(ARETURN);

            mv.visitLabel(catchBlock);
            // Pops the caught Throwable so the handler joins the null path with a matching stack.
            mv.visitInsn(POP);
            mv.visitLabel(useOriginal);
            mv.visitVarInsn(ALOAD, originalIdx);
        }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Accounts for the two reserved locals and gives the inserted instructions 4 slots of
        // extra stack.
        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }
}
