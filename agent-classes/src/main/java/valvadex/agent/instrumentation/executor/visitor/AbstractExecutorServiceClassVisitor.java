/*
 * Rewrites the submit methods of a class during bytecode weaving. A submit taking a Runnable, with
 * or without a result Object, is wrapped in a SubmitMethodAdapter. A submit taking a Callable is
 * wrapped in a SubmitCallableMethodAdapter. Both adapters receive the owner given at construction,
 * and every other method passes through unchanged.
 */
package valvadex.agent.instrumentation.executor.visitor;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.executor.adapter.SubmitCallableMethodAdapter;
import valvadex.agent.instrumentation.executor.adapter.SubmitMethodAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * AbstractExecutorService classVisitor
 */
public class AbstractExecutorServiceClassVisitor extends ClassVisitor {

    /**
     * Internal class name handed to each adapter and printed in debug logs, fixed for the visited
     * class.
     */
    private final String owner;

    public AbstractExecutorServiceClassVisitor(ClassVisitor cv, String owner) {
        super(IASM.API, cv);
        this.owner = owner;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                     String[] exceptions) {
        // Flag read once per method; it only gates the log lines, not the instrumentation.
        boolean debug = ConfInstrumentation.debug_instrumentation_executor_enabled;
        // Obtained before matching so that any adapter wraps the downstream visitor, and unmatched
        // methods get this same visitor back.
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

        if (name.equals("submit")) {
            // Matching uses the exact JVM descriptor, so a submit overload with other parameter or
            // return types is left as it is.
            if (descriptor.equals("(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;")
                    || descriptor.equals("(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;")) {
                if (debug) Logger.println("Executor", "AES submit(Runnable) instrumented, owner=" + owner);
                return new SubmitMethodAdapter(access, descriptor, mv, owner, false);
            } else if (descriptor.equals("(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;")) {
                if (debug) Logger.println("Executor", "AES submit(Callable) instrumented, owner=" + owner);
                return new SubmitCallableMethodAdapter(access, descriptor, mv, owner, false);
            }
        }

        return mv;
    }
}
