package valvadex.agent.instrumentation.executor.adapter;

import valvadex.org.objectweb.asm.MethodVisitor;

/** submit(Callable): the task in slot 1 is replaced by ExecutorAdvice.wrapCallable(task, this, owner). */
public class SubmitCallableMethodAdapter extends SubmitMethodAdapter {
	public SubmitCallableMethodAdapter(int access, String desc, MethodVisitor mv, String owner, boolean debug) {
		// The method name and type must match ExecutorAdvice.wrapCallable, or the generated call
		// fails to link.
		super(access, desc, mv, owner, debug, "wrapCallable", "java/util/concurrent/Callable");
	}
}
