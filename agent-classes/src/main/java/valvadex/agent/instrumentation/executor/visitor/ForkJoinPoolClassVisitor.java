/*
 * Rewrites ForkJoinPool's execute(Runnable) and its Runnable and Callable submit overloads during
 * weaving. Each matched method visitor is wrapped in ExecuteMethodAdapter, SubmitMethodAdapter or
 * SubmitCallableMethodAdapter, with the owner fixed to java/util/concurrent/ForkJoinPool. The
 * submit descriptors here return ForkJoinTask, so the Future-returning descriptors matched by the
 * AbstractExecutorService visitor would not match these methods. Any other method passes through
 * unchanged.
 */
package valvadex.agent.instrumentation.executor.visitor;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.executor.adapter.ExecuteMethodAdapter;
import valvadex.agent.instrumentation.executor.adapter.SubmitCallableMethodAdapter;
import valvadex.agent.instrumentation.executor.adapter.SubmitMethodAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * ForkJoinPool classVisitor
 */
public class ForkJoinPoolClassVisitor extends ClassVisitor {

    /**
     * There is no owner parameter, because the target is always ForkJoinPool and the owner is
     * written into each adapter call.
     */
    public ForkJoinPoolClassVisitor(ClassVisitor cv) {
        super(IASM.API, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                     String[] exceptions) {
        boolean debug = ConfInstrumentation.debug_instrumentation_executor_enabled;
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

        // Only the void execute taking a Runnable is matched; any other execute overload has a
        // different descriptor and is left alone.
        if (name.equals("execute") &&
                descriptor.equals("(Ljava/lang/Runnable;)V")) {
            return new ExecuteMethodAdapter(access, descriptor, mv, "java/util/concurrent/ForkJoinPool", false);
        } else if (name.equals("submit")) {
            // ForkJoinPool은 Future 대신 ForkJoinTask 반환 (ForkJoinTask implements Future)
            if (descriptor.equals("(Ljava/lang/Runnable;)Ljava/util/concurrent/ForkJoinTask;")
                    || descriptor.equals("(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/ForkJoinTask;")) {
                if (debug) Logger.println("Executor", "FJP submit(Runnable) instrumented");
                return new SubmitMethodAdapter(access, descriptor, mv, "java/util/concurrent/ForkJoinPool", false);
            } else if (descriptor.equals("(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/ForkJoinTask;")) {
                if (debug) Logger.println("Executor", "FJP submit(Callable) instrumented");
                return new SubmitCallableMethodAdapter(access, descriptor, mv, "java/util/concurrent/ForkJoinPool", false);
            }
        }

        // Reached for every unmatched method, including any submit overload whose descriptor
        // differs from the ones above.
        return mv;
    }
}
