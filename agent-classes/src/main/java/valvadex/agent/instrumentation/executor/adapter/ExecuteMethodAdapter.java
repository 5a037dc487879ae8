package valvadex.agent.instrumentation.executor.adapter;

import valvadex.org.objectweb.asm.MethodVisitor;

/** execute(Runnable): the task is wrapped at entry like submit(Runnable). */
public class ExecuteMethodAdapter extends SubmitMethodAdapter {
	/**
	 * No wrap method is passed, so the parent's Runnable defaults apply.
	 */
	public ExecuteMethodAdapter(int access, String desc, MethodVisitor mv, String owner, boolean debug) {
		super(access, desc, mv, owner, debug);
	}
}
